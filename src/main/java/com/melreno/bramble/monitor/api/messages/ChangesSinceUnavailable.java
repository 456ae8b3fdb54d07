/*
 * Response with the same layout as ChangesSinceStarted: a timestamp and a count, read after the
 * handle and status text and exposed only through getters. Only deserialize assigns the fields, so
 * getTimestamp returns null on an instance that has not been read.
 */
package com.melreno.bramble.monitor.api.messages;

import com.melreno.bramble.monitor.api.storage.MSerializable;
import com.melreno.bramble.monitor.api.storage.SerializationException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

public class ChangesSinceUnavailable extends Response implements MSerializable {
    private Date timestamp;
    private int count;

    public final int getCount() {
        return count;
    }

    public final Date getTimestamp() {
        return timestamp;
    }

    public final void deserialize(DataInputStream d, int sV) throws SerializationException, IOException {
        super.deserialize(d,sV);
        // The Date travels as its epoch milliseconds in eight bytes and is rebuilt from that long
        // here.
        timestamp = new Date(d.readLong());
        count = d.readInt();
    }

    public final void serialize(DataOutputStream d) throws SerializationException, IOException {
        super.serialize(d);
        d.writeLong(timestamp.getTime());
        d.writeInt(count);
    }
}
