/*
 * Wire form of a one-way sink deregistration: the handle, then the sink's Integer id and its UTF
 * name, read and written in that order.
 */
package com.melreno.bramble.monitor.api.messages;

import com.melreno.bramble.monitor.api.storage.MSerializable;
import com.melreno.bramble.monitor.api.storage.SerializationException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
    Deregisters a client as a sink.
*/
public class DeregisterSink extends OneWay implements MSerializable {
    /**
     * These fields are filled by deserialize; serialize unboxes sinkId, so it must be non-null by
     * then.
     */
    private Integer sinkId;
    private String sinkName;

    public final void deserialize(DataInputStream d, int sV) throws SerializationException, IOException {
        super.deserialize(d,sV);
        sinkId = new Integer(d.readInt());
        sinkName = d.readUTF();
    }

    public final void serialize(DataOutputStream d) throws SerializationException, IOException {
        super.serialize(d);
        d.writeInt(sinkId);
        d.writeUTF(sinkName);
    }
}
