/*
 * One-way message with the same layout as AddListener: after the handle, sourceId, listenerId and
 * listenerName. The fields are assigned only when the message is deserialized.
 */
package com.melreno.bramble.monitor.api.messages;

import com.melreno.bramble.monitor.api.storage.MSerializable;
import com.melreno.bramble.monitor.api.storage.SerializationException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class RemoveListener extends OneWay implements MSerializable {
    private Integer sourceId;
    private Integer listenerId;
    private String listenerName;

    public final void deserialize(DataInputStream d, int sV) throws SerializationException, IOException {
        super.deserialize(d,sV);
        // Both ids are read as raw ints and boxed, so deserialized ids are never null.
        sourceId = new Integer(d.readInt());
        listenerId = new Integer(d.readInt());
        listenerName = d.readUTF();
    }

    public final void serialize(DataOutputStream d) throws SerializationException, IOException {
        super.serialize(d);
        d.writeInt(sourceId);
        d.writeInt(listenerId);
        d.writeUTF(listenerName);
    }
}
