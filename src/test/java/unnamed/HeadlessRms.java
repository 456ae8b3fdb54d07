package unnamed;

import java.lang.reflect.Proxy;

import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Test helper: javax.microedition.rms.RecordStore asks MIDletBridge's MicroEmulator for its record
 * store manager. This installs a stand-in emulator that answers with a fresh in-memory manager, so
 * RMS works headless without starting a MIDlet. Stores live as long as the manager, so a store
 * closed and opened again within a test reads back what was written.
 */
final class HeadlessRms {

    private HeadlessRms() {
    }

    static MemoryRecordStoreManager install() {
        MemoryRecordStoreManager rms = new MemoryRecordStoreManager();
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
