/*
 * Adds nothing to Message on the wire. Both overrides only delegate, so a one-way message starts
 * with the handle and its subclasses append their fields after it.
 */
package com.melreno.bramble.monitor.api.messages;

import com.melreno.bramble.monitor.api.storage.MSerializable;
import com.melreno.bramble.monitor.api.storage.SerializationException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
    OneWay is the superclass for one-way messages such as Update messages.
*/
public abstract class OneWay extends Message implements MSerializable {
    public void deserialize(DataInputStream d, int v) throws SerializationException, IOException {
        super.deserialize(d,v);
    }

    public void serialize(DataOutputStream d) throws SerializationException, IOException {
        super.serialize(d);
    }
}
