package unnamed;

import java.io.IOException;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.FieldFullException;
import javax.microedition.pim.PIMList;

/**
 * The work, home and other postal addresses of a contact. On the phone each is one value of the
 * JSR-75 ADDR string array field (100) tagged ATTR_WORK (512), ATTR_HOME (8) or ATTR_OTHER (32);
 * on the server each is five elements: city, country, postal code, state and a street of up to
 * two lines. An address the phone's list cannot hold goes to the card's raw fields, keys 43 to
 * 60, and comes back through readFrom.
 */
public final class ContactAddresses {

    private static final int ADDR = 100;

    /** Address kinds, in the order of the tables below. */
    private static final int WORK = 0;
    private static final int HOME = 1;
    private static final int OTHER = 2;
    private static final int[] ATTRIBUTES = { 512, 8, 32 };

    /** Parts of an address. */
    private static final int LINE1 = 0;
    private static final int LINE2 = 1;
    private static final int CITY = 2;
    private static final int REGION = 3;
    private static final int POSTAL_CODE = 4;
    private static final int COUNTRY = 5;
    private static final int PARTS = 6;

    /** JSR-75 ADDR element of each part: street, extra, locality, region, postal code, country. */
    private static final int[] ELEMENTS = { 2, 1, 3, 4, 5, 6 };

    /** WBXML tags of city, country, postal code, state and street for each kind. */
    private static final int[][] TAGS = {
        { 269, 270, 271, 272, 273 },
        { 289, 290, 291, 292, 293 },
        { 301, 302, 303, 304, 305 } };

    /** First raw field key; part p of kind k uses FIRST_KEY + k * PARTS + p. */
    private static final int FIRST_KEY = 43;

    private String[][] parts = new String[3][PARTS];

    private ContactCard sink;

    public ContactAddresses() {
        clear();
    }

    /**
     * Use this constructor before saveToContact; it receives what the phone cannot hold.
     */
    public ContactAddresses(ContactCard contactBase) {
        this();
        this.sink = contactBase;
    }

    private void clear() {
        for (int k = 0; k < 3; k++) {
            for (int p = 0; p < PARTS; p++) {
                parts[k][p] = "";
            }
        }
    }

    private void set(int kind, int part, String value) {
        parts[kind][part] = value == null ? "" : value;
    }

    public final void setWorkCity(String value) { set(WORK, CITY, value); }
    public final void setWorkPostalCode(String value) { set(WORK, POSTAL_CODE, value); }
    public final void setWorkCountry(String value) { set(WORK, COUNTRY, value); }
    public final void setWorkRegion(String value) { set(WORK, REGION, value); }
    public final void setWorkAddressLine1(String value) { set(WORK, LINE1, value); }
    public final void setWorkAddressLine2(String value) { set(WORK, LINE2, value); }

    public final void setHomeCity(String value) { set(HOME, CITY, value); }
    public final void setHomePostalCode(String value) { set(HOME, POSTAL_CODE, value); }
    public final void setHomeCountry(String value) { set(HOME, COUNTRY, value); }
    public final void setHomeRegion(String value) { set(HOME, REGION, value); }
    public final void setHomeAddressLine1(String value) { set(HOME, LINE1, value); }
    public final void setHomeAddressLine2(String value) { set(HOME, LINE2, value); }

    public final void setOtherCity(String value) { set(OTHER, CITY, value); }
    public final void setOtherPostalCode(String value) { set(OTHER, POSTAL_CODE, value); }
    public final void setOtherCountry(String value) { set(OTHER, COUNTRY, value); }
    public final void setOtherRegion(String value) { set(OTHER, REGION, value); }

    /**
     * The server sends the other street as one value; it is kept whole in line 1.
     */
    public final void setOtherStreet(String value) {
        set(OTHER, LINE1, value);
        set(OTHER, LINE2, "");
    }

    /**
     * Takes, for each kind, the first ADDR value carrying its attribute; a kind the contact does
     * not have becomes empty.
     */
    public final void loadFromContact(ContactList contactList, Contact contact) {
        clear();
        if (!((PIMList) contactList).isSupportedField(ADDR)) {
            return;
        }
        int count = contact.countValues(ADDR);
        boolean[] found = new boolean[3];
        for (int i = 0; i < count; i++) {
            int attributes = contact.getAttributes(ADDR, i);
            for (int k = 0; k < 3; k++) {
                if (!found[k] && (attributes & ATTRIBUTES[k]) != 0) {
                    String[] value = contact.getStringArray(ADDR, i);
                    for (int p = 0; p < PARTS; p++) {
                        if (ELEMENTS[p] < value.length) {
                            set(k, p, value[ELEMENTS[p]]);
                        }
                    }
                    found[k] = true;
                    break;
                }
            }
        }
    }

    /**
     * Replaces the contact's addresses. An address whose attribute the list does not support, or
     * that the contact has no room for, goes to the card's raw fields.
     */
    public final void saveToContact(ContactList contactList, Contact contact) {
        PIMList list = (PIMList) contactList;
        boolean supported = list.isSupportedField(ADDR);
        if (supported) {
            PimUtil.removeAllValues(contact, ADDR);
        }
        for (int k = 0; k < 3; k++) {
            if (isEmpty(k)) {
                continue;
            }
            if (supported && list.isSupportedAttribute(ADDR, ATTRIBUTES[k])) {
                String[] value = new String[list.stringArraySize(ADDR)];
                for (int p = 0; p < PARTS; p++) {
                    if (ELEMENTS[p] < value.length && !StringUtil.isEmpty(parts[k][p])) {
                        value[ELEMENTS[p]] = parts[k][p];
                    }
                }
                try {
                    contact.addStringArray(ADDR, ATTRIBUTES[k], value);
                    continue;
                } catch (FieldFullException e) {
                    // kept in the raw fields below
                }
            }
            for (int p = 0; p < PARTS; p++) {
                sink.putField(FIRST_KEY + k * PARTS + p, parts[k][p]);
            }
        }
    }

    private boolean isEmpty(int kind) {
        for (int p = 0; p < PARTS; p++) {
            if (!StringUtil.isEmpty(parts[kind][p])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Writes the address elements for the server; the two street lines are joined by CRLF.
     */
    public final void writeTo(WbxmlWriter wbxmlWriter) throws IOException {
        for (int k = 0; k < 3; k++) {
            String street = parts[k][LINE1];
            if (!StringUtil.isEmpty(parts[k][LINE2])) {
                street = street + "\r\n" + parts[k][LINE2];
            }
            wbxmlWriter.writeOptionalString(TAGS[k][0], parts[k][CITY]);
            wbxmlWriter.writeOptionalString(TAGS[k][1], parts[k][COUNTRY]);
            wbxmlWriter.writeOptionalString(TAGS[k][2], parts[k][POSTAL_CODE]);
            wbxmlWriter.writeOptionalString(TAGS[k][3], parts[k][REGION]);
            wbxmlWriter.writeOptionalString(TAGS[k][4], street);
        }
    }

    /**
     * Takes the address parts kept in the raw fields and removes them there. An absent key leaves
     * its part unchanged.
     */
    public final void readFrom(IntKeyedMap rawFields) {
        for (int k = 0; k < 3; k++) {
            for (int p = 0; p < PARTS; p++) {
                int key = FIRST_KEY + k * PARTS + p;
                if (rawFields.hasKey(key)) {
                    set(k, p, (String) rawFields.getValue(key));
                    rawFields.remove(key);
                }
            }
        }
    }
}
