package com.melreno.bramble.monitor.api.messages;

import com.melreno.bramble.monitor.api.storage.MSerializable;
import com.melreno.bramble.monitor.api.storage.SerializationException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A source's new String value; it must be non-null to serialize.
 */
public class UpdateString extends Update implements MSerializable {
    private String value;

    public UpdateString() {
    }

    public UpdateString(Integer s, String v) {
        super(s);
        value = v;
    }

    public final String getValue() {
        return value;
    }

    /**
     * The value follows the source id and reference count.
     */
    public final void deserialize(DataInputStream d, int sV) throws SerializationException, IOException {
        super.deserialize(d,sV);
        value = d.readUTF();
    }

    public final void serialize(DataOutputStream d) throws SerializationException, IOException {
        super.serialize(d);
        d.writeUTF(value);
    }
}
