/*
 * Wire form of a one-way source deregistration: the handle, then the source's Integer id and its
 * UTF name.
 */
package com.melreno.bramble.monitor.api.messages;

import com.melreno.bramble.monitor.api.storage.MSerializable;
import com.melreno.bramble.monitor.api.storage.SerializationException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
    Deregisters a client as a source.
*/
public class DeregisterSource extends OneWay implements MSerializable {
    /**
     * deserialize assigns these fields, and serialize unboxes sourceId, so a null value throws
     * NullPointerException when written.
     */
    private Integer sourceId;
    private String sourceName;

    public final void deserialize(DataInputStream d, int sV) throws SerializationException, IOException {
        super.deserialize(d,sV);
        sourceId = new Integer(d.readInt());
        sourceName = d.readUTF();
    }

    public final void serialize(DataOutputStream d) throws SerializationException, IOException {
        super.serialize(d);
        d.writeInt(sourceId);
        d.writeUTF(sourceName);
    }
}
