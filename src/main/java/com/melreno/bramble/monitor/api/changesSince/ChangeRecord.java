/*
 * Holds one changed item of a changes-since answer: a UID key and a state code. It writes them as
 * a UTF string followed by a four-byte int, and reads them back in that same order.
 */
package com.melreno.bramble.monitor.api.changesSince;

import com.melreno.bramble.monitor.api.interfaces.IChangeRecord;
import com.melreno.bramble.monitor.api.storage.MSerializable;
import com.melreno.bramble.monitor.api.storage.SerializationException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The change records a VectorOfChangeRecords carries: the item's UID, then its state.
 */
public class ChangeRecord implements IChangeRecord, MSerializable {
    private String key;
    private int state;

    /**
     * Leaves the key null until deserialize fills it; serializing a null key makes writeUTF throw
     * NullPointerException.
     */
    public ChangeRecord() {
    }

    public ChangeRecord(String key, int state) {
        this.key = key;
        this.state = state;
    }

    public final String getKey() {
        return key;
    }

    public final int getState() {
        return state;
    }

    /**
     * The version argument is ignored.
     */
    public final void deserialize(DataInputStream d, int v) throws SerializationException, IOException {
        key = d.readUTF();
        state = d.readInt();
    }

    public final void serialize(DataOutputStream d) throws SerializationException, IOException {
        d.writeUTF(key);
        d.writeInt(state);
    }
}
