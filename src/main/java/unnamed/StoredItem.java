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
        RecordSerializer.writeObject(id, output);
        RecordSerializer.writeObject(filePath, output);
        RecordSerializer.writeObject(urlPath, output);
        RecordSerializer.writeObject(new Long(timestamp), output);
        RecordSerializer.writeObject(midletVersion, output);
        RecordSerializer.writeObject(flagged ? Boolean.TRUE : Boolean.FALSE, output);
    }

    public void readFrom(DataInputStream input, int version) {
        id = (Integer) RecordSerializer.readObject(input);
        filePath = (String) RecordSerializer.readObject(input);
        urlPath = (String) RecordSerializer.readObject(input);
        timestamp = ((Long) RecordSerializer.readObject(input)).longValue();
        midletVersion = (String) RecordSerializer.readObject(input);
        flagged = ((Boolean) RecordSerializer.readObject(input)).booleanValue();
    }

    public String toString() {
        return id + " " + filePath + " " + urlPath;
    }
}
