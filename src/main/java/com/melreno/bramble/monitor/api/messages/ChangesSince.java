package com.melreno.bramble.monitor.api.messages;

import com.melreno.bramble.monitor.api.storage.MSerializable;
import com.melreno.bramble.monitor.api.storage.SerializationException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

/**
 * Asks which items of a source (a PIM list type) changed since a date.
 */
public class ChangesSince extends Request implements MSerializable {
    private Date since;
    private int sourceId;

    public ChangesSince() {
    }

    public ChangesSince(Date s, int i) {
        since = s;
        sourceId = i;
    }

    /**
     * After the handle come the date as epoch milliseconds, then the source id.
     */
    public final void deserialize(DataInputStream d, int sV) throws SerializationException, IOException {
        super.deserialize(d,sV);
        since = new Date(d.readLong());
        sourceId = d.readInt();
    }

    /**
     * The date must be non-null.
     */
    public final void serialize(DataOutputStream d) throws SerializationException, IOException {
        super.serialize(d);
        d.writeLong(since.getTime());
        d.writeInt(sourceId);
    }
}
