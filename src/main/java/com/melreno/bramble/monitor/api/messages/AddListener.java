/*
 * One-way message that ties a listener, given by id and name, to a source id. The no-argument
 * constructor leaves the fields null so deserialize can fill them, and the three-argument
 * constructor sets them for sending. After the inherited handle, the wire order is sourceId,
 * listenerId, listenerName.
 */
package com.melreno.bramble.monitor.api.messages;

import com.melreno.bramble.monitor.api.storage.MSerializable;
import com.melreno.bramble.monitor.api.storage.SerializationException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class AddListener extends OneWay implements MSerializable {
    private Integer sourceId;
    private Integer listenerId;
    private String listenerName;

    public AddListener() {
    }

    public AddListener(Integer i, Integer l, String n) {
        sourceId = i;
        listenerId = l;
        listenerName = n;
    }

    public final void deserialize(DataInputStream d, int sV) throws SerializationException, IOException {
        super.deserialize(d,sV);
        sourceId = new Integer(d.readInt());
        listenerId = new Integer(d.readInt());
        listenerName = d.readUTF();
    }

    /**
     * writeInt unboxes both ids, so a null id throws NullPointerException, and the write order
     * must match the read order in deserialize.
     */
    public final void serialize(DataOutputStream d) throws SerializationException, IOException {
        super.serialize(d);
        d.writeInt(sourceId);
        d.writeInt(listenerId);
        d.writeUTF(listenerName);
    }
}
