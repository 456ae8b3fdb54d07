package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * A resource kept in a record store and refreshed from the server: its id, the path it is loaded
 * from in the jar, the URL it is fetched from, the server time it was last fetched, the MIDlet
 * version that last checked it and a flag that forces a fetch. The payload is the decoded
 * resource and is not written.
 */
public abstract class StoredItem implements StreamSerializable {

    public Integer id;

    public String filePath;

    public String urlPath;

    public long timestamp = 0;

    public String midletVersion = null;

    public boolean flagged = false;

    protected Object payload = null;

    public StoredItem() {
    }

    public StoredItem(Integer id, String filePath, String urlPath) {
        this.id = id;
        this.filePath = filePath;
        this.urlPath = urlPath;
    }

    public final Object getPayload() {
        return payload;
    }

    public final void setPayload(Object payload) {
        this.payload = payload;
    }

    /**
     * Takes over the stored state of another item; the payload goes with it.
     */
    public void copyFrom(StoredItem source) {
        id = source.id;
        filePath = source.filePath;
        urlPath = source.urlPath;
        timestamp = source.timestamp;
        midletVersion = source.midletVersion;
        flagged = source.flagged;
        payload = source.payload;
    }

    public void writeTo(DataOutputStream output) {
        Serializer2.writeObject(id, output);
        Serializer2.writeObject(filePath, output);
        Serializer2.writeObject(urlPath, output);
        Serializer2.writeObject(new Long(timestamp), output);
        Serializer2.writeObject(midletVersion, output);
        Serializer2.writeObject(flagged ? Boolean.TRUE : Boolean.FALSE, output);
    }

    public void readFrom(DataInputStream input, int version) {
        id = (Integer) Serializer2.readObject(input);
        filePath = (String) Serializer2.readObject(input);
        urlPath = (String) Serializer2.readObject(input);
        timestamp = ((Long) Serializer2.readObject(input)).longValue();
        midletVersion = (String) Serializer2.readObject(input);
        flagged = ((Boolean) Serializer2.readObject(input)).booleanValue();
    }

    public String toString() {
        return id + " " + filePath + " " + urlPath;
    }
}
