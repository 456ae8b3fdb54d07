package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

/**
 * Implements a byte keyed map.
 * 
 * <p>
 * The map is used to store arbitrary objects indexed by a byte value.
 * </p>
 */
public final class ByteKeyedTable implements StreamSerializable {

    /**
     * Keys are Byte objects. A fresh Byte with the same value finds the entry, because Byte
     * compares by value.
     */
    private Hashtable table = new Hashtable();

    /**
     * Get the object from the map for the given id. If no object is stored with
     * the id, null is returned.
     */
    public final Object getValue(byte id) {
        Byte objId = new Byte(id);
        return table.get(objId);
    }

    /**
     * Insert the given object into the map and use the provided id as a key.
     * The return value is the old Object stored with the map. If the key was
     * not in the map already, null is returned.
     */
    public final Object putValue(byte id, Object obj) {
        // Hashtable rejects null values, so a null obj throws NullPointerException.
        Byte objId = new Byte(id);
        return table.put(objId, obj);
    }

    /**
     * Remove an object from the map, using the supplied id as the key. If the
     * object was already in the map, the return value is the value in the map
     * before removing it. If the key was not in the map, return null.
     */
    public final Object removeValue(byte id) {
        Byte objId = new Byte(id);
        return table.remove(objId);
    }

    public final Object get(byte id) {
        return getValue(id);
    }

    public final Object put(byte id, Object obj) {
        return putValue(id, obj);
    }

    public final Object remove(byte id) {
        return removeValue(id);
    }

    /**
     * Return the number of objects in the map.
     */
    public final int size() {
        return table.size();
    }

    public final void readFrom(DataInputStream input, int version) {
        // Replaces the whole table and ignores version. Anything read that is not a Hashtable
        // throws ClassCastException.
        table = (Hashtable) RecordSerializer.readObject(input);
    }

    public final void writeTo(DataOutputStream output) {
        RecordSerializer.writeObject((Object) table, output);
    }
}
