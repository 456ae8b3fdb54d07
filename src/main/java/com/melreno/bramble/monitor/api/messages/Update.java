/*
 * Base of the one-way update messages. It adds a source id and a reference count after the handle.
 * The one-argument constructor starts refCount at 1, while the no-argument constructor leaves it
 * at 0 until deserialize overwrites it. resetRefCount returns the count to 1, and toString extends
 * the handle form with both values.
 */
package com.melreno.bramble.monitor.api.messages;

import com.melreno.bramble.monitor.api.storage.MSerializable;
import com.melreno.bramble.monitor.api.storage.SerializationException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
    Update is the superclass for update messages, carrying a source id
    and a reference count.
*/
public abstract class Update extends OneWay implements MSerializable {
    private Integer sourceId;
    private int refCount;

    public Update() {
    }

    /**
     * A freshly built update has refCount 1; the no-argument constructor leaves it 0.
     */
    public Update(Integer s) {
        sourceId = s;
        refCount = 1;
    }

    public final void setSourceId(Integer s) {
        sourceId = s;
    }

    public final Integer getSourceId() {
        return sourceId;
    }

    public final void resetRefCount() {
        refCount = 1;
    }

    /**
     * For example, handle -1, source 7 and count 1 print as the class name followed by ":-1, 7,
     * 1".
     */
    public String toString() {
        return super.toString() + ", " + sourceId + ", " + refCount;
    }

    public void deserialize(DataInputStream d, int v) throws SerializationException, IOException {
        super.deserialize(d,v);
        // sourceId is read before refCount, matching serialize, so after the handle each field
        // takes four bytes.
        sourceId = new Integer(d.readInt());
        refCount = d.readInt();
    }

    public void serialize(DataOutputStream d) throws SerializationException, IOException {
        super.serialize(d);
        d.writeInt(sourceId);
        d.writeInt(refCount);
    }
}
