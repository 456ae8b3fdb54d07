/*
 * Exercises the B-tree record store over the headless RMS. Records added, replaced, deleted,
 * rolled back and reopened must come back byte for byte and listed in ByteString key order. A
 * batch too large for the record stores must make release throw DataStoreException. An upgrade
 * that meets an unreadable record must leave the old store readable. Encrypted records must not
 * show their plain text. Because the flag set through CipherUtil.setEnabled is static, it is
 * turned off both before and after every test.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The B-tree record store (BTreeObjectStore over RecordStoreBTree) and the encrypted record path. */
public class BTreeStoreTest {

    @Before
    public void setUp() {
        HeadlessRms.install();
        CipherUtil.setEnabled(false);
    }

    @After
    public void tearDown() {
        CipherUtil.setEnabled(false);
    }

    /** Keys spread over the key space with shared prefixes, values of 1..150 bytes. */
    private static Map<String, byte[]> records(int count, long seed) {
        // A fixed seed makes a call give the same records every time, and different seeds give
        // different keys.
        Random random = new Random(seed);
        Map<String, byte[]> records = new LinkedHashMap<>();
        for (int i = 0; i < count; i++) {
            // For i = 10 the key is "folder3/msg-", a hex number, then "-10"; the trailing index
            // keeps keys distinct even if nextInt repeats, so the map holds exactly count entries.
            String key = "folder" + (i % 7) + "/msg-" + Integer.toHexString(random.nextInt()) + "-" + i;
            // Lengths run from 1 to 150, so no value is empty.
            byte[] value = new byte[1 + random.nextInt(150)];
            random.nextBytes(value);
            records.put(key, value);
        }
        return records;
    }

    private static BTreeObjectStore open(String name) throws Exception {
        BTreeObjectStore store = new BTreeObjectStore(name);
        store.open();
        return store;
    }

    /**
     * Checks each value by key, then that getRecordNames lists exactly the expected keys in order,
     * then the record count.
     */
    private static void assertHolds(BTreeObjectStore store, Map<String, byte[]> expected) throws Exception {
        for (Map.Entry<String, byte[]> e : expected.entrySet()) {
            assertArrayEquals(e.getKey(), e.getValue(), store.loadRecord(e.getKey()));
        }
        List<String> keys = new ArrayList<>(expected.keySet());
        // The expected order is the one ByteString.compareTo gives, not String order.
        Collections.sort(keys, (a, b) -> new ByteString(a).compareTo(new ByteString(b)));
        assertEquals(keys, new ArrayList<Object>(store.getRecordNames()));
        assertEquals(expected.size(), store.getNumRecords());
    }

    @Test
    public void storeWrittenClosedAndReopenedGivesBackWhatWasPut() throws Exception {
        Map<String, byte[]> records = records(1500, 1);
        BTreeObjectStore store = open("mail");
        for (Map.Entry<String, byte[]> e : records.entrySet()) {
            store.add(e.getValue(), e.getKey());
        }
        // Replacing values with ones of another size keeps one record per key.
        int n = 0;
        // n is incremented before the test, so entries 0, 5, 10 get values of 1, 6, 11 bytes; n is
        // then always one more than a multiple of 5, never a multiple of 90, so no value becomes
        // empty.
        for (Map.Entry<String, byte[]> e : records.entrySet()) {
            if (n++ % 5 == 0) {
                e.setValue(new byte[n % 90]);
                store.saveRecord(e.getKey(), e.getValue());
            }
        }
        assertHolds(store, records);
        store.close();

        // 512-byte pages: the leaves split into many pages and the index into several levels.
        RecordStore leaves = RecordStore.openRecordStore("mail.DAT0", false);
        RecordStore index = RecordStore.openRecordStore("mail.IND0", false);
        assertTrue(leaves.getNumRecords() > 100);
        assertTrue(index.getNumRecords() > 5);
        leaves.closeRecordStore();
        index.closeRecordStore();

        store = open("mail");
        assertHolds(store, records);
        // A key never added loads as null rather than throwing.
        assertNull(store.loadRecord("no such key"));
        store.close();
    }

    @Test
    public void keysRecalculatedAfterTwoUnkeyedRecords() {
        // Two records without a stored key, then one whose stored key is a delta against an old
        // predecessor: all three are stored again against their new predecessors.
        PageList page = new PageList(null);
        // The first two entries have no stored data; the third holds its key's delta against
        // "ant", which is not the key before it.
        page.entries = new BufferTriple[] {
                new BufferTriple(new ByteString("apple"), null, 0),
                new BufferTriple(new ByteString("apply"), null, 0),
                new BufferTriple(new ByteString("apricot"), new ByteString("apricot").prefixDelta(new ByteString("ant")), 0)};
        page.entryCount = 3;
        // After prepare, entries 1 and 2 must each hold their key's delta against the preceding
        // key: "apply" against "apple", "apricot" against "apply".
        page.prepare();
        for (int i = 1; i < 3; i++) {
            assertArrayEquals(page.getKey(i).prefixDelta(page.getKey(i - 1)).data, page.getData(i).data);
        }
    }

    @Test
    public void deletesMergePagesAndLeaveTheRest() throws Exception {
        Map<String, byte[]> records = records(1200, 2);
        BTreeObjectStore store = open("deletes");
        for (Map.Entry<String, byte[]> e : records.entrySet()) {
            store.add(e.getValue(), e.getKey());
        }
        store.close();

        // The deletes start from a reopened store.
        store = open("deletes");
        List<String> gone = new ArrayList<>();
        int n = 0;
        // Iterating over a copy of the keys lets the loop call records.remove without a
        // ConcurrentModificationException.
        for (String key : new ArrayList<>(records.keySet())) {
            // This deletes three keys in four and keeps entries 0, 4, 8 and so on, which leaves
            // 300 of the 1200.
            if (n++ % 4 != 0) {
                store.delete(key);
                records.remove(key);
                gone.add(key);
            }
        }
        store.close();

        store = open("deletes");
        assertHolds(store, records);
        for (String key : gone) {
            assertFalse(store.hasRecord(key));
        }
        // Emptied completely, the tree takes new records again.
        for (String key : records.keySet()) {
            store.delete(key);
        }
        assertEquals(0, store.getNumRecords());
        // gone.get(0) is the second generated key, the first one deleted.
        assertNull(store.loadRecord(gone.get(0)));
        Map<String, byte[]> again = records(300, 3);
        for (Map.Entry<String, byte[]> e : again.entrySet()) {
            store.add(e.getValue(), e.getKey());
        }
        store.close();
        store = open("deletes");
        assertHolds(store, again);
        store.close();
    }

    @Test
    public void rollbackDropsAnUncommittedBatch() throws Exception {
        Map<String, byte[]> records = records(200, 4);
        BTreeObjectStore store = open("batch");
        for (Map.Entry<String, byte[]> e : records.entrySet()) {
            store.add(e.getValue(), e.getKey());
        }
        // The flush commits the first 200 records, so only the 200 from seed 5 form the batch that
        // rollback must drop, both in memory and after a reopen.
        store.flush();
        for (Map.Entry<String, byte[]> e : records(200, 5).entrySet()) {
            store.add(e.getValue(), e.getKey());
        }
        store.rollback();
        assertHolds(store, records);
        store.close();
        store = open("batch");
        assertHolds(store, records);
        store.close();
    }

    @Test
    public void batchThatCannotBeWrittenIsReported() throws Exception {
        // a phone whose record stores hold 8 KB each
        HeadlessRms.install(8192);
        Map<String, byte[]> records = records(10, 6);
        BTreeObjectStore store = open("full");
        for (Map.Entry<String, byte[]> e : records.entrySet()) {
            store.add(e.getValue(), e.getKey());
        }
        // Ten small records fit and are flushed; the 200 added after them cannot be written into 8
        // KB stores.
        store.flush();
        for (Map.Entry<String, byte[]> e : records(200, 7).entrySet()) {
            store.add(e.getValue(), e.getKey());
        }
        try {
            store.release();
            fail("the batch did not fit, yet release reported it written");
        } catch (Exception expected) {
            // Any exception is caught so that a wrong type fails with its own text in the message.
            assertTrue(String.valueOf(expected), expected instanceof DataStoreException);
        }
    }

    @Test
    public void keyStoreLeavesItsRecordStoresClosed() throws Exception {
        new GenericKeyStore2("ChangesSince").setKey("42");
        // A second instance reads back what the first wrote, and the loop below fails if either
        // left a record store open.
        assertEquals("42", new GenericKeyStore2("ChangesSince").getKey());
        // MIDP deletes only a record store that no one holds open.
        for (String name : RecordStore.listRecordStores()) {
            RecordStore.deleteRecordStore(name);
        }
    }

    @Test
    public void keyStoreUpgradeThatStopsIsReportedAndLeavesNoTree() throws Exception {
        // An old-format store with the keys "a" and "b".
        KeyValueStore old = new KeyValueStore("EventStore");
        old.put("a", new byte[] {1});
        old.put("b", new byte[] {2});
        old.close();
        // a record the upgrade cannot read
        RecordStore rs = RecordStore.openRecordStore("EventStore", false);
        rs.setRecord(2, new byte[] {1, 2, 3}, 0, 3);
        rs.closeRecordStore();

        try {
            BTreeUpgrade.openOrUpgrade("EventStore", true);
            fail("the upgrade stopped, yet a store was handed back");
        } catch (Exception expected) {
            // The failure must surface as DataStoreException, not a store handed back.
            assertTrue(String.valueOf(expected), expected instanceof DataStoreException);
        }
        // A later call does not take a part-made tree for the finished upgrade.
        assertFalse(BTreeObjectStore.storeExists("EventStore"));
        old = new KeyValueStore("EventStore");
        // The old store is still readable after the failed upgrade.
        assertArrayEquals(new byte[] {1}, (byte[]) old.get("a"));
        old.close();
    }

    @Test
    public void legacyContentStoreIsKeptWhenItsUpgradeStops() throws Exception {
        BTreeObjectStore legacy = open("acctC");
        // a record the upgrade cannot read, then a message
        legacy.add(new byte[] {1, 2, 3}, "1");
        // Passing false to encode leaves this record unencrypted, matching CipherUtil being off.
        legacy.add(RecordSerializer.encode(RecordSerializer.toBytes(new BaseMessage()), false), "2");
        legacy.close();

        // MessageStore opens its content store, which upgrades the legacy B-tree store
        new MessageContentStore("acctC", 0);

        legacy = open("acctC");
        // Both records remain, so the stopped upgrade neither deleted nor emptied the legacy
        // store.
        assertEquals(2, legacy.getNumRecords());
        legacy.close();
    }

    @Test
    public void encryptedRecordsReadBackAfterReopen() throws Exception {
        // Encryption stays on for the whole test, and tearDown turns it off.
        CipherUtil.setEnabled(true);
        Vector<Object> folders = new Vector<>();
        for (int i = 0; i < 40; i++) {
            Hashtable<Object, Object> folder = new Hashtable<>();
            folder.put("name", "Folder " + i);
            folder.put("id", Integer.valueOf(i));
            folders.addElement(folder);
        }
        BTreeObjectStore store = open("secret");
        for (int i = 0; i < folders.size(); i++) {
            store.add(RecordSerializer.encode(RecordSerializer.toBytes(folders.elementAt(i)), CipherUtil.isEnabled()), "f" + i);
        }
        store.close();

        store = open("secret");
        for (int i = 0; i < folders.size(); i++) {
            byte[] stored = store.loadRecord("f" + i);
            // Each record starts with byte 126. Read as ISO-8859-1, one character per byte, it
            // holds no "Folder", and decode then fromBytes gives back an equal Hashtable.
            assertEquals(126, stored[0]);
            assertFalse(new String(stored, "ISO-8859-1").contains("Folder"));
            assertEquals(folders.elementAt(i), RecordSerializer.fromBytes(RecordSerializer.decode(stored)));
        }
        store.close();

        // A durable key/value store always encrypts its objects.
        KeyValueStore kv = new KeyValueStore("settings", true);
        kv.put("folders", folders);
        kv.close();
        // A new instance opened on the same name reads back an equal Vector.
        kv = new KeyValueStore("settings", true);
        assertEquals(folders, kv.get("folders"));
        kv.close();
    }

    @Test
    public void folderSyncKeyMovedFromTheOldKeyValueStoreSurvivesARestart() throws Exception {
        KeyValueStore old = new KeyValueStore("FolderSyncStore");
        old.put("Folders", new Vector<Object>());
        old.put("SyncKey", "7");
        old.close();
        // The first init moves the folder list and the key out of the old store; closeStore then
        // lets a fresh instance stand for the next start.
        FolderSyncStore folders = new FolderSyncStore();
        folders.init();
        folders.closeStore();

        // The next start reads the key from the tree, the old store being gone.
        folders = new FolderSyncStore();
        folders.init();
        assertEquals("7", folders.getKey());
        folders.closeStore();
    }
}
