/*
 * Maps int keys to non-null objects by boxing each key as an Integer in a Hashtable. The whole
 * table is saved and loaded as a single object through RecordSerializer, so readFrom replaces it
 * outright.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

public final class IntKeyedMap implements StreamSerializable
{
    private Hashtable map;

    public IntKeyedMap()
    {
        map = new Hashtable();
    }

    public final void clear()
    {
        map.clear();
    }

    public final boolean hasKey(int key)
    {
        return (map.containsKey(new Integer(key)));
    }

    public final Object getValue(int key)
    {
        return map.get(new Integer(key));
    }

    public final IntEnumeration keyEnumeration()
    {
        return (new IntEnumeration(map.keys()));
    }

    public final Object put(int key, Object value)
    {
        // Hashtable rejects null values anyway; this check gives the error a message.
        if (value == null)
            throw new NullPointerException("Cannot add null value to Hashtable");

        // Returns the value previously stored under key, or null.
        return map.put(new Integer(key), value);
    }

    public final Object remove(int key)
    {
        return map.remove(new Integer(key));
    }

    public final int size()
    {
        return map.size();
    }

    public final void readFrom(DataInputStream in, int version)
    {
        // version is ignored; a result that is not a Hashtable fails the cast with
        // ClassCastException.
        map = (Hashtable) RecordSerializer.readObject(in);
    }

    public final void writeTo(DataOutputStream out)
    {
        RecordSerializer.writeObject(this.map, out);
    }
}
