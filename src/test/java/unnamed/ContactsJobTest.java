package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 13, contacts sync and address lookup: Contacts checked in Sync settings, alice's server
 * contacts (stubs/data/alice/contacts.txt) come into the phone's address book, the compose
 * address lookup finds them, and contacts added, changed and deleted on the phone go up on the
 * next Sync Now. Job 17's "Save Contact" puts a company directory entry into the address book,
 * from where it goes up as well. A contact another device changes on the server reaches the
 * address book and the lookup with the next sync.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContactsJobTest {

    private static final int ADDR = 100, BIRTHDAY = 101, EMAIL = 103, NAME = 106, NOTE = 108, ORG = 109, TEL = 115,
            TITLE = 116;
    private static final int HOME = 8, MOBILE = 16, WORK = 512;

    private static JobHarness phone;
    private static File data;

    @BeforeClass
    public static void startPhone() throws Exception {
        data = JobHarness.copyOfData(Files.createTempDirectory("contacts").toFile());
        phone = JobHarness.start(data);
        phone.storeAccount("alice", "alice123", "alice@localhost");
        phone.boot();
    }

    @AfterClass
    public static void stopPhone() throws Exception {
        if (phone != null) {
            phone.stop();
        }
    }

    private static ContactList addressBook() throws Exception {
        return (ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_WRITE);
    }

    /** The phone contact of that family name, or null. */
    private static Contact contact(String family) {
        try {
            for (Enumeration e = addressBook().items(); e.hasMoreElements();) {
                Contact c = (Contact) e.nextElement();
                if (c.countValues(NAME) > 0 && family.equals(c.getStringArray(NAME, 0)[0])) {
                    return c;
                }
            }
            return null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The value of a field with that attribute (ATTR_NONE: the first value). */
    private static String value(Contact c, int field, int attribute) {
        for (int i = 0; i < c.countValues(field); i++) {
            if (attribute == 0 || c.getAttributes(field, i) == attribute) {
                return c.getString(field, i);
            }
        }
        return null;
    }

    /** The server's contact of that last name, or null. */
    private static Map<String, String> serverContact(String last) {
        List<Map<String, String>> all = phone.eas.pimItems("alice", "Contacts");
        for (Map<String, String> c : all) {
            if (last.equals(c.get("LastName"))) {
                return c;
            }
        }
        return null;
    }

    private static void awaitServerContacts() throws InterruptedException {
        phone.waitUntil("alice's contacts on the phone", () -> contact("Baker") != null && contact("Dent") != null);
    }

    @Test
    public void a_serverContactsComeToThePhone() throws Exception {
        phone.enableCollection(1);
        awaitServerContacts();

        Contact bob = contact("Baker");
        assertEquals("Bob", bob.getStringArray(NAME, 0)[1]);
        assertEquals("Example Ltd", value(bob, ORG, 0));
        assertEquals("Manager", value(bob, TITLE, 0));
        assertEquals("bob@localhost", value(bob, EMAIL, 0));
        assertEquals("+44 20 7946 0002", value(bob, TEL, WORK));
        assertEquals("+44 7700 900002", value(bob, TEL, MOBILE));
        assertEquals("Sits in room B3.", value(bob, NOTE, 0));

        Contact paula = contact("Dent");
        assertEquals("paula.dent@example.com", value(paula, EMAIL, 0));
        assertEquals("+44 20 7946 0099", value(paula, TEL, HOME));
        assertEquals(HOME, paula.getAttributes(ADDR, 0));
        String[] home = paula.getStringArray(ADDR, 0);
        assertEquals("1 High Street", home[2]);
        assertEquals("London", home[3]);
        assertEquals("N1 1AA", home[5]);
        assertEquals(479606400000L, paula.getDate(BIRTHDAY, 0)); // 1985-03-14T00:00:00Z
        assertArrayEquals(new String[] {"Friends"}, paula.getCategories());
    }

    @Test
    public void b_addressLookupFindsThem() throws Exception {
        awaitServerContacts();
        // SyncScreen.onIdle after a sync: the lookup rebuilt (AddressLookupRebuilder) from the address book
        phone.service.getSyncRequest().rebuild(true, true);
        phone.waitUntil("the address lookup", () -> phone.service.getSyncRequest().search("pau", 10).size() == 1);
        ContactRecord paula = (ContactRecord) phone.service.getSyncRequest().search("pau", 10).elementAt(0);
        assertEquals("paula.dent@example.com", paula.getAddress());
        assertEquals("Paula Dent", paula.getComment());
        Vector bob = phone.service.getSyncRequest().search("bob@", 10);
        assertEquals(1, bob.size());
        assertEquals("Bob Baker", ((ContactRecord) bob.elementAt(0)).getComment());
    }

    @Test
    public void c_phoneChangesGoUp() throws Exception {
        awaitServerContacts();
        ContactList book = addressBook();
        Contact carol = book.createContact();
        carol.addStringArray(NAME, 0, new String[] {"Chen", "Carol", null, null, null});
        carol.addString(EMAIL, 0, "carol@localhost");
        carol.addString(TEL, WORK, "+44 20 7946 0003");
        carol.addString(ORG, 0, "Example Ltd");
        carol.commit();
        Contact bob = contact("Baker");
        bob.setString(TITLE, 0, 0, "Director");
        bob.commit();
        book.removeContact(contact("Dent"));

        phone.syncNow();
        phone.waitUntil("the phone's changes on the server", () -> serverContact("Chen") != null
                && serverContact("Dent") == null && "Director".equals(serverContact("Baker").get("JobTitle")));
        Map<String, String> c = serverContact("Chen");
        assertEquals("Carol", c.get("FirstName"));
        assertEquals("carol@localhost", c.get("Email1Address"));
        assertEquals("+44 20 7946 0003", c.get("BusinessPhoneNumber"));
        assertEquals("Example Ltd", c.get("CompanyName"));
        Map<String, String> b = serverContact("Baker");
        assertEquals("+44 7700 900002", b.get("MobilePhoneNumber"));
        assertEquals("Sits in room B3.", b.get("Body"));
        assertNotNull(b.get("FileAs"));
    }

    @Test
    public void d_savedDirectoryContactGoesUp() throws Exception {
        phone.waitUntil("contacts synced", () -> contact("Baker") != null);
        // Company Directory: ContactSearchController's lookup (GalSearch, the first 20 results)
        final LinkedBlockingQueue<Object> outcome = new LinkedBlockingQueue<Object>();
        new GalSearch(new GalSearchListener() {
            public void onResults(Vector entries) {
                outcome.add(entries);
            }

            public void onError(String message) {
                outcome.add(message);
            }
        }).startLookup("alice", 19);
        Object found = outcome.poll(JobHarness.TIMEOUT_MS, TimeUnit.MILLISECONDS);
        assertEquals(1, ((Vector) found).size());
        // "Save Contact" on the result: the details screen (ContactEditor, on the phone's address
        // book) saves the selected entry
        ContactEditor details = JobHarness.bare(ContactEditor.class);
        JobHarness.setField(ContactEditor.class, details, "addressBook", addressBook());
        details.saveContact((DirectoryEntry) ((Vector) found).elementAt(0));

        Contact archer = contact("Archer");
        assertEquals("Alice", archer.getStringArray(NAME, 0)[1]);
        assertEquals("alice@localhost", value(archer, EMAIL, 0));
        assertEquals("Example Ltd", value(archer, ORG, 0));
        assertEquals("Engineer", value(archer, TITLE, 0));
        assertEquals("+44 20 7946 0001", value(archer, TEL, WORK));
        assertEquals("+44 7700 900001", value(archer, TEL, MOBILE));

        phone.syncNow();
        phone.waitUntil("the saved contact on the server", () -> serverContact("Archer") != null);
        Map<String, String> a = serverContact("Archer");
        assertEquals("Alice", a.get("FirstName"));
        assertEquals("alice@localhost", a.get("Email1Address"));
        assertEquals("Example Ltd", a.get("CompanyName"));
        assertEquals("Engineer", a.get("JobTitle"));
        assertEquals("+44 20 7946 0001", a.get("BusinessPhoneNumber"));
        assertEquals("+44 7700 900001", a.get("MobilePhoneNumber"));
    }

    @Test
    public void e_serverChangeReachesTheAddressLookup() throws Exception {
        phone.waitUntil("contacts synced", () -> contact("Baker") != null);
        // another device of alice changes Bob's e-mail and mobile: a contact of his FileAs dropped
        // into the stand-in's Contacts folder
        File drop = new File(data, "alice/Contacts");
        drop.mkdirs();
        Files.write(new File(drop, "bob.txt").toPath(), ("FileAs: " + serverContact("Baker").get("FileAs")
                + "\nFirstName: Bob\nLastName: Baker\nEmail1Address: robert.baker@example.com\nMobilePhoneNumber: +44 7700 900999\n")
                .getBytes("UTF-8"));
        phone.waitUntil("the change on the server", () -> "robert.baker@example.com".equals(serverContact("Baker").get("Email1Address")));

        // the next scheduled sync: all collections, without the forced look at the device's own changes
        phone.service.syncCollections(phone.appData.config.copy().collections, 0);
        phone.waitUntil("the change on the phone", () -> "robert.baker@example.com".equals(value(contact("Baker"), EMAIL, 0)));
        assertEquals("+44 7700 900999", value(contact("Baker"), TEL, MOBILE));
        // Compose To: typing "bob" offers his new address
        phone.waitUntil("the new address in the lookup", () -> {
            Vector bob = phone.service.getSyncRequest().search("bob", 10);
            return bob.size() == 1 && "robert.baker@example.com".equals(((ContactRecord) bob.elementAt(0)).getAddress());
        });
    }

    /** The Birthday a phone contact goes up with (ContactCard.loadFromContact), in that time zone. */
    private static String birthdaySent(String zone, long birthday) throws Exception {
        java.util.TimeZone before = java.util.TimeZone.getDefault();
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone(zone));
        try {
            ContactList book = addressBook();
            Contact c = book.createContact();
            c.addStringArray(NAME, 0, new String[] {"Frost", "Fay", null, null, null});
            c.addDate(BIRTHDAY, 0, birthday);
            ContactCard card = new ContactCard();
            card.loadFromContact(book, c);
            java.lang.reflect.Method value = ContactCard.class.getDeclaredMethod("getValue", int.class);
            value.setAccessible(true);
            return (String) value.invoke(card, 17);
        } finally {
            java.util.TimeZone.setDefault(before);
        }
    }

    @Test
    public void f_birthdayGoesUpTheSameWhetherStoredAtLocalOrUtcMidnight() throws Exception {
        // 14 March 1985: midnight UTC, as a sync stores it, and midnight in Berlin (UTC+1), as the
        // phone's own address book stores one typed in there
        long utcMidnight = 479606400000L, berlinMidnight = utcMidnight - 3600000L;
        assertEquals(birthdaySent("Europe/Berlin", utcMidnight), birthdaySent("Europe/Berlin", berlinMidnight));
        // the same west of UTC (New York, UTC-5)
        assertEquals(birthdaySent("America/New_York", utcMidnight),
                birthdaySent("America/New_York", utcMidnight + 5 * 3600000L));
    }
}
