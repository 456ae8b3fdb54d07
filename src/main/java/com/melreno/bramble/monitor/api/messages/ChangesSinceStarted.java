/*
 * Response that carries a timestamp and a count, which callers can only read through the getters.
 * Both fields are set only in deserialize, which reads them after the handle and status text.
 * serialize writes them in the same order.
 */
package com.melreno.bramble.monitor.api.messages;

import com.melreno.bramble.monitor.api.storage.MSerializable;
import com.melreno.bramble.monitor.api.storage.SerializationException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

public class ChangesSinceStarted extends Response implements MSerializable {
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
        timestamp = new Date(d.readLong());
        count = d.readInt();
    }

    public final void serialize(DataOutputStream d) throws SerializationException, IOException {
        super.serialize(d);
        // With an empty status text the message is 4 + 2 + 8 + 4 = 18 bytes: the handle, the UTF
        // length prefix, the epoch milliseconds and the count.
        d.writeLong(timestamp.getTime());
        d.writeInt(count);
    }
}
