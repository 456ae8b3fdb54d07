/*
 * A serializable description of one sync collection: name, id, priority, an active flag, a
 * finished marker and a vector of IdentifiedRecords that serves as both listener list and
 * subscribed-folder list. All access to that vector synchronizes on it, and getListeners and copy
 * hand out snapshot vectors so callers iterate without holding the lock. Equality is by id alone.
 * writeTo stores name, active, id, priority and listeners; readFrom reads them back in that order,
 * skipping listeners for stream versions below 402.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public final class SyncRecord implements StreamSerializable
{
    private String name;
    private boolean active;
    private int id;
    private int priority;

    /**
     * Shared by the listener and subscription methods; each access locks on the vector itself.
     */
    private Vector listeners;
    /**
     * Not written by writeTo, so a deserialized record starts unfinished.
     */
    private boolean finished = false;

    /**
     * Leaves listeners null until readFrom or copy assigns it; listener methods called before that
     * throw NullPointerException when they synchronize on null.
     */
    public SyncRecord()
    {
    }

    public SyncRecord(String name, int id, int priority)
    {
        this.name = name;
        // A new record starts inactive.
        this.active = false;
        this.id = id;
        this.priority = priority;

        listeners = new Vector();
    }

    public final boolean isActive()
    {
        return active;
    }

    public final void setActive(boolean active)
    {
        this.active = active;
    }

    public final int getId()
    {
        return this.id;
    }

    public final String getName()
    {
        return name;
    }

    public final int getPriority()
    {
        return priority;
    }

    public final void setPriority(int priority)
    {
        this.priority = priority;
    }

    public final void addListener(IdentifiedRecord listener)
    {
        synchronized (listeners)
        {
            // Duplicates are allowed here, unlike subscribe.
            listeners.addElement(listener);
        }
    }

    public final void removeListener(IdentifiedRecord listener)
    {
        synchronized (listeners)
        {
            // Removes only the first occurrence if the listener was added twice.
            listeners.removeElement(listener);
        }
    }

    public final boolean hasListener(IdentifiedRecord listener)
    {
        synchronized (listeners)
        {
            return listeners.contains(listener);
        }
    }

    public final Vector getListeners()
    {
        // A snapshot, so later changes to the record do not show in the returned vector.
        Vector result = new Vector();

        synchronized (listeners)
        {
            Enumeration e = listeners.elements();
            while (e.hasMoreElements())
                result.addElement(e.nextElement());
        }

        return result;
    }

    public final boolean isEnabled()
    {
        // The enabled methods are aliases for the active flag.
        return isActive();
    }

    public final void setEnabled(boolean enabled)
    {
        setActive(enabled);
    }

    /**
     * Whether the folder is one of this collection's synced folders.
     */
    public final boolean isSubscribed(IdentifiedRecord folder)
    {
        return hasListener(folder);
    }

    public final void subscribe(IdentifiedRecord folder)
    {
        synchronized (listeners)
        {
            // Check and add happen under one lock, so concurrent subscribes cannot add the same
            // folder twice.
            if (!listeners.contains(folder))
            {
                listeners.addElement(folder);
            }
        }
    }

    public final void unsubscribe(IdentifiedRecord folder)
    {
        removeListener(folder);
    }

    public final void markFinished()
    {
        finished = true;
    }

    public final boolean isFinished()
    {
        return finished;
    }

    public final SyncRecord copy()
    {
        SyncRecord result = new SyncRecord();

        result.name = this.name;
        result.active = this.active;
        result.id = this.id;
        result.priority = this.priority;
        result.finished = this.finished;

        // Clone listeners
        result.listeners = new Vector();
        synchronized (listeners)
        {
            Enumeration e = listeners.elements();
            while (e.hasMoreElements())
                result.listeners.addElement(e.nextElement());
        }

        return result;
    }

    public final boolean equals(Object obj)
    {
        if (!(obj instanceof SyncRecord))
        {
            return false;
        }

        // Only id is compared; records with different names or flags but the same id are equal.
        return ((SyncRecord) obj).id == id;
    }

    //
    // StreamSerializable
    //

    public final void readFrom(DataInputStream in, int version) throws IOException
    {
        // The read order must match writeTo exactly.
        name = in.readUTF();
        active = in.readBoolean();
        id = in.readInt();
        priority = in.readInt();

        // Streams older than version 402 have no listener vector, so the record gets an empty one.
        if (version < 402)
        {
            listeners = new Vector();
        }
        else
        {
            listeners = RecordSerializer.readVector(in);
        }
    }

    public final void writeTo(DataOutputStream out) throws IOException, RecordSerializationException
    {
        out.writeUTF(name);
        out.writeBoolean(active);
        out.writeInt(id);
        out.writeInt(priority);
        RecordSerializer.writeVector(listeners, out);
    }
}
