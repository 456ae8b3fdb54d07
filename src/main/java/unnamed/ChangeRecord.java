package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Used in synchronizing client items with the server.  Each record represents
 * an operation on an item on the client: an add (state 1), an update
 * (state 0), a delete (state 2) or a fetch from the server (state 4).
 */
public final class ChangeRecord
        implements StreamSerializable {
    
    /** Key identifying the record. */
    private String key;
    /** State of the record.  Defaults to 3. */
    private int state = 3;
    /** Payload whose meaning depends on the state. */
    private Object data;
    /** Serialization version of this record. */
    private int version;
    
    public ChangeRecord() {
    }
    
    /**
     * As SyncRequest uses it, data is an ItemWriter for adds and updates. For deletes and fetches
     * its string form is the server id.
     */
    public ChangeRecord(String key, int state, Object data, int version) {
        this.key = key;
        this.state = state;
        this.data = data;
        this.version = version;
    }
    
    public final int getVersion() {
        return version;
    }
    /**
     * Retrieves the key.
     */
    public final String getKey() {
        return key;
    }
    public final void setKey(String key) {
        this.key = key;
    }
    
    /**
     * Retrieves the state, which tells which operation this record stands for.
     */
    public final int getState() {
        return state;
    }
    public final void setState(int state) {
        this.state = state;
    }
    
    /**
     * Retrieves the data.
     */
    public final Object getData() {
        return data;
    }
    public final void setData(Object data) {
        this.data = data;
    }
    
    /**
     * Compares key fields to determine equality.
     *
     * @return boolean true if object is a ChangeRecord with the same key.
     */
    public final boolean equals(Object object) {
        if (!(object instanceof ChangeRecord)) {
            return false;
        }
        // Equality uses only the key. If the other record's key is null, this throws
        // NullPointerException.
        ChangeRecord cr = (ChangeRecord) object;
        return cr.key.equals(this.key);
    }
    
    /**
     * String representation of the record's key, state, version and data.
     */
    public final String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(key);
        sb.append("|");
        sb.append(state);
        sb.append("|");
        sb.append(version);
        sb.append("|");
        sb.append(data==null?"NoData":data.toString());
        return sb.toString();
    }
    
    /**
     * The version parameter is the stream format, separate from the version field. Data is never
     * restored here. For example, format 50 reads an int 42 as key "42" and leaves version
     * unchanged.
     */
    public final void readFrom(DataInputStream ds, int version)
            throws IOException {
        // older formats store the key as an int
        if (version < 100) {
            key = String.valueOf(ds.readInt());
        } else {
            key = ds.readUTF();
        }
        state = ds.readInt();
        // the version field is only stored from format 601 on
        if (version < 601) {
            return;
        }
        this.version = ds.readInt();
    }
    
    /**
     * Always writes the newest layout with a UTF key and the version, so readFrom needs a format
     * of 601 or higher to read it back.
     */
    public final void writeTo(DataOutputStream ds) throws IOException {
        ds.writeUTF(key);
        ds.writeInt(state);
        ds.writeInt(version);
    }
}
