/*
 * Response carrying a count and a Vector of records, both read-only through getters. After the
 * handle and status text, deserialize reads the int count and then hands the Vector to
 * Serializer.readVector. serialize writes the same two fields in the same order.
 */
package com.melreno.bramble.monitor.api.messages;

import com.melreno.bramble.monitor.api.storage.MSerializable;
import com.melreno.bramble.monitor.api.storage.SerializationException;
import com.melreno.bramble.monitor.api.storage.Serializer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class VectorOfChangeRecords extends Response implements MSerializable {
    private Vector records;
    private int count;

    public final Vector getRecords() {
        return records;
    }

    public final int getCount() {
        return count;
    }

    public final void deserialize(DataInputStream d, int sV) throws SerializationException, IOException {
        super.deserialize(d,sV);
        // count is a separate field read before the Vector, and no code here checks it against the
        // Vector's size.
        count = d.readInt();
        records = Serializer.readVector(d);
    }

    public final void serialize(DataOutputStream d) throws SerializationException, IOException {
        super.serialize(d);
        d.writeInt(count);
        Serializer.writeVector(records, d);
    }
}
