/*
 * Takes an item's enabled bit and flag value as a reply state and writes them as a WBXML block.
 * readFields fills the fields from a SyncItem, and readEntries then writes element 29, adding a
 * nested state block when the protocol version is not 1.
 */
package unnamed;

import java.io.IOException;
import java.util.Date;

public final class ReplySettings extends TokenHandler
{
    private String value;
    private boolean enabled;
    private String replyState;

    public ReplySettings()
    {
    }

    public final void readFields(SyncItem item) {
        enabled = item.isSet(1);
        // The state is the decimal text of the flags, so only flag values 1 and 2 add the extra
        // element below.
        replyState = String.valueOf(item.getFlags());
        item.getPriority();
    }


    public final void readTokens(WbxmlReader reader) {
    }

    public final String getTag()
	{
		return value;
    }

    public final void setValue(String value)
	{

    }

    public final void setTag(String value)
	{
        this.value = value;
    }

    public final void readEntries(WbxmlWriter writer, ProtocolInfo serverInfo)
		throws IOException
	{
		writer.startElement(29);

        writer.writeOptionalString(533, enabled? "1" : "0");
        if (serverInfo.protocolVersion != 1) {
            writer.startElement(570);
            writer.writeOptionalString(571, replyState);
            // replyState is null if readFields was not called first, and equals would then throw
            // NullPointerException.
            if (replyState.equals("2")) {
                writer.writeString(573, "for follow-up");
            } else if (replyState.equals("1")) {
                // For state 1, the current time is written in the given date pattern.
                writer.writeString(574,
                                DateUtil.format(new Date(),
                                                    "yyyy-MM-ddTHH:mm:ss.000Z"));
            }
            writer.endElement();
        }

        writer.endElement();
    }
}
