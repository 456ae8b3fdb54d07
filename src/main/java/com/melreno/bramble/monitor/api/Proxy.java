package com.melreno.bramble.monitor.api;

import com.melreno.bramble.monitor.api.storage.MSerializable;
import com.melreno.bramble.monitor.api.storage.SerializationException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Stands for an object that lives in the other program, known here only by its id and name;
 * both travel on the wire, the id first.
 */
public abstract class Proxy implements MSerializable {
    protected Integer id;
    protected String name;

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return getClass().getName() + ":" + id + ", " + name;
    }

    public void deserialize(DataInputStream d, int v) throws SerializationException, IOException {
        id = new Integer(d.readInt());
        name = d.readUTF();
    }

    /**
     * Id and name must be non-null.
     */
    public void serialize(DataOutputStream d) throws SerializationException, IOException {
        d.writeInt(id.intValue());
        d.writeUTF(name);
    }
}
