/*
 * Root of every message type here. It holds an int handle, which is always the first four bytes of
 * the wire form. Subclasses call super.serialize and super.deserialize before their own fields, so
 * each layer appends after its parent's. clone sends the message through Serializer bytes to
 * produce an independent copy, and toString prints the class name and the handle.
 */
package com.melreno.bramble.monitor.api.messages;

import com.melreno.bramble.monitor.api.storage.SerializationException;
import com.melreno.bramble.monitor.api.storage.Serializer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import unnamed.AppLog;
import unnamed.Handled;

/**
    Message serves as the base class of all messages.
 */
public class Message implements Handled {
    /** Stored handle. */
    private int handle = -1;

    /** Deep copy made by serializing and deserializing this message. */
    public final Object clone() {
        // A SerializationException is logged and null is returned, so callers of clone must check
        // for null.
        try {
            ByteArrayInputStream b = new ByteArrayInputStream(Serializer.toBytes(this));
            return (Message)Serializer.readObject(new DataInputStream(b));
        } catch (SerializationException e) {
            AppLog.logError(getClass().getName() + "::clone: " + e.getClass().getName() + ", " + e.getMessage());
            return null;
        }
    }

    public final void setHandle(int i) {
        handle = i;
    }

    /**
     * An unset handle prints as -1, for example com.melreno.bramble.monitor.api.messages.Ack:-1.
     */
    public String toString() {
        return getClass().getName() + ":" + handle;
    }

    public void deserialize(DataInputStream d,int v) throws SerializationException, IOException {
        handle =  d.readInt();
    }

    public void serialize(DataOutputStream d) throws SerializationException, IOException {
        d.writeInt(handle);
    }
}
