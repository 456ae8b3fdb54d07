/*
 * Holds the protocol version, server name and list of server strings. They are written to and read
 * from a data stream in the same order: int, UTF string, then the vector. supportsCommand looks
 * the command up in that same list. toString maps version codes 1 to 3 to labels, and wipe
 * restores the defaults.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class ProtocolInfo implements StreamSerializable
{
    public int protocolVersion = 0;
    public String serverName = "unknown";
    public Vector servers = new Vector(); // vector of Strings

    public final boolean containsServer(String server)
    {
        return this.servers.contains(server);
    }

    /**
     * Whether the server lists the command, e.g. "ItemOperations" or "Search".
     */
    public final boolean supportsCommand(String command)
    {
        return containsServer(command);
    }

    public final void readFrom(DataInputStream in, int version) throws IOException
    {
        this.protocolVersion = in.readInt();
        this.serverName = in.readUTF();
        // Reads the list written by RecordSerializer.writeVector in writeTo, so the three fields
        // must stay in this order.
        this.servers = (Vector) RecordSerializer.readVector(in);
    }

    public final void writeTo(DataOutputStream out) throws IOException, RecordSerializationException
    {
        out.writeInt(this.protocolVersion);
        out.writeUTF(this.serverName);
        RecordSerializer.writeVector(this.servers, out);
    }

    public final String toString()
    {
        StringBuffer sb = new StringBuffer();

        switch(this.protocolVersion)
        {
            case 1:
                sb.append("protocol:2.5");
                break;
            case 2:
                sb.append("protocol:12.0");
                break;
            case 3:
                sb.append("protocol:12.1");
                break;
            default:
                sb.append("protocol:0");
                break;
        }

        // A null or empty name prints as server:unknown; for example, version 2 with an empty name
        // gives protocol:12.0|server:unknown.
        if(StringUtil.isNullOrEmpty(this.serverName) == false)
        {
            sb.append("|server:"+this.serverName);
        }
        else
        {
            sb.append("|server:unknown");
        }

        return sb.toString();
    }

    public final void wipe()
    {
        protocolVersion = 0;
        serverName = "unknown";
        servers = new Vector();
    }
}
