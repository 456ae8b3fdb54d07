package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.Vector;

import org.junit.Test;

/** Outgoing mail: the MIME text MailMessageBuilder sends, and quoted-printable bodies read back. */
public class MailMessageTest {

    private static String decodeQuotedPrintable(String encoded) throws Exception {
        InputStream in = new QuotedPrintableInputStream(new ByteArrayInputStream(encoded.getBytes("US-ASCII")));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1; b = in.read()) {
            out.write(b);
        }
        return new String(out.toByteArray(), "UTF-8");
    }

    /** The body of the MIME part whose headers contain the marker, up to the next boundary. */
    private static String partBody(String mime, String marker) {
        int headers = mime.indexOf(marker);
        int start = mime.indexOf("\r\n\r\n", headers) + 4;
        int end = mime.indexOf("\r\n--_", start);
        return mime.substring(start, end < 0 ? mime.length() : end);
    }

    @Test
    public void quotedPrintableDecodesEscapesAndSoftBreaksAndKeepsStrayEquals() throws Exception {
        assertEquals("a=b\r\nc", decodeQuotedPrintable("a=3Db=0D=0Ac"));
        assertEquals("joined line", decodeQuotedPrintable("joined =\r\nline"));
        assertEquals("lf soft break", decodeQuotedPrintable("lf soft =\nbreak"));
        assertEquals("\u00e9t\u00e9", decodeQuotedPrintable("=c3=a9t=C3=A9"));
        assertEquals("=ZZ and =4", decodeQuotedPrintable("=ZZ and =4"));
    }

    @Test
    public void encodedWordEscapesUnderscoreAndKeepsAnEmojiWhole() throws Exception {
        // In a Q encoded word a bare '_' reads back as a space; U+1F600 is one four-byte sequence.
        assertEquals("=?UTF-8?Q?a=5Fb=20=F0=9F=98=80?=", QuotedPrintable.encodeWord("a_b \ud83d\ude00", 0));
        assertEquals("\ud83d\ude00", decodeQuotedPrintable(QuotedPrintable.encodeBody("\ud83d\ude00")));
    }

    @Test
    public void plainMessageBodyRoundTripsThroughQuotedPrintable() throws Exception {
        OutgoingMessage msg = new OutgoingMessage();
        msg.setSubject("Price list");
        msg.addRecipient(0, new Address("ann@example.com", "Ann Example"));
        String body = "Total = 10 \u20ac\nCaf\u00e9 at " + repeat('x', 90) + "\nBye";
        msg.setContent(body);

        String mime = MailMessageBuilder.buildMessage(msg, "me@example.com");

        assertTrue(mime.indexOf("From: me@example.com\r\n") >= 0);
        assertTrue(mime.indexOf("To: ") >= 0 && mime.indexOf("<ann@example.com>") >= 0);
        assertTrue(mime.indexOf("Content-Transfer-Encoding: quoted-printable\r\n") >= 0);
        String encoded = partBody(mime, "Content-Transfer-Encoding: quoted-printable");
        String[] lines = encoded.split("\r\n");
        for (int i = 0; i < lines.length; i++) {
            assertTrue("line too long: " + lines[i], lines[i].length() <= 76);
        }
        // Line breaks are sent as CRLF.
        assertEquals(body.replace("\n", "\r\n"), decodeQuotedPrintable(encoded));
    }

    @Test
    public void meetingAcceptanceCarriesAnICalendarReply() throws Exception {
        BaseMessage request = new BaseMessage();
        request.setSubject("Planning");
        request.setFrom(new Address("boss@example.com", "The Boss"));
        request.setDate(new Date(0));
        request.setMessageClass("IPM.Schedule.Meeting.Request");
        MeetingRequestData data = request.getMeetingRequest();
        data.setStartTime("2024-03-05T10:00:00.000Z");
        data.setEndTime("2024-03-05T11:30:00.000Z");
        data.setLocation("Room 4; east wing");
        data.setSequence(2);
        data.setGlobalId(Base64.encode(globalObjectId("abc-123@example.com")));

        // as ComposeView.forwardMessage passes them: the user's address and user name
        OutgoingMessage reply = OutgoingMessage.forward(request, (short) 1, "me@example.com", "me",
                "See you", null);
        assertEquals("Accepted: Planning", reply.getSubject());
        assertEquals(8, reply.getType());

        String mime = MailMessageBuilder.buildMessage(reply, "me@example.com");
        assertTrue(mime.indexOf("Content-Type: multipart/mixed;") >= 0);
        assertTrue(mime.indexOf("name=\"response.ics\";method=REPLY") >= 0);
        assertEquals("I will attend.\r\n\r\nSee you",
                decodeQuotedPrintable(partBody(mime, "Content-Type: text/plain")));

        String ical = decodeQuotedPrintable(partBody(mime, "Content-Type: text/calendar"));
        assertTrue(ical.startsWith("BEGIN:VCALENDAR\r\n"));
        assertTrue(ical.indexOf("\r\nMETHOD:REPLY\r\n") >= 0);
        assertTrue(ical.indexOf("\r\nUID:abc-123@example.com\r\n") >= 0);
        assertTrue(ical.indexOf("\r\nDTSTART:20240305T100000Z\r\n") >= 0);
        assertTrue(ical.indexOf("\r\nDTEND:20240305T113000Z\r\n") >= 0);
        assertTrue(ical.indexOf("\r\nSEQUENCE:2\r\n") >= 0);
        assertTrue(ical.indexOf("\r\nLOCATION:Room 4\\; east wing\r\n") >= 0);
        assertTrue(ical.indexOf("\r\nORGANIZER:MAILTO:boss@example.com\r\n") >= 0);
        assertTrue(ical.indexOf("\r\nATTENDEE;PARTSTAT=ACCEPTED;CN=\"me\":MAILTO:me@example.com\r\n") >= 0);
        assertTrue(ical.endsWith("END:VEVENT\r\nEND:VCALENDAR\r\n"));

        // A UID given later by the server replaces the one taken from the request.
        reply.setAttachmentUid("040000008200E000");
        ical = decodeQuotedPrintable(partBody(MailMessageBuilder.buildMessage(reply, "me@example.com"),
                "Content-Type: text/calendar"));
        assertTrue(ical.indexOf("\r\nUID:040000008200E000\r\n") >= 0);
    }

    /** An Exchange GlobalObjId that wraps an iCalendar UID (the "vCal-Uid" form). */
    private static byte[] globalObjectId(String uid) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[36]);
        byte[] data = ("vCal-Uid\u0001\u0000\u0000\u0000" + uid + "\u0000").getBytes("US-ASCII");
        out.write(new byte[] {(byte) data.length, 0, 0, 0});
        out.write(data);
        return out.toByteArray();
    }

    @Test
    public void meetingRequestKeepsItsFilesWhenItGetsTheMeetingsServerId() throws Exception {
        MeetingInvite meeting = new MeetingInvite();
        meeting.setUid("local-1");
        meeting.setSubject("Budget planning");
        meeting.setAllDay(false);
        meeting.setStartDate(new Date(0));
        meeting.setEndDate(new Date(3600000L));
        // as ComposeView.queueSend builds it, with a file attached
        OutgoingMessage request = OutgoingMessage.fromCalendarEvent(meeting, "me@example.com", "me", null, null);
        FileAttachment file = new FileAttachment();
        file.setPath("file:///root/agenda.txt");
        file.setName("agenda.txt");
        file.setSize(0);
        Vector files = new Vector();
        files.addElement(file);
        request.setAttachments(files);

        // TransportQueue: the held request takes the id the calendar sync gave its meeting
        request.setServerId("server-uid-1");

        assertEquals(2, request.getAttachments().size());
        assertTrue(request.getAttachments().contains(file));
    }

    private static String repeat(char c, int n) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < n; i++) {
            sb.append(c);
        }
        return sb.toString();
    }
}
