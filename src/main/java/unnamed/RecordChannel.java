/*
 * Base for a message channel backed by a named RMS record store. transmit stamps each message with
 * the current sequence handle, serialises it, dispatches it and appends the bytes as a new record.
 * As a RecordListener, it notes each added record by setting a pending flag and notifying monitor.
 * The static accessors expose that flag and the lock to other classes in the package. Store
 * writes, the cleanup in closeStore and the deletion in destroy all hold lock, and failures are
 * logged and turned into SyncErrorException with codes 10, 11 or 12.
 */
package unnamed;

import com.melreno.bramble.monitor.api.messages.Message;
import com.melreno.bramble.monitor.api.storage.SerializationException;
import com.melreno.bramble.monitor.api.storage.Serializer;

import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordListener;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public abstract class RecordChannel implements RecordListener {
    
    protected RecordStore store;

    protected String recordStoreName;

    protected boolean durable;

    protected Vector listeners;

    /**
     * Signalled on each added record and when an old processing thread is replaced.
     */
    protected Object monitor = new Object();

    /**
     * Copied into each transmitted message as its handle; change it with setSequence before
     * transmitting.
     */
    private int sequence = -101;

    /**
     * Serialises record writes, the delete loop of closeStore and the retries in destroy, and is
     * handed out through getLock.
     */
    private Object lock = new Object();

    private RecordProcessingThread processor = null;

    private boolean newRecordPending = false;

    public RecordChannel(String store, boolean durable) {
        this.recordStoreName = store;
        this.durable = durable;
        if (this.listeners == null) {
            this.listeners = new Vector();
        }
    }

    public final void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public final int getSequence() {
        return sequence;
    }

    public final void addListener(MonitorClient monitorClient) {
        if (this.listeners == null) {
            return;
        }
        synchronized (this.listeners) {
            // A listener already present, by equals, is not added a second time.
            if (!this.listeners.contains(monitorClient)) {
                this.listeners.addElement(monitorClient);
            }
        }
    }

    public final void removeAllListeners() {
        if (this.listeners == null) {
            return;
        }
        synchronized (this.listeners) {
            this.listeners.removeAllElements();
        }
    }

    public final void transmit(Message m) {
        try {
            // The handle is set before serialising, so the stored bytes carry it.
            m.setHandle(sequence);

            byte[] data;
            try {
                data = Serializer.toBytes(m);

                // Dispatch runs only after serialisation succeeds and before the record is stored,
                // so a later store failure still leaves the message dispatched.
                MessageFactory.dispatch(m);

            } catch (SerializationException e) {
                AppLog.logError("Channel::transmit:" + e.getClass().getName()
                        + ", message: " + e.getMessage());
                throw new SyncErrorException(10);
            }

            synchronized (this.lock) {
                try {
                    this.store.addRecord(data, 0, data.length);
                } catch (RecordStoreException re) {
                    AppLog.logError("Channel::transmit:" + re.getClass().getName()
                            + ", message: " + re.getMessage());

                    throw new SyncErrorException(10);
                }
            }
        } catch (Throwable thrown) {
            // Rethrown unchanged, so SyncErrorException and any unchecked exception from dispatch
            // reach the caller as they are.
            throw rethrow(thrown);
        }
    }

    /**
     * Deletes every record when deleteAllRecords is true. A failing record is logged and the loop
     * goes on. Closing happens outside lock; a failure there throws SyncErrorException(11).
     */
    public final void closeStore(boolean deleteAllRecords) {
        try {
            synchronized (this.lock) {
                try {
                    RecordEnumeration en = this.store.enumerateRecords(null, null, false);

                    // With deleteAllRecords false the loop body never runs, but the enumeration is
                    // still created and then destroyed.
                    while (deleteAllRecords && en.hasNextElement()) {
                        try {
                            int recordID = en.nextRecordId();
                            this.store.deleteRecord(recordID);
                        } catch (InvalidRecordIDException ireid) {
                            AppLog.logError("Channel::close:"
                                    + ireid.getClass().getName() + ", message: "
                                    + ireid.getMessage());
                        } catch (RecordStoreException ire) {
                            AppLog.logError("Channel::close:"
                                    + ire.getClass().getName() + ", message: "
                                    + ire.getMessage());
                        }
                    }
                    en.destroy();
                } catch (RecordStoreNotOpenException rsnoe) {
                    AppLog.logError("Channel::close:"
                            + rsnoe.getClass().getName() + ", message: "
                            + rsnoe.getMessage());
                }
            }

            try {
                this.store.closeRecordStore();
            } catch (RecordStoreException rse) {
                throw new SyncErrorException(11);
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public final void destroy() {
        try {
            boolean deleted = false;
            int deleteAttempts = 0;
            synchronized (this.lock) {
                // Allows up to five attempts, each failure followed by a 500 ms wait, so a store
                // that stays in use gets about 2.5 seconds before SyncErrorException(12).
                while (!deleted && deleteAttempts < 5) {
                    try {
                        RecordStore.deleteRecordStore(this.recordStoreName);
                        deleted = true;
                    } catch (RecordStoreException rse) {
                        deleteAttempts++;
                        Object waitLock = new Object();
                        try {
                            synchronized (waitLock) {
                                // Nothing notifies this fresh object, so the wait acts as a 500 ms
                                // sleep that still holds lock.
                                waitLock.wait(500);
                            }
                        } catch (InterruptedException ie) {
                            AppLog.logError("Channel::destroy:"
                                    + ie.getClass().getName() + ", message: "
                                    + ie.getMessage());
                        }
                    }
                }
            }
            if (!deleted) {
                throw new SyncErrorException(12);
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    protected final void startRecordProcessing() {
        if (this.processor != null) {
            // The old thread's flag is set and monitor is notified to wake it. The old thread then
            // gets 500 ms and a garbage collection request before the new one starts, and it is
            // not joined.
            this.processor.running = true;
            synchronized (this.monitor) {
                this.monitor.notify();
            }
            this.processor = null;
            Object waitLock = new Object();
            try {
                synchronized (waitLock) {
                    waitLock.wait(500);
                }
            } catch (InterruptedException ie) {
                AppLog.logError("Channel::startRecordProcessing:"
                        + ie.getClass().getName() + ", message: " + ie.getMessage());
            }
            System.gc();
        }
        this.processor = new RecordProcessingThread(this);
        this.processor.setPriority(10);
        this.processor.start();
    }

    public void recordChanged(RecordStore recordStore, int recordID) {
    }

    public void recordDeleted(RecordStore recordStore, int recordID) {
    }

    public void recordAdded(RecordStore recordStore, int recordID) {
        synchronized (this.monitor) {
            // The flag is set in the same block as notify, and the woken thread must reacquire
            // monitor first, so it always sees the flag as true.
            this.monitor.notify();
            this.newRecordPending = true;
        }
    }

    static boolean clearPending(RecordChannel r) {
        // The value of the assignment is returned, so this always returns false.
        return r.newRecordPending = false;
    }

    static Object getLock(RecordChannel r) {
        return r.lock;
    }

    static boolean isPending(RecordChannel r) {
        return r.newRecordPending;
    }

    /** Throws the given exception without declaring it. */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast is erased, so any Throwable leaves unchanged; callers write throw
        // rethrow(...) only to satisfy the compiler's flow checks.
        throw (T) thrown;
    }

}
