/*
 * Tests how ContactAddresses moves work, home and other postal addresses between three forms:
 * JSR-75 ADDR arrays on a Contact, ActiveSync Contacts WBXML elements, and integer-keyed raw
 * fields in an IntKeyedMap. The wbxml helper writes a record inside a wrapper element and reads it
 * back into a map from tag to text, so the tests can check exactly what would be sent. The last
 * test goes through ContactCard instead, from server WBXML to a phone contact.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;

import org.junit.Test;

/** Postal addresses of a contact, between the phone's address book (JSR-75 ADDR) and ActiveSync WBXML. */
public class ContactAddressTest {

    /**
     * These values match the JSR-75 Contact constants. Each ADDR value is a 7-slot array: PO box,
     * extra, street, locality, region, postal code, country.
     */
    private static final int ADDR = 100, ATTR_HOME = 8, ATTR_OTHER = 32, ATTR_WORK = 512;

    /** Tag id to text of the elements written by the record, read back with the project's reader. */
    private static Map<Integer, String> wbxml(ContactAddresses record) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        WbxmlWriter writer = new WbxmlWriter(bytes);
        // Tag 29 only wraps the record's elements so they have a parent. It is skipped when
        // reading them back.
        writer.startElement(29);
        record.writeTo(writer);
        writer.endElement();
        WbxmlReader reader = new WbxmlReader(new ByteArrayInputStream(bytes.toByteArray()));
        Map<Integer, String> elements = new HashMap<Integer, String>();
        // For each node of type 1 other than the wrapper, one more advance reaches the value
        // stored under that tag. A repeated tag keeps its last value.
        while (reader.advance()) {
            if (reader.getNodeType() == 1 && reader.getTagId() != 29) {
                int tag = reader.getTagId();
                reader.advance();
                elements.put(tag, reader.getValue());
            }
        }
        return elements;
    }

    @Test
    public void addressesGoToThePhoneAndBackToTheServer() throws Exception {
        ContactList list = (ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_WRITE);
        Contact contact = list.createContact();
        // A home address is set before the server data, to show that saveToContact drops it.
        contact.addStringArray(ADDR, ATTR_HOME, new String[] {null, null, "old street", null, null, null, null});

        ContactAddresses fromServer = new ContactAddresses(new ContactCard());
        fromServer.setWorkAddressLine1("1 Main St");
        fromServer.setWorkAddressLine2("Suite 5");
        fromServer.setWorkCity("Springfield");
        fromServer.setWorkRegion("IL");
        fromServer.setWorkPostalCode("62701");
        fromServer.setWorkCountry("USA");
        fromServer.setOtherStreet("PO Box 7");
        fromServer.setOtherCity("Lyon");
        fromServer.saveToContact(list, contact);
        contact.commit();

        // The old home address is replaced; work and other are written with their attributes.
        assertEquals(2, contact.countValues(ADDR));
        String[] work = contact.getStringArray(ADDR, 0);
        assertEquals(ATTR_WORK, contact.getAttributes(ADDR, 0));
        assertEquals("Suite 5", work[1]);
        assertEquals("1 Main St", work[2]);
        assertEquals("Springfield", work[3]);
        assertEquals("IL", work[4]);
        assertEquals("62701", work[5]);
        assertEquals("USA", work[6]);
        assertNull(work[0]);
        assertEquals(ATTR_OTHER, contact.getAttributes(ADDR, 1));
        assertEquals("PO Box 7", contact.getStringArray(ADDR, 1)[2]);
        assertEquals("Lyon", contact.getStringArray(ADDR, 1)[3]);

        ContactAddresses fromPhone = new ContactAddresses();
        // Reading back from the phone joins the street and extra slots with CRLF into one street
        // element, the reverse of the split done when saving.
        fromPhone.loadFromContact(list, contact);
        Map<Integer, String> sent = wbxml(fromPhone);
        // Contacts code page: BusinessCity 0x0D, BusinessCountry 0x0E, BusinessPostalCode 0x0F,
        // BusinessState 0x10, BusinessStreet 0x11; Other* 0x2D to 0x31.
        assertEquals("Springfield", sent.get(0x10D));
        assertEquals("USA", sent.get(0x10E));
        assertEquals("62701", sent.get(0x10F));
        assertEquals("IL", sent.get(0x110));
        assertEquals("1 Main St\r\nSuite 5", sent.get(0x111));
        assertEquals("Lyon", sent.get(0x12D));
        assertEquals("PO Box 7", sent.get(0x131));
        assertFalse("no home address", sent.containsKey(0x121) || sent.containsKey(0x125));
        // Five work elements and two other ones. Slots left empty, such as the PO box, write
        // nothing.
        assertEquals(7, sent.size());
    }

    @Test
    public void addressPartsKeptInTheRawFieldsComeBack() throws Exception {
        IntKeyedMap raw = new IntKeyedMap();
        // Raw keys from 43: line 1, line 2, city, region, postal code, country of work, home, other.
        raw.put(49 + 2, "Paris");
        raw.put(49 + 5, "France");
        raw.put(7, "not an address");
        ContactAddresses record = new ContactAddresses();
        // readFrom takes the address keys out of the map, leaving only key 7, hence a size of 1.
        record.readFrom(raw);
        assertEquals(1, raw.size());

        ContactList list = (ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_WRITE);
        Contact contact = list.createContact();
        record.saveToContact(list, contact);
        assertEquals(1, contact.countValues(ADDR));
        assertEquals(ATTR_HOME, contact.getAttributes(ADDR, 0));
        // Index 3 is the locality slot and index 6 the country slot.
        assertEquals("Paris", contact.getStringArray(ADDR, 0)[3]);
        assertEquals("France", contact.getStringArray(ADDR, 0)[6]);
    }

    @Test
    public void serverContactLandsInThePhoneAddressBook() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        WbxmlWriter writer = new WbxmlWriter(bytes);
        // The server's contact, with tags taken from the code page comment above: 0x10E, 0x10F and
        // 0x111 are business country, postal code and street. The assertions show 0x113 ending up
        // as the phone number and 0x11B as the e-mail.
        writer.startElement(29);
        writer.writeString(0x11F, "Ann");
        writer.writeString(0x129, "Lee");
        writer.writeString(0x10E, "Canada");
        writer.writeString(0x10F, "K1A 0B1");
        // A two-line street in one element, which importItem splits at the CRLF into street and
        // extra.
        writer.writeString(0x111, "24 Sussex Dr\r\nUnit 2");
        writer.writeString(0x113, "+1 613 555 0100");
        writer.writeString(0x11B, "Ann Lee <ann@example.com>");
        writer.endElement();
        WbxmlReader reader = new WbxmlReader(new ByteArrayInputStream(bytes.toByteArray()));
        reader.advance();
        ContactCard card = new ContactCard();
        card.readTokens(reader);

        ContactList list = (ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_WRITE);
        Contact contact = list.createContact();
        card.importItem(list, contact);

        assertEquals(1, contact.countValues(ADDR));
        String[] work = contact.getStringArray(ADDR, 0);
        assertEquals("24 Sussex Dr", work[2]);
        assertEquals("Unit 2", work[1]);
        assertEquals("K1A 0B1", work[5]);
        assertEquals("Canada", work[6]);
        // From the name-and-address form, only the bare address is kept.
        assertEquals("ann@example.com", contact.getString(Contact.EMAIL, 0));
        assertEquals("+1 613 555 0100", contact.getString(Contact.TEL, 0));
        // The phone number is stored with the work attribute.
        assertEquals(ATTR_WORK, contact.getAttributes(Contact.TEL, 0));
    }
}
