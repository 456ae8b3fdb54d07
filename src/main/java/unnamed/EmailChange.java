package unnamed;

import java.io.IOException;
import java.util.Date;

/**
 * The body of a client-side mail change in a Sync request: the message's
 * read state and, from protocol 12.0 on, its follow-up flag. The server id
 * of the message is the tag.
 */
public final class EmailChange extends TokenHandler
{
    private BaseMessage message;
    private String serverId = "";

    public EmailChange()
    {
    }

    public final void setMessage(BaseMessage message)
    {
        this.message = message;
    }

    public final void setServerId(String serverId)
    {
        this.serverId = serverId;
    }

    public final String getTag()
    {
        return serverId;
    }

    public final void setTag(String name)
    {
        serverId = name;
    }

    /**
     * Not used: a change is only written.
     */
    public final void setValue(String value)
    {
    }

    /**
     * Not used: a change is only written.
     */
    public final void readTokens(WbxmlReader reader)
    {
    }

    /**
     * Writes ApplicationData with Email:Read and, except for protocol 2.5,
     * Email:Flag with the flag status (0 cleared, 1 complete, 2 active).
     */
    public final void readEntries(WbxmlWriter writer, ProtocolInfo info) throws IOException
    {
        writer.startElement(29);
        writer.writeString(533, message.isSet(1) ? "1" : "0");

        if (info.protocolVersion != 1)
        {
            short flag = message.getFlags();
            writer.startElement(570);
            writer.writeString(571, String.valueOf(flag));
            if (flag == 2)
            {
                writer.writeString(573, "for follow-up");
            }
            else if (flag == 1)
            {
                writer.writeString(574, DateUtil.format(new Date(), "yyyy-MM-ddTHH:mm:ss.000Z"));
            }
            writer.endElement();
        }

        writer.endElement();
    }
}
