package com.melreno.bramble.monitor.api.messages;

import com.melreno.bramble.monitor.api.storage.MSerializable;
import com.melreno.bramble.monitor.api.storage.SerializationException;
import com.melreno.bramble.monitor.api.storage.Serializer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * The answer to GetSinks: the ids of the sinks registered at the server.
 */
public class VectorOfObserverIds extends Response implements MSerializable {
    private Vector ids;

    public final Vector getIds() {
        return ids;
    }

    /**
     * The ids follow the handle and status text, as a Vector of Integers.
     */
    public final void deserialize(DataInputStream d, int sV) throws SerializationException, IOException {
        super.deserialize(d,sV);
        ids = Serializer.readVector(d);
    }

    public final void serialize(DataOutputStream d) throws SerializationException, IOException {
        super.serialize(d);
        Serializer.writeVector(ids, d);
    }
}
