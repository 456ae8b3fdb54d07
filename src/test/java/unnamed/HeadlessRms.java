package unnamed;

import java.lang.reflect.Proxy;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

import stubs.host.PhoneClassLoader;

/**
 * Test helper: javax.microedition.rms.RecordStore asks MIDletBridge's MicroEmulator for its record
 * store manager. This installs a stand-in emulator that answers with a fresh in-memory manager, so
 * RMS works headless without starting a MIDlet. Stores live as long as the manager, so a store
 * closed and opened again within a test reads back what was written. Record stores count their
 * opens as on a phone (PhoneClassLoader's mend, put into this JVM before the first store loads).
 */
final class HeadlessRms {

    private HeadlessRms() {
    }

    static MemoryRecordStoreManager install() {
        mendRecordStores();
        return install(new Rms(0));
    }

    /** A phone whose record stores hold at most that many bytes each (RecordStore.getSizeAvailable). */
    static MemoryRecordStoreManager install(int bytesPerStore) {
        mendRecordStores();
        return install(new Rms(bytesPerStore));
    }

    /**
     * MicroEmulator's in-memory manager with its table of stores used by one thread at a time, as a
     * phone's RMS may be used from any thread (listRecordStores threw ArrayIndexOutOfBoundsException
     * while another thread opened a store).
     */
    private static final class Rms extends MemoryRecordStoreManager {
        private final int bytesPerStore;

        Rms(int bytesPerStore) {
            this.bytesPerStore = bytesPerStore;
        }

        public synchronized RecordStore openRecordStore(String name, boolean create) throws RecordStoreNotFoundException {
            return super.openRecordStore(name, create);
        }

        public synchronized void deleteRecordStore(String name) throws RecordStoreException {
            super.deleteRecordStore(name);
        }

        public synchronized String[] listRecordStores() {
            return super.listRecordStores();
        }

        public int getSizeAvailable(RecordStoreImpl store) {
            if (bytesPerStore == 0) {
                return super.getSizeAvailable(store);
            }
            try {
                return Math.max(0, bytesPerStore - store.getSize());
            } catch (RecordStoreException e) {
                return 0;
            }
        }
    }

    private static void mendRecordStores() {
        try {
            PhoneClassLoader.mendSystemLoader();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static MemoryRecordStoreManager install(MemoryRecordStoreManager rms) {
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(
                HeadlessRms.class.getClassLoader(), new Class<?>[] {MicroEmulator.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("getRecordStoreManager")) {
                        return rms;
                    }
                    Class<?> type = method.getReturnType();
                    return type == int.class ? Integer.valueOf(0) : type == boolean.class ? Boolean.FALSE : null;
                }));
        return rms;
    }
}
