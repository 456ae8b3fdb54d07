/*
 * Boots one phone for the class with calendar sync on and the controller added as a settings
 * listener, then runs two meeting jobs against the server fixture. Each test does what the app's
 * screens would, through OutgoingMessage, the folder collection and AppController, then polls the
 * server's mail and calendar items until the result appears; for the accepted meeting it also
 * polls the device's JSR-75 calendar.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.Enumeration;
import java.util.Map;

import javax.microedition.pim.Event;
import javax.microedition.pim.EventList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Meeting jobs on alice's phone with calendar sync on: answering bob's meeting request (Accept)
 * and sending a meeting request of her own to bob, as the viewer and the meeting form run them.
 */
public class MeetingJobsTest {

    /** JSR-75 Event.SUMMARY */
    private static final int SUMMARY = 107;

    private static JobHarness phone;

    @BeforeClass
    public static void startPhone() throws Exception {
        phone = JobHarness.start();
        ConfigStore cs = phone.storeAccount("alice", "alice123", "alice@localhost");
        cs.config.findCollectionByType(2).setActive(true); // Sync settings: Calendar
        // Saved before boot, so the calendar collection is active from the first sync.
        cs.saveConfig();
        phone.boot();
        phone.joinController();
        // AppController.initialise: the controller hears the end of each sync (onIdle)
        phone.service.getSettings().addListener(AppController.getInstance());
        phone.syncEmail();
        phone.waitUntil("alice's inbox", () -> phone.message(2, "Project review") != null);
        phone.awaitFirstSync();
    }

    @AfterClass
    public static void stopPhone() throws Exception {
        if (phone != null) {
            phone.stop();
        }
    }

    /**
     * The server's copy of a message in the user's Inbox, by subject.
     */
    private static Map<String, String> mail(String user, String subject) {
        return phone.serverMail(user, "Inbox", subject);
    }

    /**
     * Scans every calendar item the server holds for the user and returns the one with that UID,
     * or null.
     */
    private static Map<String, String> event(String user, String uid) {
        for (Map<String, String> e : phone.eas.pimItems(user, "Calendar")) {
            if (uid.equals(e.get("UID"))) {
                return e;
            }
        }
        return null;
    }

    @Test
    public void acceptAMeetingRequest() throws Exception {
        BaseMessage request = phone.service.getFolderCollection().getOrQueueMessage(phone.folder(2),
                phone.message(2, "Project review").getRecurrence(), true, null, null);
        assertEquals(6, request.getType());
        // MessageViewer Accept -> ComposeView.forwardMessage(message, 1), then Send
        AccountSettings account = phone.appData.config;
        OutgoingMessage accept = OutgoingMessage.forward(request, (short) 1, account.emailAddress, account.getUser(),
                account.signature, null);
        accept.setOrigin(3);
        // The Send path: the answer is saved as a draft, marked not queued, handed to the
        // meeting-response queue, then the contacts handler is marked dirty.
        AppController.getDraftsScreen().saveDraft(accept);
        accept.setQueued(false);
        phone.service.getFolderCollection().queueMeetingResponse(accept, null, new SettingsStore());
        phone.service.getContactsHandler().setDirty(true);

        // Two results of one answer: the event on alice's server calendar, found by the request's
        // UID, and bob's reply mail.
        phone.waitUntil("the meeting in alice's calendar on the server, and the answer at bob's",
                () -> event("alice", "review-2024-05-20@localhost") != null && mail("bob", "Accepted: Project review") != null);
        assertEquals("2", event("alice", "review-2024-05-20@localhost").get("BusyStatus"));
        Map<String, String> answer = mail("bob", "Accepted: Project review");
        assertTrue(answer.get("Text"), answer.get("Text").startsWith("I will attend."));
        // Keyed by the attachment name, the response.ics part MailMessageBuilder attaches to the
        // reply.
        String reply = answer.get("Attachment:response.ics");
        assertTrue(String.valueOf(answer), reply != null && reply.contains("METHOD:REPLY"));
        assertTrue(reply, reply.contains("UID:review-2024-05-20@localhost"));
        assertTrue(reply, reply.contains("ORGANIZER:MAILTO:bob@localhost"));
        assertTrue(reply, reply.contains("ATTENDEE;PARTSTAT=ACCEPTED;CN=\"alice\":MAILTO:alice@localhost"));

        // Sync Now (InboxList): the accepted meeting comes into the phone's calendar
        AppController.syncAndReset(true, true);
        // The device calendar is reopened on each poll; getString(SUMMARY, 0) is only called on
        // events that have a summary value, and a PIMException is rethrown as an AssertionError so
        // the wait fails with its cause.
        phone.waitUntil("the meeting in the phone's calendar", () -> {
            try {
                EventList calendar = (EventList) PIM.getInstance().openPIMList(PIM.EVENT_LIST, PIM.READ_WRITE);
                for (Enumeration e = calendar.items(); e.hasMoreElements();) {
                    Event event = (Event) e.nextElement();
                    if (event.countValues(SUMMARY) > 0 && "Project review".equals(event.getString(SUMMARY, 0))) {
                        return true;
                    }
                }
                return false;
            } catch (PIMException e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void sendAMeetingRequest() throws Exception {
        // MeetingRequestForm Send: the meeting from the form, then AppController.exportMeeting
        MeetingInvite meeting = new MeetingInvite();
        // bob goes in through addAttachment with his Address; the check on the server event
        // expects his email as the attendee.
        meeting.addAttachment(new Address("bob@localhost", "Bob Baker"));
        meeting.setSubject("Budget planning");
        meeting.setLocation("Room B2");
        meeting.setAllDay(false);
        // Date.UTC counts years from 1900 and months from 0: 124 + 1900 = 2024 and 5 is June.
        long start = Date.UTC(124, 5, 3, 10, 0, 0); // 3 June 2024 10:00 UTC
        meeting.setStartDate(new Date(start));
        // 3600000 ms makes a one-hour meeting.
        meeting.setEndDate(new Date(start + 3600000L));
        meeting.setPriority(2);
        meeting.setReminderMinutes(new Integer(15));
        meeting.setCompleted(false);
        meeting.setNotes("Next year's budget.");
        AppController.exportMeeting(meeting);

        phone.waitUntil("the invitation at bob's", () -> mail("bob", "Budget planning") != null);
        // an invitation (text/calendar REQUEST) to the meeting the calendar sync put in alice's calendar
        String uid = mail("bob", "Budget planning").get("MeetingUid");
        Map<String, String> onServer = event("alice", uid);
        assertTrue(uid + " in " + phone.eas.pimItems("alice", "Calendar"), onServer != null);
        assertEquals("Budget planning", onServer.get("Subject"));
        assertEquals("bob@localhost", onServer.get("Attendees/Attendee/Email"));
        phone.awaitSent();
    }
}
