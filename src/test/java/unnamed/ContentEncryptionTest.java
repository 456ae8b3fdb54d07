/*
 * The test checks that a one-item policy is refused while encryption is off, with exactly code 10
 * in the MultiCodeException, and accepted once CipherUtil is enabled. Mail is then synced for
 * alice, and one message is read back through the folder collection. After the phone stops, every
 * record in every record store is searched byte by byte for that message's subject and the start
 * of its text. The stopped flag makes the finally block stop the phone only if the test failed
 * before the explicit stop.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Content encryption as a policy asks for it (RequireDeviceEncryption): the device is out of
 * compliance (code 10) until encryption is switched on as AppController.handlePolicyResult does;
 * mail synced afterwards is stored encrypted, nothing of it readable in the phone's record
 * stores, and the app still reads it back.
 */
public class ContentEncryptionTest {

    /**
     * Plain byte-by-byte search for part anywhere inside data, returning at the first match. For
     * example, data {1,2,3} and part {2,3} fail at i=0 and match at i=1. An empty part matches at
     * i=0.
     */
    private static boolean contains(byte[] data, byte[] part) {
        outer:
        for (int i = 0; i + part.length <= data.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) {
                    continue outer;
                }
            }
            return true;
        }
        return false;
    }

    @Test
    public void mailIsStoredEncryptedAndReadsBack() throws Exception {
        JobHarness phone = JobHarness.start();
        boolean stopped = false;
        try {
            ItemBatch policy = new ItemBatch();
            policy.items.addElement(new FlaggedItem(8, true));
            try {
                SecurityManager.getInstance().updatePolicy(policy);
                fail("an unencrypted device complies with an encryption policy");
            } catch (MultiCodeException e) {
                assertArrayEquals(new int[] {10}, e.codes);
            }
            CipherUtil.setEnabled(true);
            // The same policy is applied a second time, and this time it must not throw, since
            // nothing catches an exception here.
            SecurityManager.getInstance().updatePolicy(policy);

            phone.storeAccount("alice", "alice123", "alice@localhost");
            phone.boot();
            phone.syncEmail();
            phone.waitUntil("alice's inbox", () -> phone.message(2, "Quarterly figures") != null);
            phone.awaitFirstSync();
            SyncItem item = phone.message(2, "Quarterly figures");
            BaseMessage stored = phone.service.getFolderCollection().getOrQueueMessage(phone.folder(2),
                    item.getRecurrence(), false, null, null);
            String content = stored.getContent();
            // At least 20 characters are needed, because the first 20 become the search pattern
            // below.
            assertTrue(content, content.length() > 20);

            assertEquals("Quarterly figures", stored.getSubject());
            // every record of the phone, once the app has stopped and written all it keeps
            phone.stop();
            stopped = true;
            byte[] subject = "Quarterly figures".getBytes(StandardCharsets.UTF_8);
            // A prefix is searched rather than the whole content, so one record holding the start
            // of the text is enough to fail.
            byte[] text = content.substring(0, 20).getBytes(StandardCharsets.UTF_8);
            int records = 0;
            for (String name : RecordStore.listRecordStores()) {
                RecordStore rs = RecordStore.openRecordStore(name, false);
                try {
                    RecordEnumeration e = rs.enumerateRecords(null, null, false);
                    while (e.hasNextElement()) {
                        byte[] r = e.nextRecord();
                        records++;
                        // A record can come back as null, so it is counted but not searched.
                        if (r != null) {
                            assertFalse(name + " holds the subject in clear", contains(r, subject));
                            assertFalse(name + " holds the text in clear", contains(r, text));
                        }
                    }
                } finally {
                    rs.closeRecordStore();
                }
            }
            // Without this the scan would pass with no records at all.
            assertTrue(records > 0);
        } finally {
            if (!stopped) {
                phone.stop();
            }
        }
    }
}
