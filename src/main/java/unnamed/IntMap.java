/*
 * Maps int keys to int values through a Hashtable of Integers and persists the whole table through
 * RecordSerializer. get returns -1 for an absent key, so a stored -1 cannot be told apart from a
 * missing one.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

public final class IntMap implements StreamSerializable {
    private Hashtable map;

    public IntMap() {
        map = new Hashtable();
    }

    public final int get(int key) {
        Integer ikey = new Integer(key);
        Integer val = (Integer)map.get(ikey);
        if (val == null) {
            return -1;
        }
        return val.intValue();
    }

    public final IntEnumeration keys() {
        return new IntEnumeration(map.keys());
    }

	public final void readFrom(DataInputStream stream, int version) {
        map = (Hashtable)RecordSerializer.readObject(stream);
    }

    public final void writeTo(DataOutputStream stream) {
        RecordSerializer.writeObject(map, stream);
    }
}
