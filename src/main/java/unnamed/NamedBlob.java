/*
 * A name, a byte array and an enabled flag that can be stored in a record. writeTo writes the
 * name, then the flag, then the data through RecordSerializer, and readFrom reads them back in
 * that same order, which the two methods must keep in step. The version argument is ignored.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class NamedBlob implements StreamSerializable {
    String name;
    byte[] data;
    boolean enabled;

    public NamedBlob() {
    }

    public NamedBlob(String name, byte[] data) {
        this.name = name;
        this.data = data;
        // Blobs made with this constructor always start disabled.
        this.enabled = false;
    }

    public void readFrom(DataInputStream in, int version) throws IOException {
        name = in.readUTF();
        enabled = in.readBoolean();
        data = (byte[]) RecordSerializer.readObject(in);
    }

    public void writeTo(DataOutputStream out) throws IOException {
        out.writeUTF(name);
        out.writeBoolean(enabled);
        RecordSerializer.writeObject(data, out);
    }

}
