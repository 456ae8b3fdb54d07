package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.Date;

import javax.microedition.pim.Contact;
import javax.microedition.pim.Event;
import javax.microedition.pim.EventList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMItem;
import javax.microedition.pim.PIMList;
import javax.microedition.pim.RepeatRule;

import com.melreno.bramble.monitor.api.changesSince.ChangesUnavailableException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/**
 * Rules the contacts and calendar jobs rest on: recurrences keep their meaning on the way to the
 * phone and back; past events deleted on the phone and meetings edited there stay as they are on
 * the server; an invalid sync key for contacts is reported and the reset brings the contacts back
 * once.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PimSyncRulesTest {

    private static final int LOCATION = 103, SUMMARY = 107, NAME = 106;
    private static final String EVENTS = ""
            + "Subject: Holiday\nStartTime: 20240527T000000Z\nEndTime: 20240528T000000Z\nAllDayEvent: 1\n"
            + "Recurrence: Type=6; Interval=1; DayOfWeek=2; WeekOfMonth=5; MonthOfYear=5\n\n"
            + "Subject: Course\nStartTime: 20240506T140000Z\nEndTime: 20240506T150000Z\n"
            + "Recurrence: Type=1; Interval=1; DayOfWeek=2; Occurrences=8\n"
            + "Exception: Deleted=1; ExceptionStartTime=20240513T140000Z\n\n"
            + "Subject: Old review\nStartTime: 20240510T090000Z\nEndTime: 20240510T100000Z\n\n"
            + "Subject: Design review\nStartTime: 20240516T100000Z\nEndTime: 20240516T110000Z\nLocation: Room B2\n"
            + "OrganizerEmail: bob@localhost\nOrganizerName: Bob Baker\nAttendee: alice@localhost; Alice Archer\n"
            + "Attendee: paula.dent@example.com; Paula Dent\n";

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static JobHarness phone;

    @BeforeClass
    public static void startPhone() throws Exception {
        Path data = JobHarness.copyOfData(tmp.newFolder("data")).toPath();
        Files.write(data.resolve("alice/calendar.txt"), EVENTS.getBytes(StandardCharsets.UTF_8));
        phone = JobHarness.start(data.toFile());
        phone.storeAccount("alice", "alice123", "alice@localhost");
        phone.boot();
        phone.enableCollection(1);
        // Calendar settings: "Synchronize meeting attendees" on
        phone.appData.config.syncEventAttendees = true;
        phone.enableCollection(2);
        phone.waitUntil("the contacts and events on the phone", () -> event("Course") != null && event("Holiday") != null
                && event("Old review") != null && event("Design review") != null && contacts().size() == 2);
    }

    @AfterClass
    public static void stopPhone() throws Exception {
        if (phone != null) {
            phone.stop();
        }
    }

    private static PIMList list(int type) throws Exception {
        return PIM.getInstance().openPIMList(type, PIM.READ_WRITE);
    }

    private static Event event(String summary) {
        try {
            for (Enumeration e = list(PIM.EVENT_LIST).items(); e.hasMoreElements();) {
                Event ev = (Event) e.nextElement();
                if (summary.equals(ev.getString(SUMMARY, 0))) {
                    return ev;
                }
            }
            return null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** UID to family name of the phone's contacts. */
    private static Map<String, String> contacts() {
        try {
            Map<String, String> all = new java.util.HashMap<>();
            for (Enumeration e = list(PIM.CONTACT_LIST).items(); e.hasMoreElements();) {
                Contact c = (Contact) e.nextElement();
                all.put(c.getString(Contact.UID, 0), c.getStringArray(NAME, 0)[0]);
            }
            return all;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static Map<String, String> serverEvent(String subject) {
        for (Map<String, String> e : phone.eas.pimItems("alice", "Calendar")) {
            if (subject.equals(e.get("Subject"))) {
                return e;
            }
        }
        return null;
    }

    private static void relocate(Event ev, String where) throws Exception {
        if (ev.countValues(LOCATION) > 0) {
            ev.setString(LOCATION, 0, PIMItem.ATTR_NONE, where);
        } else {
            ev.addString(LOCATION, PIMItem.ATTR_NONE, where);
        }
        ev.commit();
    }

    @Test
    public void a_recurrencesKeepTheirMeaningBothWays() throws Exception {
        // Week 5 of an ActiveSync recurrence is the last week of the month: the last Monday of May.
        RepeatRule holiday = event("Holiday").getRepeat();
        assertEquals(RepeatRule.YEARLY, holiday.getInt(RepeatRule.FREQUENCY));
        assertEquals(RepeatRule.MAY, holiday.getInt(RepeatRule.MONTH_IN_YEAR));
        assertEquals(RepeatRule.MONDAY, holiday.getInt(RepeatRule.DAY_IN_WEEK));
        assertEquals(RepeatRule.LAST, holiday.getInt(RepeatRule.WEEK_IN_MONTH));
        // Eight Mondays, one of them cancelled: seven meetings on the phone.
        RepeatRule course = event("Course").getRepeat();
        assertEquals(7, course.getInt(RepeatRule.COUNT));
        Enumeration except = course.getExceptDates();
        assertEquals(java.time.Instant.parse("2024-05-13T14:00:00Z").toEpochMilli(), ((java.util.Date) except.nextElement()).getTime());
        assertFalse(except.hasMoreElements());

        relocate(event("Holiday"), "Home");
        relocate(event("Course"), "Room 4");
        phone.syncNow();
        phone.waitUntil("the edits on the server", () -> "Home".equals(serverEvent("Holiday").get("Location"))
                && "Room 4".equals(serverEvent("Course").get("Location")));
        Map<String, String> h = serverEvent("Holiday");
        assertEquals("6", h.get("Recurrence/Type"));
        assertEquals("5", h.get("Recurrence/WeekOfMonth"));
        assertEquals("2", h.get("Recurrence/DayOfWeek"));
        assertEquals("5", h.get("Recurrence/MonthOfYear"));
        Map<String, String> c = serverEvent("Course");
        assertEquals("8", c.get("Recurrence/Occurrences"));
        assertEquals("1", c.get("Exceptions/Exception/Deleted"));
        assertEquals("20240513T140000Z", c.get("Exceptions/Exception/ExceptionStartTime"));
    }

    @Test
    public void b_pastDeletionsAndMeetingEditsStayOnThePhone() throws Exception {
        // PIMListStore: deletions of events that started more than 30 days ago are not sent (the
        // phone drops old events by itself). PIMSyncHandler: an edit to a meeting with attendees
        // that the phone did not create through a meeting request is a conflict and is not sent.
        // An edit in the same check still goes up.
        ((EventList) list(PIM.EVENT_LIST)).removeEvent(event("Old review"));
        relocate(event("Design review"), "Room 9");
        relocate(event("Course"), "Room 5");
        phone.syncNow();
        phone.waitUntil("the edit on the server", () -> "Room 5".equals(serverEvent("Course").get("Location")));
        assertNotNull(serverEvent("Old review"));
        assertEquals("Room B2", serverEvent("Design review").get("Location"));
        assertEquals("Room 9", event("Design review").getString(LOCATION, 0));
    }

    @Test
    public void c_invalidSyncKeyIsReportedAndTheResetBringsTheContactsBackOnce() throws Exception {
        Set<String> before = new HashSet<>(contacts().keySet());
        phone.status.errors.clear();
        phone.eas.forgetSyncState("alice", "Contacts");
        phone.syncNow();
        phone.waitUntil("the invalid sync key", () -> !phone.status.errors.isEmpty());
        Exception e = phone.status.errors.get(0);
        assertTrue(String.valueOf(e), e instanceof InvalidSyncKeyException);
        assertEquals(ErrorCodes.CODE_INVALID_SYNC_KEY_CONTACTS.intValue(), ((SyncException) e).getErrorCode());

        // SyncScreen.onError with "Auto-reset on InvalidSyncKey" (Performance settings) resets
        // the collection: AppController.resetCollection turns it off and on again.
        phone.joinController();
        AppController.resetCollection(phone.appData.config.findCollectionByType(1));

        phone.waitUntil("the contacts synced again", () -> {
            Map<String, String> now = contacts();
            return now.size() == 2 && !now.keySet().removeAll(before);
        });
        assertEquals(new HashSet<>(java.util.Arrays.asList("Baker", "Dent")), new HashSet<>(contacts().values()));
        assertEquals(2, phone.eas.pimItems("alice", "Contacts").size());
    }

    @Test
    public void d_calendarChangeGoesUpWhenTheContactsCheckIsDelayedByTheUser() throws Exception {
        // Options > Sync schedule: Direct Push, saved; then the engine listens (Ping).
        int seen = phone.status.states.size();
        phone.appData.config.syncSchedule.setPeakSync(-1);
        phone.appData.config.syncSchedule.setOffPeakSync(-1);
        phone.appData.saveConfig();
        phone.waitUntil("listening for changes (Ping)", () -> phone.status.states.stream().skip(seen).anyMatch(s -> s == 2));

        // The user goes back to the main screen and uses the phone while the contacts are checked
        // (ReturnToMainAction, a key press); the platform has no changes-since answer.
        DeviceInfo.setIdleListener(new IdleListener() {
            public void start(DeviceInfo device) { }
            public void stop() { }
            public boolean isEnabled() { return false; }
            public boolean isActive() { return false; }
            public boolean isIdle() { return false; }
            public boolean isPending() { return false; }
            public boolean isBlocking() { return false; }
            public void poll() { }
            public void refresh() { }
            public void resetIdle() { }
            public void wakeUp() { }
            public void updateUnreadCount(int count) { }
            public boolean supportsChangesSince() { return true; }
            public Vector getContactChangesSince(Date since) throws ChangesUnavailableException {
                DeviceInfo.setIgnoreDeviceActive(false);
                DeviceInfo.markActivity();
                throw new ChangesUnavailableException();
            }
            public Vector getEventChangesSince(Date since) throws ChangesUnavailableException {
                throw new ChangesUnavailableException();
            }
        });
        try {
            // An event written on the phone, then a sync with the PIM check forced, as
            // AppController.syncAndReset(false, true) runs it.
            Event e = ((EventList) list(PIM.EVENT_LIST)).createEvent();
            e.addString(SUMMARY, PIMItem.ATTR_NONE, "Dentist");
            e.addDate(Event.START, PIMItem.ATTR_NONE, java.time.Instant.parse("2024-05-20T09:00:00Z").toEpochMilli());
            e.addDate(102, PIMItem.ATTR_NONE, java.time.Instant.parse("2024-05-20T10:00:00Z").toEpochMilli());
            e.commit();
            phone.service.resetSync();
            phone.syncEmail();
            phone.waitUntil("the new event on the server", () -> serverEvent("Dentist") != null);
        } finally {
            DeviceInfo.setIdleListener(null);
        }
    }
}
