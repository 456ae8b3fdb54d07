/*
 * One-way message with the same four fields and byte layout as Connect: source id and name, then
 * sink id and name, after the handle. Only deserialize assigns the fields.
 */
package com.melreno.bramble.monitor.api.messages;

import com.melreno.bramble.monitor.api.storage.MSerializable;
import com.melreno.bramble.monitor.api.storage.SerializationException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Disconnect extends OneWay implements MSerializable {
    private Integer sourceId;
    private String sourceName;
    private Integer sinkId;
    private String sinkName;

    public final void deserialize(DataInputStream d, int sV) throws SerializationException, IOException {
        super.deserialize(d,sV);
        // Read order must mirror serialize exactly, because the fields carry no tags and a
        // mismatch misreads every later value.
        sourceId = new Integer(d.readInt());
        sourceName = d.readUTF();
        sinkId = new Integer(d.readInt());
        sinkName = d.readUTF();
    }

    public final void serialize(DataOutputStream d) throws SerializationException, IOException {
        super.serialize(d);
        d.writeInt(sourceId);
        d.writeUTF(sourceName);
        d.writeInt(sinkId);
        d.writeUTF(sinkName);
    }
}
