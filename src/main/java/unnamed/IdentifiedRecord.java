package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A mail folder as the client keeps it: the server id, the display name and the ActiveSync folder
 * type (2 inbox, 3 drafts, 4 deleted items, 5 sent items, 6 outbox, 12 user mail folder).
 * Two records are the same folder when their ids match, so a record can key a Hashtable.
 */
public final class IdentifiedRecord implements StreamSerializable
{
    public String id;
    public String name;
    public int type;

    public IdentifiedRecord()
    {
        this.id = "";
        this.name = "";
        this.type = 0;
    }

    public final void writeTo(DataOutputStream dataOutput) throws IOException
    {
        dataOutput.writeUTF(id);
        dataOutput.writeUTF(name);
        dataOutput.writeInt(type);
    }

    public final void readFrom(DataInputStream dataInput, int version) throws IOException
    {
        this.id = dataInput.readUTF();
        this.name = dataInput.readUTF();
        this.type = dataInput.readInt();
    }

    public final boolean equals(Object obj)
    {
        if (!(obj instanceof IdentifiedRecord))
        {
            return false;
        }
        String otherId = ((IdentifiedRecord)obj).id;
        return id == null ? otherId == null : id.equals(otherId);
    }

    public final int hashCode()
    {
        return id == null ? 0 : id.hashCode();
    }

    public final String toString()
    {
        return name + " (" + id + ")";
    }
}
