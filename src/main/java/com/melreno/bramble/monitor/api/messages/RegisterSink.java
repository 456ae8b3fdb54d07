/*
 * One-way message that registers a sink by Integer id and String name. The two-argument
 * constructor sets them for sending, and the no-argument constructor leaves them null for
 * deserialize. After the handle, the wire order is id then name.
 */
package com.melreno.bramble.monitor.api.messages;

import com.melreno.bramble.monitor.api.storage.MSerializable;
import com.melreno.bramble.monitor.api.storage.SerializationException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
    Registers a client as a sink.
*/
public class RegisterSink extends OneWay implements MSerializable {
    private Integer sinkId;
    private String sinkName;

    public RegisterSink() {
    }

    /**
     * sI becomes the id and sN the name, and serialize later unboxes sI, so it must not be null.
     */
    public RegisterSink(Integer sI, String sN) {
        sinkId = sI;
        sinkName = sN;
    }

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
