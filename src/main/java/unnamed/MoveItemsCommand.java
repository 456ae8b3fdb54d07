/*
 * An ActiveSync command named "MoveItems". writeBody writes the parent id, folder id and item ids
 * as three strings nested inside two elements. parseResponse walks the reply and stores the
 * integer after tag 1291 in a ResultHolder. getResult returns null until parseResponse has run.
 */
package unnamed;

import java.io.IOException;

/**
 * Move items.
 */
public final class MoveItemsCommand extends ActiveSyncCommand {
    private final String folderId;
    private final String parentId;
    private final String itemIds;
    private ResultHolder result;

    public MoveItemsCommand(String folderId, String parentId, String itemIds) {
        this.folderId = folderId;
        this.parentId = parentId;
        this.itemIds = itemIds;
    }

    public String getCommandName() {
        return "MoveItems";
    }

    public Object getResult() {
        return result;
    }

    protected void parseResponse(WbxmlReader byteStream) {
        ResultHolder data;
        data = new ResultHolder();
        // If the reply has no tag 1291, kind stays 5.
        data.kind = 5;

        while (byteStream.advance()) {
            if (byteStream.getNodeType() == 1) {
                switch (byteStream.getTagId()) {
                // For these two tags the reader steps past the next token, and the value is not
                // read.
                case 1287:
                case 1292:
                    byteStream.advance();
                    break;
                case 1291:
                    byteStream.advance();
                    // A value that is not numeric throws NumberFormatException out of
                    // parseResponse, and result is then left unset.
                    data.kind = Integer.parseInt(
                        byteStream.getValue());
                    break;
                }
            }
        }
        result = data;
    }

    protected void writeBody(WbxmlWriter ser) throws IOException {
        ser.startElement(1285);
        ser.startElement(1286);
        ser.writeString(1287, parentId);
        ser.writeString(1288, folderId);
        ser.writeString(1289, itemIds);
        ser.endElement();
        ser.endElement();
    }
}
