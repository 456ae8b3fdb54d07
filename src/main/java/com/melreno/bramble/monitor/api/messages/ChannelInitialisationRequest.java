/*
 * Request that carries a Vector of channels. The one-argument constructor sets it for sending, and
 * deserialize fills it on receipt. The constructor stores the given Vector reference without
 * copying it. Encoding the Vector after the handle is left to Serializer's vector read and write.
 */
package com.melreno.bramble.monitor.api.messages;

import com.melreno.bramble.monitor.api.storage.MSerializable;
import com.melreno.bramble.monitor.api.storage.SerializationException;
import com.melreno.bramble.monitor.api.storage.Serializer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class ChannelInitialisationRequest extends Request implements MSerializable {
    private Vector channels;

    public ChannelInitialisationRequest() {
    }

    public ChannelInitialisationRequest(Vector v) {
        channels = v;
    }

    public final void deserialize(DataInputStream d, int sV) throws SerializationException, IOException {
        super.deserialize(d,sV);
        channels = Serializer.readVector(d);
    }

    public final void serialize(DataOutputStream d) throws SerializationException, IOException {
        super.serialize(d);
        // Write order must mirror deserialize, so the Vector follows the handle directly.
        Serializer.writeVector(channels, d);
    }
}
