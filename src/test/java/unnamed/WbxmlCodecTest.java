/*
 * Checks WbxmlWriter's exact bytes, that WbxmlReader reads them back and rejects other headers,
 * the trace text that names tags by code page, and how Email writes a read change back. Tag ids
 * here carry the code page in the high byte and the token in the low byte, so 0x0716 is page 7,
 * token 0x16. The reader is pulled one event at a time through advance, and assertStart checks
 * each start tag.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

/** The WBXML writer and reader, and the tag names of the trace text (MS-ASWBXML code pages). */
public class WbxmlCodecTest {

    private static final int FOLDER_SYNC = 0x0716, SYNC_KEY = 0x0712;
    private static final int SYNC = 0x05, COLLECTION = 0x0F, COLLECTION_ID = 0x12, GET_CHANGES = 0x13;
    private static final int BODY_PREFERENCE = 0x1105, TYPE = 0x1106;
    private static final int APPLICATION_DATA = 0x1D, READ = 0x0215;

    @Test
    public void writerEmitsHeaderPageSwitchInlineStringsAndEnds() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        WbxmlWriter w = new WbxmlWriter(out);
        w.startElement(FOLDER_SYNC);
        w.writeString(SYNC_KEY, "0");
        w.endElement();
        // Header: WBXML 1.3, unknown public id, charset 0x6A (UTF-8), empty string table. 0x56 is
        // token 0x16 with the 0x40 has-content bit, 3 opens an inline string ended by 0, and each
        // 1 closes one element.
        assertArrayEquals(new byte[] {3, 1, 0x6A, 0, /* switch to page 7 */ 0, 7, 0x56, 0x52, 3, '0', 0, 1, 1},
                out.toByteArray());
    }

    @Test
    public void readerReadsBackWhatTheWriterWrote() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        WbxmlWriter w = new WbxmlWriter(out);
        w.startElement(SYNC);
        w.startElement(COLLECTION);
        w.writeString(COLLECTION_ID, "Inbox é");
        w.writeToken(GET_CHANGES);
        w.startElement(BODY_PREFERENCE);
        w.writeNumber(TYPE, 2);
        w.endElement();
        w.endElement();
        w.endElement();

        WbxmlReader r = new WbxmlReader(new ByteArrayInputStream(out.toByteArray()));
        assertStart(r, SYNC);
        assertStart(r, COLLECTION);
        int depth = r.getDepth();
        assertStart(r, COLLECTION_ID);
        // In this reader 4 is a text node and 3 an end tag, just as assertStart takes 1 for a
        // start tag.
        assertTrue(r.advance());
        assertEquals(4, r.getNodeType());
        assertEquals("Inbox é", r.getValue());
        assertTrue(r.advance());
        assertEquals(3, r.getNodeType());
        assertStart(r, GET_CHANGES);
        // writeToken gives a tag without content: the reader reports it as empty and gives no end
        // event for it, so BodyPreference starts next.
        assertTrue(r.isEmpty());
        assertStart(r, BODY_PREFERENCE);
        assertStart(r, TYPE);
        assertTrue(r.advance());
        assertEquals("2", r.getValue());
        assertTrue(depth < r.getDepth());
        int ends = 0;
        while (r.advance()) {
            assertEquals(3, r.getNodeType());
            ends++;
        }
        // The four ends close Type, BodyPreference, Collection and Sync.
        assertEquals(4, ends);
    }

    @Test
    public void readerRejectsOtherVersionsAndStringTables() throws Exception {
        // Each header differs from the writer's in one byte (version 2, charset 4, string table
        // length 2), and the constructor must reject each with IllegalStateException.
        for (byte[] header : new byte[][] {{2, 1, 0x6A, 0}, {3, 1, 4, 0}, {3, 1, 0x6A, 2}}) {
            try {
                new WbxmlReader(new ByteArrayInputStream(header));
                fail("accepted header " + header[0] + " " + header[2] + " " + header[3]);
            } catch (IllegalStateException expected) {
            }
        }
    }

    @Test
    public void traceTextNamesTagsByCodePage() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The second argument turns on tracing, which getTrace then gives as Page:Tag text.
        WbxmlWriter w = new WbxmlWriter(out, true);
        w.startElement(FOLDER_SYNC);
        w.writeString(SYNC_KEY, "0");
        w.endElement();
        assertEquals("<FolderHierarchy:FolderSync><FolderHierarchy:SyncKey>0</FolderHierarchy:SyncKey>"
                + "</FolderHierarchy:FolderSync>", w.getTrace(true));

        assertEquals("AirSync:Sync", Tags.getTagName(0x05));
        assertEquals("Ping:HeartbeatInterval", Tags.getTagName(0x0D08));
        assertEquals("Provision:RequireDeviceEncryption", Tags.getTagName(0x0E1D));
        assertEquals("Settings:SmtpAddress", Tags.getTagName(0x121F));
        assertEquals("ItemOperations:Fetch", Tags.getTagName(0x1406));
        // pages and tokens the client does not use are shown by number
        assertEquals("0x9:0x5", Tags.getTagName(0x0905));
        assertEquals("0x11:0x9", Tags.getTagName(0x1109));
        assertFalse(Tags.getTagName(0x3F).startsWith("AirSync:"));
    }

    @Test
    public void changeOfAMailReadWithoutFlagWritesFlagStatusZero() throws Exception {
        ByteArrayOutputStream in = new ByteArrayOutputStream();
        WbxmlWriter w = new WbxmlWriter(in);
        w.startElement(APPLICATION_DATA);
        w.writeString(READ, "1");
        w.endElement();
        WbxmlReader r = new WbxmlReader(new ByteArrayInputStream(in.toByteArray()));
        assertStart(r, APPLICATION_DATA);
        Email mail = new Email();
        mail.readTokens(r);

        ProtocolInfo protocol = new ProtocolInfo();
        protocol.protocolVersion = 2;
        WbxmlWriter change = new WbxmlWriter(new ByteArrayOutputStream(), true);
        // With protocolVersion 2 the written change gains Flag with FlagStatus 0, though only Read
        // was parsed.
        mail.readEntries(change, protocol);
        assertEquals("<AirSync:ApplicationData><Email:Read>1</Email:Read><Email:Flag><Email:FlagStatus>0</Email:FlagStatus>"
                + "</Email:Flag></AirSync:ApplicationData>", change.getTrace(true));
    }

    /**
     * Fails unless the next event is a start tag with this tag id; a stream that has ended fails
     * too.
     */
    private static void assertStart(WbxmlReader r, int tag) {
        assertTrue(r.advance());
        assertEquals(1, r.getNodeType());
        assertEquals(tag, r.getTagId());
    }
}
