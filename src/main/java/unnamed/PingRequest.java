package unnamed;

import java.io.IOException;
import java.util.Vector;

/**
 * Our implementation of a ping request using ActiveSync.
 */
public final class PingRequest extends ActiveSyncCommand {

    /** The sync status response for this ping. */
    private SyncStatus response = null;

    /** The parameters for this ping. */
    private String[][] parameters;

    /**
     * Constructor.
     *
     * @param params Folder id and class pairs for this ping request.
     */
    public PingRequest(String[][] params) {
        parameters = params;
    }

    /**
     * Returns the command name for this Command.
     */
    public final String getCommandName() {
        return "Ping";
    }

    /**
     * Returns the result of the Ping.
     */
    public final Object getResult() {
        return response;
    }

    /**
     * Appends the ActiveSync request data being sent to the server.
     *
     * @param wbxml
     *            The WbxmlWriter currently in use.
     */
    protected final void writeBody(WbxmlWriter wbxml) throws IOException {
        // Ping parameters
        wbxml.startElement(3333);
        // The value written here is a fixed string and is not taken from the parameters.
        wbxml.writeString(3336, "60");
        wbxml.startElement(3337);
        // Add folders specified in the constructor.
        int folderCount = parameters.length;
        for (int i = 0; i < folderCount; i++) {
            // Only entries with exactly two strings are written, element 0 before element 1. Any
            // other entry is skipped without error.
            if (parameters[i].length == 2) {
                wbxml.startElement(3338);
                wbxml.writeString(3339, parameters[i][0]);
                wbxml.writeString(3340, parameters[i][1]);
                wbxml.endElement();
            }
        }
        // This closes the folder list element and then the outer ping element.
        wbxml.endElement();
        wbxml.endElement();
    }

    /**
     * Interprets the attributes from the ActiveSync response stream (passed as
     * a WBXML reader).
     *
     * @param wbxml
     *            The WbxmlReader from which the ActiveSync response is
     *            retrieved.
     */
    protected final void parseResponse(WbxmlReader wbxml) {
        // Create a new response object.
        response = new SyncStatus();
        // Loop through for the reponses
        Vector folderNames = new Vector();
        // Only start-tag nodes (type 1) are examined. For tags 3335 and 3338, one advance moves to
        // the content whose value is read. The response status is true only for status code 2.
        while (wbxml.advance()) {
            switch (wbxml.getNodeType()) {
            case 1:
                switch (wbxml.getTagId()) {
                case 3335:
                    wbxml.advance();
                    setStatus(wbxml.getValue());
                    response.setStatus(getStatusCode() == 2);
                    break;
                case 3338:
                    wbxml.advance();
                    folderNames.addElement(wbxml.getValue());
                    break;
                }
                break;
            }
        }

        // Store the folder names which have changed on the status response.
        String[] collections = new String[folderNames.size()];
        // Names keep their order of appearance. If there are none, the array is empty.
        for (int i = 0, cnt = folderNames.size(); i < cnt; i++)
            collections[i] = (String)folderNames.elementAt(i);
        response.setCollections(collections);

        // toString is only built when debug logging is on.
        if (AppLog.isDebugLoggable()) {
            AppLog.logDebug("ping: " + response.toString());
        }
    }

}
