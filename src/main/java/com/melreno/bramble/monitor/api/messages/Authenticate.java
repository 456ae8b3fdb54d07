package com.melreno.bramble.monitor.api.messages;

import com.melreno.bramble.monitor.api.storage.MSerializable;
import com.melreno.bramble.monitor.api.storage.SerializationException;
import com.melreno.bramble.monitor.api.storage.Serializer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Proves who the client is: the resource the key belongs to, the user, and the key's bytes.
 */
public class Authenticate extends Request implements MSerializable {
    private String resource;
    private String user;
    private byte[] key;

    public Authenticate() {
    }

    public Authenticate(String r, String u, byte[] k) {
        resource = r;
        user = u;
        key = k;
    }

    /**
     * After the handle come the resource, the user, then the key as a length-prefixed array.
     */
    public final void deserialize(DataInputStream d, int sV) throws SerializationException, IOException {
        super.deserialize(d,sV);
        resource = d.readUTF();
        user = d.readUTF();
        key = Serializer.readByteArray(d);
    }

    /**
     * A missing key travels as an empty one; resource and user must be non-null.
     */
    public final void serialize(DataOutputStream d) throws SerializationException, IOException {
        super.serialize(d);
        d.writeUTF(resource);
        d.writeUTF(user);
        Serializer.writeByteArray(key == null ? new byte[0] : key, d);
    }
}
