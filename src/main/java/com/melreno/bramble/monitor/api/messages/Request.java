/*
 * Base of the request messages. It adds no fields, so its wire form is only the handle, and
 * subclasses such as ChannelInitialisationRequest append their fields after it.
 */
package com.melreno.bramble.monitor.api.messages;

import com.melreno.bramble.monitor.api.storage.MSerializable;
import com.melreno.bramble.monitor.api.storage.SerializationException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
    Request is the superclass for request messages.
*/
public class Request extends Message implements MSerializable {
    public void deserialize(DataInputStream d, int v) throws SerializationException, IOException {
        super.deserialize(d,v);
    }

    public void serialize(DataOutputStream d) throws SerializationException, IOException {
        super.serialize(d);
    }
}
