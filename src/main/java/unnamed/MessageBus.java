package unnamed;

import com.melreno.bramble.monitor.api.messages.Message;
import com.melreno.bramble.monitor.api.storage.MSerializable;

import java.util.Hashtable;

/**
 * Recycles monitor messages: a sent message goes to the pool of its class, and the next message
 * of that class built or read is taken from there.
 */
public final class MessageBus {
    private static final Hashtable pools = new Hashtable();

    public static void deliver(Message message) {
        poolOf(message.getClass()).release(message);
    }

    /** A pooled instance of the class, or null. */
    public static Object find(Class type) {
        return poolOf(type).acquire();
    }

    public static MSerializable findInstance(Class type) {
        return (MSerializable) find(type);
    }

    private static ObjectPool poolOf(Class type) {
        synchronized (pools) {
            ObjectPool pool = (ObjectPool) pools.get(type);
            if (pool == null) {
                pool = new ObjectPool();
                pools.put(type, pool);
            }
            return pool;
        }
    }
}
