/*
 * Base of the reply messages. It adds a status text string, which is written right after the
 * handle and before any subclass field, and getStatusText is the only accessor.
 */
package com.melreno.bramble.monitor.api.messages;

import com.melreno.bramble.monitor.api.storage.MSerializable;
import com.melreno.bramble.monitor.api.storage.SerializationException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
    Response is the superclass for the responses sent in response to requests.
*/
public abstract class Response extends Message implements MSerializable {
    /**
     * Defaults to the empty string, so writeUTF emits a two-byte zero length instead of throwing
     * on null.
     */
    private String statusText = "";

    public final String getStatusText() {
        return statusText;
    }

    public void deserialize(DataInputStream d, int v) throws SerializationException, IOException {
        super.deserialize(d,v);
        statusText = d.readUTF();
    }

    public void serialize(DataOutputStream d) throws SerializationException, IOException {
        super.serialize(d);
        d.writeUTF(statusText);
    }
}
