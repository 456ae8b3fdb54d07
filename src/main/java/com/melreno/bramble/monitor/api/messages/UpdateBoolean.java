package com.melreno.bramble.monitor.api.messages;

import com.melreno.bramble.monitor.api.storage.MSerializable;
import com.melreno.bramble.monitor.api.storage.SerializationException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A source's new boolean value.
 */
public class UpdateBoolean extends Update implements MSerializable {
    private boolean value;

    public UpdateBoolean() {
    }

    public UpdateBoolean(Integer s, boolean v) {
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
        value = false;
    }

    public final void setValue(boolean v) {
        value = v;
    }

    public final boolean getValue() {
        return value;
    }

    /**
     * The value follows the source id and reference count.
     */
    public final void deserialize(DataInputStream d, int sV) throws SerializationException, IOException {
        super.deserialize(d,sV);
        value = d.readBoolean();
    }

    public final void serialize(DataOutputStream d) throws SerializationException, IOException {
        super.serialize(d);
        d.writeBoolean(value);
    }
}
