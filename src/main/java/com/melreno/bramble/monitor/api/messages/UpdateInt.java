package com.melreno.bramble.monitor.api.messages;

import com.melreno.bramble.monitor.api.storage.MSerializable;
import com.melreno.bramble.monitor.api.storage.SerializationException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A source's new int value.
 */
public class UpdateInt extends Update implements MSerializable {
    private int value;

    public UpdateInt() {
    }

    public UpdateInt(Integer s, int v) {
        super(s);
        value = v;
    }

    /** The reference id is the id of the source the value comes from. */
    public final void setReferenceId(Integer s) {
        setSourceId(s);
    }

    /** Back to a fresh update, for reuse: one reference and no value. */
    public final void reset() {
        resetRefCount();
        value = 0;
    }

    public final void setValue(int v) {
        value = v;
    }

    public final int getValue() {
        return value;
    }

    /**
     * The value follows the source id and reference count.
     */
    public final void deserialize(DataInputStream d, int sV) throws SerializationException, IOException {
        super.deserialize(d,sV);
        value = d.readInt();
    }

    public final void serialize(DataOutputStream d) throws SerializationException, IOException {
        super.serialize(d);
        d.writeInt(value);
    }
}
