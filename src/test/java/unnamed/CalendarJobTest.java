package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.microedition.pim.Event;
import javax.microedition.pim.EventList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.RepeatRule;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 14, calendar sync and calendar settings: Calendar checked in Sync settings, alice's server
 * events (stubs/data/alice/calendar.txt) come into the phone's calendar with their times, time
 * zone and recurrence, events made or changed on the phone go up on the next Sync Now, and turning
 * on "Synchronize meeting attendees" in Calendar settings resyncs the calendar with attendees.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CalendarJobTest {

    /**
     * These values match the JSR-75 Event field constants END, LOCATION, NOTE, START and SUMMARY.
     */
    private static final int END = 102, LOCATION = 103, NOTE = 104, START = 106, SUMMARY = 107;
    /** BlackBerry extended event fields: attendees, all day. */
    private static final int ATTENDEES = 20000927, ALL_DAY = 20000928;
    private static final long HOUR = 3600000L, DAY = 24 * HOUR;

    /**
     * Started and booted once in startPhone and stopped in stopPhone, so calendar changes made by
     * one test are still there for the next.
     */
    private static JobHarness phone;

    @BeforeClass
    public static void startPhone() throws Exception {
        phone = JobHarness.start();
        phone.storeAccount("alice", "alice123", "alice@localhost");
        phone.boot();
    }

    @AfterClass
    public static void stopPhone() throws Exception {
        // phone stays null only when JobHarness.start threw, and then there is nothing to stop.
        if (phone != null) {
            phone.stop();
        }
    }

    private static EventList calendar() throws Exception {
        // The list is opened read-write because the tests create, edit and remove events through
        // it.
        return (EventList) PIM.getInstance().openPIMList(PIM.EVENT_LIST, PIM.READ_WRITE);
    }

    /** The phone event of that summary, or null. */
    private static Event event(String summary) {
        try {
            for (Enumeration e = calendar().items(); e.hasMoreElements();) {
                Event ev = (Event) e.nextElement();
                // countValues is checked first because getString on an event with no summary value
                // would throw. The first match is returned, and count checks for duplicates.
                if (ev.countValues(SUMMARY) > 0 && summary.equals(ev.getString(SUMMARY, 0))) {
                    return ev;
                }
            }
            return null;
        } catch (Exception e) {
            // Checked PIM errors are rethrown as an AssertionError, so event needs no throws
            // clause and a failure fails the test at once.
            throw new AssertionError(e);
        }
    }

    /** The server's event of that subject, or null. */
    private static Map<String, String> serverEvent(String subject) {
        // Each call fetches alice's whole Calendar folder from the server again, so a polling
        // condition always sees the latest state.
        List<Map<String, String>> all = phone.eas.pimItems("alice", "Calendar");
        for (Map<String, String> e : all) {
            if (subject.equals(e.get("Subject"))) {
                return e;
            }
        }
        return null;
    }

    private static long utc(String iso) {
        // Converts an ISO-8601 instant such as 2024-05-13T08:30:00Z to epoch milliseconds, the
        // unit that JSR-75 dates use.
        return java.time.Instant.parse(iso).toEpochMilli();
    }

    private static void awaitServerEvents() throws InterruptedException {
        // Sync runs asynchronously, so every test waits for all four events rather than assuming
        // an earlier test left them in place.
        phone.waitUntil("alice's events on the phone", () -> event("Team stand-up") != null && event("Lunch with Paula") != null
                && event("Weekly planning") != null && event("Memorial Day") != null);
    }

    @Test
    public void a_serverEventsComeToThePhone() throws Exception {
        // Collection type 2 is the calendar, the same type the attendees test turns off and on
        // through findCollectionByType(2).
        phone.enableCollection(2);
        awaitServerEvents();

        Event standup = event("Team stand-up");
        assertEquals(utc("2024-05-13T08:30:00Z"), standup.getDate(START, 0));
        assertEquals(utc("2024-05-13T08:45:00Z"), standup.getDate(END, 0));
        assertEquals("Room B2", standup.getString(LOCATION, 0));
        assertEquals("Daily stand-up.", standup.getString(NOTE, 0));
        assertFalse(standup.getBoolean(ALL_DAY, 0));
        assertNull(standup.getRepeat());

        // Mondays 10:00 New York time, weekly until 24 June
        Event planning = event("Weekly planning");
        // 10:00 in New York on 6 May is 14:00 UTC, because daylight saving time (UTC-4) is in
        // force.
        assertEquals(utc("2024-05-06T14:00:00Z"), planning.getDate(START, 0));
        RepeatRule weekly = planning.getRepeat();
        assertEquals(RepeatRule.WEEKLY, weekly.getInt(RepeatRule.FREQUENCY));
        assertEquals(RepeatRule.MONDAY, weekly.getInt(RepeatRule.DAY_IN_WEEK));
        assertEquals(1, weekly.getInt(RepeatRule.INTERVAL));
        // The repeat end is the instant of the last occurrence's start, 24 June at 10:00 New York
        // time.
        assertEquals(utc("2024-06-24T14:00:00Z"), weekly.getDate(RepeatRule.END));

        // An all-day event of the New York time zone (midnight there, 04:00 UTC) is the day itself on the phone.
        Event holiday = event("Memorial Day");
        assertTrue(holiday.getBoolean(ALL_DAY, 0));
        assertEquals(utc("2024-05-27T00:00:00Z"), holiday.getDate(START, 0));
        // The end is the next UTC midnight, so the all-day event spans exactly one 24-hour DAY.
        assertEquals(utc("2024-05-28T00:00:00Z"), holiday.getDate(END, 0));
    }

    @Test
    public void b_phoneEventsGoUp() throws Exception {
        awaitServerEvents();
        EventList cal = calendar();
        // Rounds the current time down to the whole hour and adds 48 hours, so 10:37 becomes 10:00
        // two days later. The start then has no minutes or seconds that could upset the string
        // comparison below.
        long start = (System.currentTimeMillis() / HOUR + 48) * HOUR;
        Event dentist = cal.createEvent();
        dentist.addString(SUMMARY, 0, "Dentist");
        dentist.addString(LOCATION, 0, "High Street");
        dentist.addDate(START, 0, start);
        dentist.addDate(END, 0, start + HOUR);
        // Every 6 months on the 21st, expected on the server below as Recurrence Type 2,
        // DayOfMonth 21 and Interval 6.
        RepeatRule halfYearly = new RepeatRule();
        halfYearly.setInt(RepeatRule.FREQUENCY, RepeatRule.MONTHLY);
        halfYearly.setInt(RepeatRule.DAY_IN_MONTH, 21);
        halfYearly.setInt(RepeatRule.INTERVAL, 6);
        dentist.setRepeat(halfYearly);
        dentist.commit();
        Event standup = event("Team stand-up");
        // Attribute 0 with index 0 replaces the existing location rather than adding a second
        // value.
        standup.setString(LOCATION, 0, 0, "Room C1");
        standup.commit();

        // A single Sync Now must carry both the new event and the edited one.
        phone.syncNow();
        phone.waitUntil("the new and changed event on the server",
                () -> serverEvent("Dentist") != null && "Room C1".equals(serverEvent("Team stand-up").get("Location")));
        Map<String, String> d = serverEvent("Dentist");
        // Times go up as UTC strings in DateUtil.formatUtc's compact form, the same form as the
        // stand-up's 20240513T083000Z.
        assertEquals(DateUtil.formatUtc(new java.util.Date(start)), d.get("StartTime"));
        assertEquals(DateUtil.formatUtc(new java.util.Date(start + HOUR)), d.get("EndTime"));
        assertEquals("High Street", d.get("Location"));
        assertEquals("2", d.get("Recurrence/Type"));
        assertEquals("21", d.get("Recurrence/DayOfMonth"));
        assertEquals("6", d.get("Recurrence/Interval"));
        // The phone event has no zone set, so the phone's default zone is sent, encoded the way
        // TimeZoneRepository encodes it.
        assertEquals(TimeZoneRepository.getEncodedTimeZoneInfo(java.util.TimeZone.getDefault().getID()), d.get("TimeZone"));
        assertEquals("20240513T083000Z", serverEvent("Team stand-up").get("StartTime"));

        // Removing the event lets the test check that deletions reach the server too. It also
        // keeps the event out of the later tests.
        cal.removeEvent(event("Dentist"));
        phone.syncNow();
        phone.waitUntil("the deleted event gone from the server", () -> serverEvent("Dentist") == null);
    }

    @Test
    public void b_phoneWeeklyEventWithoutADayGoesUpOnItsStartDay() throws Exception {
        awaitServerEvents();
        EventList cal = calendar();
        // A whole hour three days ahead. The weekday of this start decides which DayOfWeek bit is
        // expected.
        long start = (System.currentTimeMillis() / HOUR + 72) * HOUR;
        Event yoga = cal.createEvent();
        yoga.addString(SUMMARY, 0, "Yoga");
        yoga.addDate(START, 0, start);
        yoga.addDate(END, 0, start + HOUR);
        RepeatRule weekly = new RepeatRule();
        weekly.setInt(RepeatRule.FREQUENCY, RepeatRule.WEEKLY);
        // No DAY_IN_WEEK is set on the rule, so the sync has to take the day from the start date.
        yoga.setRepeat(weekly);
        yoga.commit();

        phone.syncNow();
        phone.waitUntil("the weekly event on the server", () -> serverEvent("Yoga") != null);
        java.util.Calendar day = java.util.Calendar.getInstance();
        day.setTime(new java.util.Date(start));
        // EAS DayOfWeek bits: Sunday 1, Monday 2 ... Saturday 64; only the start's weekday
        assertEquals("1", serverEvent("Yoga").get("Recurrence/Type"));
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so 1 shifted left by one less
        // gives the bit: Wednesday (4) gives 1 << 3 = 8.
        assertEquals(String.valueOf(1 << (day.get(java.util.Calendar.DAY_OF_WEEK) - 1)),
                serverEvent("Yoga").get("Recurrence/DayOfWeek"));

        cal.removeEvent(event("Yoga"));
        phone.syncNow();
        phone.waitUntil("the deleted event gone from the server", () -> serverEvent("Yoga") == null);
    }

    @Test
    public void c_attendeesSettingResyncsTheCalendar() throws Exception {
        awaitServerEvents();
        // While the setting is off, the lunch arrives without attendees.
        assertEquals(0, event("Lunch with Paula").countValues(ATTENDEES));
        // OptionsController, Yes to a CalendarSyncSettings change that needs a resync: the
        // calendar off, the settings saved, the calendar on again.
        AccountSettings config = phone.appData.config;
        config.findCollectionByType(2).setEnabled(false);
        phone.appData.saveConfig();
        phone.service.getContactsHandler().setIdleRequired(true);
        phone.syncEmail();
        // The flag is set before the collection is turned back on and saved, so the sync that
        // brings the events back already asks for attendees.
        config.syncEventAttendees = true;
        config.findCollectionByType(2).setEnabled(true);
        phone.appData.saveConfig();
        phone.service.getContactsHandler().setIdleRequired(true);
        phone.syncEmail();

        // The other three events are checked as well, so the assertions below only run once the
        // resync has restored all of them.
        phone.waitUntil("the calendar again, the lunch with its attendees", () -> {
            Event paula = event("Lunch with Paula"); // once: the resync takes the events off and back
            return paula != null && paula.countValues(ATTENDEES) > 0 && event("Team stand-up") != null
                    && event("Weekly planning") != null && event("Memorial Day") != null;
        });
        Event lunch = event("Lunch with Paula");
        StringBuffer names = new StringBuffer();
        for (int i = 0; i < lunch.countValues(ATTENDEES); i++) {
            names.append(lunch.getString(ATTENDEES, i)).append(';');
        }
        // alice, the organizer, is the phone's owner and is left out
        assertEquals("paula.dent@example.com;", names.toString());
        // Each summary must appear exactly once, which shows the resync replaced the events
        // instead of adding copies.
        for (String summary : new String[] {"Team stand-up", "Lunch with Paula", "Weekly planning", "Memorial Day"}) {
            assertEquals(summary, 1, count(summary));
        }
    }

    /**
     * Counts every event with that summary, whereas event stops at the first match.
     */
    private static int count(String summary) throws Exception {
        int n = 0;
        for (Enumeration e = calendar().items(); e.hasMoreElements();) {
            Event ev = (Event) e.nextElement();
            if (summary.equals(ev.getString(SUMMARY, 0))) {
                n++;
            }
        }
        return n;
    }
}
