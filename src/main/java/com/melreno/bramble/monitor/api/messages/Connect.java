/*
 * One-way message that names a source and a sink, each by an Integer id and a String name. Fields
 * are set either by the four-argument constructor or by deserialize. After the handle, the wire
 * order is source id, source name, sink id, sink name, and each name is written as modified UTF-8
 * with a two-byte length prefix.
 */
package com.melreno.bramble.monitor.api.messages;

import com.melreno.bramble.monitor.api.storage.MSerializable;
import com.melreno.bramble.monitor.api.storage.SerializationException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Connect extends OneWay implements MSerializable {
    private Integer sourceId;
    private String sourceName;
    private Integer sinkId;
    private String sinkName;

    public Connect() {
    }

    /**
     * sI and sN describe the source and cI and cN the sink, so swapping the argument pairs swaps
     * the roles on the wire.
     */
    public Connect(Integer sI, String sN, Integer cI, String cN) {
        sourceId = sI;
        sourceName = sN;
        sinkId = cI;
        sinkName = cN;
    }

    public final void deserialize(DataInputStream d, int sV) throws SerializationException, IOException {
        super.deserialize(d,sV);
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
