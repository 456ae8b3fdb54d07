/*
 * One-way message that registers a source by Integer id and String name. After the handle it
 * writes the id and then the name, and deserialize reads them back in that order.
 */
package com.melreno.bramble.monitor.api.messages;

import com.melreno.bramble.monitor.api.storage.MSerializable;
import com.melreno.bramble.monitor.api.storage.SerializationException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Registers a client as a source. */
public class RegisterSource extends OneWay implements MSerializable {
    private Integer sourceId;
    private String sourceName;

    public RegisterSource() {
    }

    /**
     * Argument i becomes sourceId and n becomes sourceName; writeInt later unboxes i, so a null
     * value fails on send.
     */
    public RegisterSource(Integer i, String n) {
        sourceId = i;
        sourceName = n;
    }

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
