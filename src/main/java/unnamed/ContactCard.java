/*
 * Converts one contact between three forms: a token stream read by readTokens and written by
 * readEntries, a phone contact read by loadFromContact and written by storeFields, and a
 * serialized map saved by writeState and restored by readState. Most values live in the int-keyed
 * map fields, while the telephones, emails and addresses sub-records hold their own parts and are
 * built on demand. Values the phone contact cannot hold, and some token values, go through
 * putField into a second map, rawFields, which is the only state writeState saves. applyRawFields
 * copies that map into fields and feeds it to the telephone and address records, so a card
 * restored with readState needs that call before getValue sees those values. exportItem and
 * importItem check argument types and then delegate.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIMItem;
import javax.microedition.pim.PIMList;

/**
 * A contact that is exchanged between the server and the phone's contact list.
 */
public class ContactCard extends PimItemHandler {

    /** Record index of this card; reset to -1 when the card is parsed from the server. */
    private int recordIndex = 0;

    /** Identifier of this card. */
    private String uid = "";

    /** The data of this contact card. */
    private IntKeyedMap fields;

    /**
     * Field values that could not be stored in the phone's contact; they are serialized with this
     * card and copied back into the normal fields by {@link #applyRawFields()}.
     */
    private IntKeyedMap rawFields;

    /**
     * The three sub-records are created by readTokens, or on demand by loadFromContact and
     * applyRawFields. storeFields and readEntries use them without a null check, so one of those
     * calls must come first.
     */
    private ContactPhoneNumbers telephones = null;
    private EmailList emails = null;
    private ContactAddresses addresses = null;

    /** Create a new contact card. */
    public ContactCard() {
        // Both maps start empty. readTokens clears them or recreates them when null, because
        // readState can replace rawFields with whatever it deserializes.
        fields = new IntKeyedMap();
        rawFields = new IntKeyedMap();
    }

    /**
     * Returns the UID.
     *
     * @return Uniform Identifier
     */
    @Override
    public final String getTag() {
        return uid;
    }

    /**
     * Sets the UID.
     *
     * @param s Uniform Identifier
     */
    @Override
    public final void setTag(String s) {
        uid = s;
    }

    /**
     * Returns "" for an absent key, so callers can call string methods without a null check. The
     * cast means every value stored under a key read here must be a String, including values
     * copied in by applyRawFields.
     */
    private String getValue(int fieldId) {
        String ret = (String) fields.getValue(fieldId);
        return (ret == null ? "" : ret);
    }

    /**
     * Each setter below writes straight into fields under a fixed key. readEntries reads the same
     * keys back with getValue and writes them under the matching tags, so a key changed here must
     * also change there and in storeFields.
     */
    private void setTitle(String value) {
        fields.put(2, value);
    }

    private void setFirstName(String value) {
        fields.put(3, value);
    }

    private void setMiddleName(String value) {
        fields.put(4, value);
    }

    private void setLastName(String value) {
        fields.put(5, value);
    }

    private void setSuffix(String value) {
        fields.put(6, value);
    }

    private void setOrganization(String value) {
        fields.put(8, value);
    }

    private void setComment(String value) {
        fields.put(9, value);
    }

    private void setUrl(String value) {
        fields.put(11, value);
    }

    private void setJobTitle(String value) {
        fields.put(12, value);
    }

    private void setBirthday(String value) {
        fields.put(17, value);
    }

    private void setCategories(String value) {
        fields.put(18, value);
    }

    private void setPhoto(String value) {
        fields.put(22, value);
    }

    private void setNickname(String value) {
        fields.put(26, value);
    }

    /**
     * Reads the entries of a list element and joins them with commas, escaping commas and
     * backslashes inside the entries.
     */
    private static String readCategories(WbxmlReader reader) {
        // Collects the text of each 280 child until the reader leaves this element. The result
        // goes to field 19, which readEntries splits again at unescaped commas.
        Vector categories = new Vector();
        int startTagDepth = reader.getDepth();
        // The loop stops on a node of type 3 at the depth the call started from, or as soon as the
        // depth drops below it. That way the reader is left at the end of this element and the
        // caller's loop can go on.
        while (reader.advance()) {
            if ((reader.getNodeType() == 3) && (startTagDepth == reader.getDepth())) {
                break;
            } else if (startTagDepth > reader.getDepth()) {
                break;
            } else {
                switch (reader.getNodeType()) {
                    case 1:
                        switch (reader.getTagId()) {
                            case 280:
                                // The value is taken from the node after the start tag. An empty
                                // 280 element is skipped.
                                if (!reader.isEmpty()) {
                                    reader.advance();
                                    categories.addElement(reader.getValue());
                                }
                                break;
                            default:
                        }
                        break;
                    default:
                }
            }
        }

        // With no 280 children the result is null rather than "".
        if (categories.size() == 0) {
            return null;
        }

        String ret = (String) categories.elementAt(0);
        // Backslashes are doubled before commas are escaped, so the backslash added in front of a
        // comma is not doubled again. For example, entries a,b and c\d give a\,b,c\\d, which the
        // splitting loop in readEntries turns back into the two original entries.
        ret = StringUtil.replace(ret, "\\", "\\\\");
        ret = StringUtil.replace(ret, ",", "\\,");

        for (int i = 1; i < categories.size(); i++) {
            String kvp = (String) categories.elementAt(i);
            String value = StringUtil.replace(kvp, "\\", "\\\\");
            value = StringUtil.replace(value, ",", "\\,");
            ret = ret + "," + value;
        }

        return ret;
    }

    /**
     * Ignores its argument.
     */
    public final void setValue(String value) {
    }

    /**
     * Fills this card from the children of the current element. Each recognized tag goes to a
     * setter, to a sub-record, or through putField into rawFields. Tags that are not listed are
     * skipped without error.
     */
    public final void readTokens(WbxmlReader reader) {
        // Parsing from the token stream resets the identity: recordIndex becomes -1 and uid
        // becomes null until setTag is called. toString then shows these values.
        recordIndex = -1;
        uid = null;

        if (fields == null) {
            fields = new IntKeyedMap();
        } else {
            fields.clear();
        }

        // New sub-records are built for every parse so that no values from an earlier parse
        // remain. The telephone and address records get this card; the email list is built without
        // it.
        this.telephones = new ContactPhoneNumbers(this);

        this.addresses = new ContactAddresses(this);

        this.emails = new EmailList();

        if (rawFields == null) {
            rawFields = new IntKeyedMap();
        } else {
            rawFields.clear();
        }

        // The same end test as in readCategories: type 3 at the start depth, or any depth below
        // it, ends the loop.
        int startTagDepth = reader.getDepth();
        while (reader.advance()) {
            if ((reader.getNodeType() == 3) && (startTagDepth == reader.getDepth())) {
                break;
            } else if (startTagDepth > reader.getDepth()) {
                break;
            } else {
                switch (reader.getNodeType()) {
                    case 1:
                        switch (reader.getTagId()) {
                            case 261:
                                // An element with content is read by advancing one node and taking
                                // that node's value. An empty element is skipped, so the field
                                // keeps whatever this parse has set before, or nothing.
                                if (!reader.isEmpty()) {
                                    reader.advance();
                                    // putField stores only into rawFields and ignores blank
                                    // values. These tags therefore reach fields only after
                                    // applyRawFields.
                                    putField(13, reader.getValue());
                                }
                                break;
                            case 262:
                                if (!reader.isEmpty()) {
                                    reader.advance();
                                    putField(14, reader.getValue());
                                }
                                break;
                            case 263:
                                if (!reader.isEmpty()) {
                                    reader.advance();
                                    telephones.setAssistantPhone(reader.getValue());
                                }
                                break;
                            case 264:
                                if (!reader.isEmpty()) {
                                    reader.advance();
                                    setBirthday(reader.getValue());
                                }
                                break;
                            case 265:
                                if (!reader.isEmpty()) {
                                    reader.advance();
                                    setComment(reader.getValue());
                                }
                                break;
                            case 268:
                                if (!reader.isEmpty()) {
                                    reader.advance();
                                    telephones.setWorkPhone2(reader.getValue());
                                }
                                break;
                            case 269:
                                if (!reader.isEmpty()) {
                                    reader.advance();
                                    addresses.setWorkCity(reader.getValue());
                                }
                                break;
                            case 270:
                                if (!reader.isEmpty()) {
                                    reader.advance();
                                    addresses.setWorkCountry(reader.getValue());
                                }
                                break;
                            case 271:
                                if (!reader.isEmpty()) {
                                    reader.advance();
                                    addresses.setWorkPostalCode(reader.getValue());
                                }
                                break;
                            case 272:
                                if (!reader.isEmpty()) {
                                    reader.advance();
                                    addresses.setWorkRegion(reader.getValue());
                                }
                                break;
                            case 273:
                                if (!reader.isEmpty()) {
                                    reader.advance();
                                    // splitLines returns one element when the value has no line
                                    // break, and two otherwise. The second element can be null
                                    // when the text after the break is blank, and it is then
                                    // passed on as null.
                                    String line = reader.getValue();
                                    String[] lines = splitLines(line);
                                    if (lines.length > 1) {
                                        addresses.setWorkAddressLine1(lines[0]);
                                        addresses.setWorkAddressLine2(lines[1]);
                                    } else {
                                        addresses.setWorkAddressLine1(lines[0]);
                                    }
                                }
                                break;
                            case 274:
                                if (!reader.isEmpty()) {
                                    reader.advance();
                                    telephones.setFax(reader.getValue());
                                }
                                break;
                            case 275:
                                if (!reader.isEmpty()) {
                                    reader.advance();
                                    telephones.setWorkPhone(reader.getValue());
                                }
                                break;
                            case 276:
                                if (!reader.isEmpty()) {
                                    reader.advance();
                                    telephones.setCarPhone(reader.getValue());
                                }
                                break;
                            case 277:
                                if (!reader.isEmpty()) {
                                    // Gathers the text of each 278 child, using the same depth
                                    // rule as the outer loop, so the outer loop continues after
                                    // the end of 277.
                                    Vector categories = new Vector();
                                    int startTagDepth1 = reader.getDepth();
                                    while (reader.advance()) {
                                        if ((reader.getNodeType() == 3) && (startTagDepth1 == reader.getDepth())) {
                                            break;
                                        } else if (startTagDepth1 > reader.getDepth()) {
                                            break;
                                        } else {
                                            switch (reader.getNodeType()) {
                                                case 1:
                                                    switch (reader.getTagId()) {
                                                        case 278:
                                                            if (!reader.isEmpty()) {
                                                                reader.advance();
                                                                categories.addElement(reader.getValue());
                                                            }
                                                            break;
                                                        default:
                                                    }
                                                    break;
                                                default:
                                            }
                                        }
                                    }
                                    // A 277 element with no usable children clears the categories
                                    // to "" instead of leaving them unset.
                                    setCategories(categories.size() == 0 ? "" : StringUtil.join(categories, ',', '\\'));
                                }
                                break;
                            case 279:
                                if (!reader.isEmpty()) {
                                    // readCategories moves the reader itself, so there is no
                                    // advance here. Its escaped, comma-joined result goes into
                                    // rawFields under key 19.
                                    putField(19, readCategories(reader));
                                }
                                break;
                            case 281:
                                if (!reader.isEmpty()) {
                                    reader.advance();
                                    setOrganization(reader.getValue());
                                }
                                break;
                            case 282:
                                if (!reader.isEmpty()) {
                                    reader.advance();
                                    putField(27, reader.getValue());
                                }
                                break;
                            case 283:
                                if (!reader.isEmpty()) {
                                    reader.advance();
                                    emails.setEmail1(reader.getValue());
                                }
                                break;
                            case 284:
                                if (!reader.isEmpty()) {
                                    reader.advance();
                                    emails.setEmail2(reader.getValue());
                                }
                                break;
                            case 285:
                                if (!reader.isEmpty()) {
                                    reader.advance();
                                    emails.setEmail3(reader.getValue());
                                }
                                break;
                            case 286:
                                if (!reader.isEmpty()) {
                                    reader.advance();
                                    // Field 1 is the value readEntries writes as 286 and toString
                                    // prints. It arrives here only through rawFields.
                                    putField(1, reader.getValue());
                                }
                                break;
                            case 287:
                                if (!reader.isEmpty()) {
                                    reader.advance();
                                    setFirstName(reader.getValue());
                                }
                                break;
                            case 288:
                                if (!reader.isEmpty()) {
                                    reader.advance();
                                    telephones.setHomePhone2(reader.getValue());
                                }
                                break;
                            case 289:
                                if (!reader.isEmpty()) {
                                    reader.advance();
                                    addresses.setHomeCity(reader.getValue());
                                }
                                break;
                            case 290:
                                if (!reader.isEmpty()) {
                                    reader.advance();
                                    addresses.setHomeCountry(reader.getValue());
                                }
                                break;
                            case 291:
                                if (!reader.isEmpty()) {
                                    reader.advance();
                                    addresses.setHomePostalCode(reader.getValue());
                                }
                                break;
                            case 292:
                                if (!reader.isEmpty()) {
                                    reader.advance();
                                    addresses.setHomeRegion(reader.getValue());
                                }
                                break;
                            case 293:
                                if (!reader.isEmpty()) {
                                    reader.advance();
                                    String line = reader.getValue();
                                    String[] lines = splitLines(line);
                                    if (lines.length > 1) {
                                        addresses.setHomeAddressLine1(lines[0]);
                                        addresses.setHomeAddressLine2(lines[1]);
                                    } else {
                                        addresses.setHomeAddressLine1(lines[0]);
                                    }
                                }
                                break;
                            case 294:
                                if (!reader.isEmpty()) {
                                    reader.advance();
                                    telephones.setHomeFax(reader.getValue());
                                }
                                break;
                            case 295:
                                if (!reader.isEmpty()) {
                                    reader.advance();
                                    telephones.setHomePhone(reader.getValue());
                                }
                                break;
                            case 296:
                                if (!reader.isEmpty()) {
                                    reader.advance();
                                    setJobTitle(reader.getValue());
                                }
                                break;
                            case 297:
                                if (!reader.isEmpty()) {
                                    reader.advance();
                                    setLastName(reader.getValue());
                                }
                                break;
                            case 298:
                                if (!reader.isEmpty()) {
                                    reader.advance();
                                    setMiddleName(reader.getValue());
                                }
                                break;
                            case 299:
                                if (!reader.isEmpty()) {
                                    reader.advance();
                                    telephones.setMobile(reader.getValue());
                                }
                                break;
                            case 300:
                                if (!reader.isEmpty()) {
                                    reader.advance();
                                    putField(20, reader.getValue());
                                }
                                break;
                            case 301:
                                if (!reader.isEmpty()) {
                                    reader.advance();
                                    addresses.setOtherCity(reader.getValue());
                                }
                                break;
                            case 302:
                                if (!reader.isEmpty()) {
                                    reader.advance();
                                    addresses.setOtherCountry(reader.getValue());
                                }
                                break;
                            case 303:
                                if (!reader.isEmpty()) {
                                    reader.advance();
                                    addresses.setOtherPostalCode(reader.getValue());
                                }
                                break;
                            case 304:
                                if (!reader.isEmpty()) {
                                    reader.advance();
                                    addresses.setOtherRegion(reader.getValue());
                                }
                                break;
                            case 305:
                                if (!reader.isEmpty()) {
                                    reader.advance();
                                    addresses.setOtherStreet(reader.getValue());
                                }
                                break;
                            case 306:
                                if (!reader.isEmpty()) {
                                    reader.advance();
                                    telephones.setPager(reader.getValue());
                                }
                                break;
                            case 307:
                                if (!reader.isEmpty()) {
                                    reader.advance();
                                    telephones.setRadioPhone(reader.getValue());
                                }
                                break;
                            case 308:
                                if (!reader.isEmpty()) {
                                    reader.advance();
                                    putField(21, reader.getValue());
                                }
                                break;
                            case 309:
                                if (!reader.isEmpty()) {
                                    reader.advance();
                                    setSuffix(reader.getValue());
                                }
                                break;
                            case 310:
                                if (!reader.isEmpty()) {
                                    reader.advance();
                                    setTitle(reader.getValue());
                                }
                                break;
                            case 311:
                                if (!reader.isEmpty()) {
                                    reader.advance();
                                    setUrl(reader.getValue());
                                }
                                break;
                            case 316:
                                if (!reader.isEmpty()) {
                                    reader.advance();
                                    setPhoto(reader.getValue());
                                }
                                break;
                            case 3077:
                                if (!reader.isEmpty()) {
                                    reader.advance();
                                    putField(23, reader.getValue());
                                }
                                break;
                            case 3078:
                                if (!reader.isEmpty()) {
                                    reader.advance();
                                    putField(24, reader.getValue());
                                }
                                break;
                            case 3079:
                                if (!reader.isEmpty()) {
                                    reader.advance();
                                    putField(28, reader.getValue());
                                }
                                break;
                            case 3080:
                                if (!reader.isEmpty()) {
                                    reader.advance();
                                    putField(29, reader.getValue());
                                }
                                break;
                            case 3081:
                                if (!reader.isEmpty()) {
                                    reader.advance();
                                    putField(30, reader.getValue());
                                }
                                break;
                            case 3082:
                                if (!reader.isEmpty()) {
                                    reader.advance();
                                    putField(10, reader.getValue());
                                }
                                break;
                            case 3083:
                                if (!reader.isEmpty()) {
                                    reader.advance();
                                    telephones.setCompanyPhone(reader.getValue());
                                }
                                break;
                            case 3084:
                                if (!reader.isEmpty()) {
                                    reader.advance();
                                    putField(25, reader.getValue());
                                }
                                break;
                            case 3085:
                                if (!reader.isEmpty()) {
                                    reader.advance();
                                    setNickname(reader.getValue());
                                }
                                break;
                            case 4362:
                                if (!reader.isEmpty()) {
                                    // 4362 is a second way the comment is sent. readEntries writes
                                    // it in that form unless protocolVersion is 1, so the comment
                                    // round-trips in both forms.
                                    setComment(TokenHandler.readTextValue(reader));
                                }
                                break;
                            default:
                        }
                        break;
                    default:
                }
            }
        }
    }

    /**
     * Splits a string to multiple lines by line breaks.
     *
     * @param s String that should be splitted into multiple lines
     * @return A String array containing at least one line
     */
    private static String[] splitLines(String s) {
        // A carriage return is looked for first; only when there is none is a line feed used as
        // the break.
        int newLinePos = s.indexOf('\r');
        if (newLinePos > -1) {
            // For a CR LF pair the split point moves onto the LF. For "a\r\nb" the position goes
            // from 1 to 2, so the first part "a\r" trims to "a" and the rest "\nb" trims to "b".
            if (s.length() > newLinePos + 1 && s.charAt(newLinePos + 1) == '\n') {
                newLinePos++;
            }
        } else {
            newLinePos = s.indexOf('\n');
        }

        String[] lines = null;

        // The first element is everything before the break, trimmed. The rest keeps its leading break
        // character until trimmed below.
        if (newLinePos > -1) {
            lines = new String[2];
            // Text after the first break is not split again: "x\ny\nz" gives "x" and "y\nz".
            lines[0] = s.substring(0, newLinePos).trim();
            String line2 = s.substring(newLinePos);

            if (!StringUtil.isBlank(line2)) {
                line2 = line2.trim();
                if (!StringUtil.isBlank(line2)) {
                    // When the text after the break is blank, for example "x\n", the array still
                    // has length 2 and element 1 stays null.
                    lines[1] = line2;
                }
            }
        } else {
            lines = new String[1];
            lines[0] = s;
        }

        return lines;
    }

    /**
     * Returns the server tags that correspond to a PIM field of the given list.
     *
     * @param list A PIM list
     * @param dataType A constant representing a PIM field
     * @return An array of tag constants; empty for fields without a counterpart
     */
    public static int[] supportedFieldsFor(PIMList list, int dataType) {
        // Maps a PIM field constant to the tags readTokens accepts for it. Two cases depend on
        // which attributes the list supports, so the same field can give different tag sets on
        // different lists.
        switch (dataType) {
            case 100:
                // When attribute 8 is supported, both address tag groups are returned. Otherwise
                // only the second group of five is returned.
                if (list.isSupportedAttribute(100, 8)) {
                    return new int[] {293, 289, 292, 290, 291, 273, 269, 272, 270, 271};
                }
                return new int[] {273, 269, 272, 270, 271};
            case 101:
                return new int[] {264};
            case 103:
                return new int[] {283, 284, 285};
            case 106:
                return new int[] {287, 298, 297};
            case 109:
                return new int[] {281};
            case 110:
                return new int[] {316};
            case 115: {
                Vector v = new Vector();
                // A tag is added only for each attribute the list supports, so the array can have
                // anywhere from zero to nine entries, in the fixed order checked here.
                if (list.isSupportedAttribute(115, 512)) {
                    v.addElement(new Integer(275));
                }
                if (list.isSupportedAttribute(115, 4)) {
                    v.addElement(new Integer(274));
                }
                if (list.isSupportedAttribute(115, 8)) {
                    v.addElement(new Integer(295));
                }
                if (list.isSupportedAttribute(115, 16)) {
                    v.addElement(new Integer(299));
                }
                if (list.isSupportedAttribute(115, 16777216)) {
                    v.addElement(new Integer(288));
                }
                if (list.isSupportedAttribute(115, 33554432)) {
                    v.addElement(new Integer(268));
                }
                if (list.isSupportedAttribute(115, 64)) {
                    v.addElement(new Integer(306));
                }
                if (list.isSupportedAttribute(115, 1)) {
                    v.addElement(new Integer(263));
                }
                if (list.isSupportedAttribute(115, 2)) {
                    v.addElement(new Integer(276));
                }
                // Vector holds Integer objects, so the entries are unboxed into a plain int array.
                int[] result = new int[v.size()];
                for (int i = 0; i < result.length; i++) {
                    result[i] = ((Integer) v.elementAt(i)).intValue();
                }
                return result;
            }
            case 116:
                return new int[] {296};
            case 118:
                return new int[] {311};
            case 102:
            case 104:
            case 105:
            case 107:
            case 108:
            case 111:
            case 112:
            case 113:
            case 114:
            case 117:
            default:
                // The listed cases and any other constant have no tag, so an empty array is
                // returned rather than null.
                return new int[0];
        }
    }

    /**
     * Reads the values of a PIM contact into this card.
     *
     * @param    l a PIMList containing the PIM record
     * @param    pimItem a PIMItem containing the PIM record
     */
    public final void exportItem(PIMList l, PIMItem pimItem) {
        // Both arguments must be the contact subtypes. Otherwise an IllegalArgumentException names
        // the class that was received.
        if (!(l instanceof ContactList)) {
            throw new IllegalArgumentException(
                "parameter list of wrong type, was: "
                    + l.getClass().getName()
                    + ", expected: ContactList");
        }

        if (!(pimItem instanceof Contact)) {
            throw new IllegalArgumentException(
                "parameter item of wrong type, was: "
                    + pimItem.getClass().getName()
                    + ", expected: Contact");
        }

        loadFromContact((ContactList) l, (Contact) pimItem);
    }

    /**
     * Reads each supported field of the contact into this card, one guarded block per field. A
     * failure in any block becomes a ContactReadException naming that field, and later fields are
     * not read.
     */
    public void loadFromContact(ContactList cl, Contact c) {
        // The tracer logs entry here and exit in the finally block, so the exit is logged whether
        // the method returns or throws.
        MethodTrace tracer = new MethodTrace("ASContact", "update");
        tracer.logEntry();

        try {
            try {
                // Only the first NAME value is read, and each part is copied only when it is not
                // blank. A blank part therefore leaves the value already held under that key.
                if (cl.isSupportedField(Contact.NAME)) {
                    if (c.countValues(Contact.NAME) > 0) {
                        String[] names = c.getStringArray(Contact.NAME, 0);

                        if (!StringUtil.isBlank(names[Contact.NAME_GIVEN])) {
                            setFirstName(names[Contact.NAME_GIVEN]);
                        }

                        if (!StringUtil.isBlank(names[Contact.NAME_FAMILY])) {
                            setLastName(names[Contact.NAME_FAMILY]);
                        }

                        if (!StringUtil.isBlank(names[Contact.NAME_OTHER])) {
                            setMiddleName(names[Contact.NAME_OTHER]);
                        }

                        if (!StringUtil.isBlank(names[Contact.NAME_PREFIX])) {
                            setTitle(names[Contact.NAME_PREFIX]);
                        }

                        if (!StringUtil.isBlank(names[Contact.NAME_SUFFIX])) {
                            setSuffix(names[Contact.NAME_SUFFIX]);
                        }
                    }
                }
            } catch (Exception e1) {
                throw new ContactReadException("Error getting NAME field.");
            }

            try {
                if (cl.isSupportedField(Contact.NICKNAME)) {
                    // Unlike the name parts, a single-value field with no value is set to "", so
                    // an earlier value is cleared. NOTE, ORG, TITLE, PHOTO, BIRTHDAY and URL
                    // follow the same pattern.
                    if (c.countValues(Contact.NICKNAME) > 0) {
                        setNickname(c.getString(Contact.NICKNAME, 0));
                    } else {
                        setNickname("");
                    }
                }
            } catch (Exception e) {
                throw new ContactReadException("Error getting NICKNAME field.");
            }

            try {
                if (cl.isSupportedField(Contact.NOTE)) {
                    if (c.countValues(Contact.NOTE) > 0) {
                        setComment(c.getString(Contact.NOTE, 0));
                    } else {
                        setComment("");
                    }
                }
            } catch (Exception e2) {
                throw new ContactReadException("Error getting NOTE field.");
            }

            try {
                if (cl.isSupportedField(Contact.ORG)) {
                    if (c.countValues(Contact.ORG) > 0) {
                        setOrganization(c.getString(Contact.ORG, 0));
                    } else {
                        setOrganization("");
                    }
                }
            } catch (Exception e3) {
                throw new ContactReadException("Error getting ORG field.");
            }

            try {
                if (cl.isSupportedField(Contact.TITLE)) {
                    if (c.countValues(Contact.TITLE) > 0) {
                        setJobTitle(c.getString(Contact.TITLE, 0));
                    } else {
                        setJobTitle("");
                    }
                }
            } catch (Exception e4) {
                throw new ContactReadException("Error getting TITLE field.");
            }

            try {
                if (cl.isSupportedField(Contact.PHOTO)) {
                    if (c.countValues(Contact.PHOTO) > 0) {
                        // The photo bytes are stored as a string so they can sit in fields like
                        // every other value. storeFields turns them back into bytes with
                        // ISO-8859-1.
                        byte[] photo = c.getBinary(Contact.PHOTO, 0);

                        if (photo != null) {
                            // each byte becomes one char of the stored string
                            char[] chars = new char[photo.length];
                            // Masking with 0xFF keeps each char in the range 0 to 255. For
                            // example, byte -1 becomes char 255, which ISO-8859-1 turns back into
                            // byte -1.
                            for (int i = 0; i < photo.length; i++) {
                                chars[i] = (char) (photo[i] & 0xFF);
                            }
                            setPhoto(String.valueOf(chars));
                        } else {
                            setPhoto("");
                        }
                    } else {
                        setPhoto("");
                    }
                }
            } catch (Exception e5) {
                throw new ContactReadException("Error getting PHOTO field.");
            }

            try {
                if (cl.isSupportedField(Contact.BIRTHDAY)) {
                    if (c.countValues(Contact.BIRTHDAY) > 0) {
                        TimeZone tz = TimeZone.getDefault();
                        Date date = new Date(c.getDate(Contact.BIRTHDAY, 0));
                        // A birthday stored at local midnight is first moved to midnight UTC, as
                        // the write side stores it; one already at midnight UTC is kept.
                        date = PimItemHandler.toMidnight(tz, date);
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(date);
                        // The zone's offset for the calendar date of the midnight value is read
                        // from the default zone, so daylight saving on that date is included.
                        int offset = tz.getOffset(1, cal.get(1), cal.get(2), cal.get(5), cal.get(7), cal.get(14));

                        // The offset is taken off before formatting in GMT. With an offset of
                        // 3600000 ms, a date at 00:00 UTC becomes 23:00 UTC on the day before.
                        date = new Date(date.getTime() - offset);

                        setBirthday(
                            DateUtil.formatDate(
                                date, "yyyy-MM-ddTHH:mm:ss.000Z", TimeZone.getTimeZone("GMT")));
                    } else {
                        setBirthday("");
                    }
                }
            } catch (Exception e6) {
                throw new ContactReadException("Error getting BIRTHDAY field.");
            }

            try {
                if (cl.isSupportedField(Contact.URL)) {
                    if (c.countValues(Contact.URL) > 0) {
                        setUrl(c.getString(Contact.URL, 0));
                    } else {
                        setUrl("");
                    }
                }
            } catch (Exception e7) {
                throw new ContactReadException("Error getting URL field.");
            }

            try {
                // Categories are copied only when the contact has at least one. With none, field
                // 18 keeps its earlier value.
                String[] categories = c.getCategories();
                if (categories.length > 0) {
                    Vector v = new Vector();
                    for (int i = 0; i < categories.length; i++) {
                        v.addElement(categories[i]);
                    }
                    // The names are joined with commas, using a backslash as the escape character,
                    // the same characters readEntries splits field 18 with.
                    setCategories(StringUtil.join(v, ',', '\\'));
                }
            } catch (Exception e8) {
                throw new ContactReadException("Error getting categories.");
            }

            try {
                // A missing sub-record is built here with its no-argument constructor and stored
                // only after it has loaded successfully. If loading fails, the field stays null.
                if (telephones == null) {
                    ContactPhoneNumbers record = new ContactPhoneNumbers();

                    record.loadFromContact(cl, c);

                    telephones = record;
                } else {
                    telephones.loadFromContact(cl, c);
                }
            } catch (Exception e8) {
                throw new ContactReadException("Error getting telephone numbers.");
            }

            try {
                if (addresses == null) {
                    ContactAddresses record = new ContactAddresses();

                    record.loadFromContact(cl, c);

                    addresses = record;
                } else {
                    addresses.loadFromContact(cl, c);
                }
            } catch (Exception e9) {
                throw new ContactReadException("Error getting postal addresses.");
            }

            try {
                if (emails == null) {
                    EmailList list = new EmailList();

                    list.loadFromContact(cl, c);

                    emails = list;
                } else {
                    // An existing email list is cleared by hand when the contact has no EMAIL
                    // value, so old addresses from a previous load do not remain.
                    if (c.countValues(Contact.EMAIL) > 0) {
                        emails.loadFromContact(cl, c);
                    } else {
                        emails.setEmail1("");
                        emails.setEmail2("");
                        emails.setEmail3("");
                    }
                }
            } catch (Exception e10) {
                throw new ContactReadException("Error getting email addresses.");
            }

        } catch (Throwable t) {
            // Each ContactReadException from the blocks above, and anything else thrown, is
            // rethrown unchanged without a throws clause.
            throw sneakyThrow(t);
        } finally {
            // Runs on both return and throw, so the entry and exit logs stay paired.
            tracer.exit();
        }
    }

    /**
     * Writes the values of this card into a PIM contact.
     *
     * @param    l a PIMList containing the PIM record
     * @param    pimItem a PIMItem containing the PIM record
     */
    public final void importItem(PIMList l, PIMItem pimItem) {
        // The same type checks as exportItem, followed by the write into the contact.
        if (!(l instanceof ContactList)) {
            throw new IllegalArgumentException(
                "parameter list of wrong type, was: "
                    + l.getClass().getName()
                    + ", expected: ContactList");
        }

        if (!(pimItem instanceof Contact)) {
            throw new IllegalArgumentException(
                "parameter item of wrong type, was: "
                    + pimItem.getClass().getName()
                    + ", expected: Contact");
        }

        storeFields((ContactList) l, (Contact) pimItem);
    }

    /**
     * Writes each value into the contact when the list supports that field. When it does not, the
     * value goes through putField into rawFields, so writeState keeps it. Each block turns its
     * failure into a ConfigException naming the field and stops the remaining writes.
     */
    private void storeFields(ContactList cl, Contact c) {
        try {
            try {
                if (cl.isSupportedField(Contact.NAME)) {
                    // The array is sized by the list, and only indices 3, 1 and 0 are filled, from
                    // keys 2, 3 and 5. All other slots stay null.
                    String[] names = new String[((PIMList) cl).stringArraySize(Contact.NAME)];
                    names[3] = getValue(2);
                    names[1] = getValue(3);
                    // Keys 4 and 6 are not put into the name array. They are kept in rawFields
                    // instead, and only when not blank.
                    putField(4, getValue(4));
                    names[0] = getValue(5);
                    putField(6, getValue(6));

                    // All NAME values are removed before the new one is added, so the contact ends
                    // up with exactly one name.
                    PimUtil.removeAllValues((PIMItem) c, Contact.NAME);

                    c.addStringArray(Contact.NAME, Contact.ATTR_NONE, names);
                } else {
                    // Without NAME support, only keys 3 and 5 are kept, in rawFields.
                    putField(3, getValue(3));
                    putField(5, getValue(5));
                }
            } catch (Exception e2) {
                throw new ConfigException("Error setting NAME field.");
            }

            try {
                if (cl.isSupportedField(Contact.NICKNAME)) {
                    // An existing first value is overwritten in place. Otherwise a new one is
                    // added, so this never creates a second NICKNAME value.
                    if (c.countValues(Contact.NICKNAME) > 0) {
                        c.setString(Contact.NICKNAME, 0, Contact.ATTR_NONE, getValue(26));
                    } else {
                        c.addString(Contact.NICKNAME, Contact.ATTR_NONE, getValue(26));
                    }
                } else {
                    putField(26, getValue(26));
                }
            } catch (Exception e1) {
                throw new ConfigException("Error setting NICKNAME field.");
            }

            try {
                if (cl.isSupportedField(Contact.NOTE)) {
                    String note = getValue(9);

                    // CR LF pairs in the note become single LF characters before storing;
                    // loadFromContact does not convert them back.
                    if (note.indexOf("\r\n") != -1) {
                        note = StringUtil.replace(note, "\r\n", "\n");
                    }
                    if (c.countValues(Contact.NOTE) > 0) {
                        c.setString(Contact.NOTE, 0, Contact.ATTR_NONE, note);
                    } else {
                        c.addString(Contact.NOTE, Contact.ATTR_NONE, note);
                    }
                } else {
                    putField(9, getValue(9));
                }
            } catch (Exception e) {
                throw new ConfigException("Error setting NOTE field.");
            }

            try {
                if (cl.isSupportedField(Contact.ORG)) {
                    if (c.countValues(Contact.ORG) > 0) {
                        c.setString(Contact.ORG, 0, Contact.ATTR_NONE, getValue(8));
                    } else {
                        c.addString(Contact.ORG, Contact.ATTR_NONE, getValue(8));
                    }
                } else {
                    putField(8, getValue(8));
                }
            } catch (Exception e9) {
                throw new ConfigException("Error setting ORG field.");
            }

            try {
                if (cl.isSupportedField(Contact.TITLE)) {
                    if (c.countValues(Contact.TITLE) > 0) {
                        c.setString(Contact.TITLE, 0, Contact.ATTR_NONE, getValue(12));
                    } else {
                        c.addString(Contact.TITLE, Contact.ATTR_NONE, getValue(12));
                    }
                } else {
                    putField(12, getValue(12));
                }
            } catch (Exception e8) {
                throw new ConfigException("Error setting TITLE field.");
            }

            try {
                if (cl.isSupportedField(Contact.PHOTO)) {
                    String photo = getValue(22);
                    // getBytes uses ISO-8859-1, so each char gives back one byte. An empty string
                    // gives a zero-length array, which leads to the removal below.
                    byte[] photoData = photo.getBytes("ISO-8859-1");

                    // A non-empty photo replaces or adds value 0. An empty one removes value 0 if
                    // present.
                    if (photoData != null && photoData.length > 0) {
                        if (c.countValues(Contact.PHOTO) > 0) {
                            c.setBinary(Contact.PHOTO, 0, Contact.ATTR_NONE, photoData, 0, photoData.length);
                        } else {
                            c.addBinary(Contact.PHOTO, Contact.ATTR_NONE, photoData, 0, photoData.length);
                        }
                    } else {
                        if (c.countValues(Contact.PHOTO) > 0) {
                            c.removeValue(Contact.PHOTO, 0);
                        }
                    }
                } else {
                    putField(22, getValue(22));
                }
            } catch (Exception e7) {
                throw new ConfigException("Error setting PHOTO field.");
            }

            try {
                if (cl.isSupportedField(Contact.BIRTHDAY)) {
                    if (!StringUtil.isBlank(getValue(17))) {
                        // parseUtcDate throws ValueException for text it cannot parse, and the
                        // separate catch below reports that case with its own message.
                        Date d = DateUtil.parseUtcDate(getValue(17));
                        // The parsed date goes through toMidnight in the default zone before
                        // storing, the counterpart of the adjustment made when the birthday is
                        // read.
                        d = PimItemHandler.toMidnight(TimeZone.getDefault(), d);

                        if (c.countValues(Contact.BIRTHDAY) > 0) {
                            c.setDate(Contact.BIRTHDAY, 0, Contact.ATTR_NONE, d.getTime());
                        } else {
                            c.addDate(Contact.BIRTHDAY, Contact.ATTR_NONE, d.getTime());
                        }
                    } else {
                        // A blank birthday removes every BIRTHDAY value from the contact.
                        PimUtil.removeAllValues((PIMItem) c, Contact.BIRTHDAY);
                    }
                } else {
                    putField(17, getValue(17));
                }
            } catch (ValueException e12) {
                // Checked before the general catch, so a parse failure gets its own message
                // instead of the generic one.
                throw new ConfigException("Birthday could not be parsed.");
            } catch (Exception e4) {
                throw new ConfigException("Error setting BIRTHDAY field.");
            }

            try {
                if (cl.isSupportedField(Contact.URL)) {
                    if (c.countValues(Contact.URL) > 0) {
                        c.setString(Contact.URL, 0, Contact.ATTR_NONE, getValue(11));
                    } else {
                        c.addString(Contact.URL, Contact.ATTR_NONE, getValue(11));
                    }
                } else {
                    putField(11, getValue(11));
                }
            } catch (Exception e3) {
                throw new ConfigException("Error setting URL field.");
            }

            try {
                // Every old category is removed first, so the contact ends up in exactly the
                // categories of field 18.
                String[] oldCategories = c.getCategories();
                for (int i = 0; i < oldCategories.length; i++) {
                    c.removeFromCategory(oldCategories[i]);
                }
                // Field 18 is split at unescaped commas, with backslash as the escape character,
                // matching the join used in loadFromContact and readTokens.
                Vector newCategories = StringUtil.splitEscaped(getValue(18), ',', '\\');
                Enumeration enu = newCategories.elements();
                while (enu.hasMoreElements()) {
                    String category = (String) enu.nextElement();
                    // A category the list does not know is added to the list first. If that fails,
                    // a warning is logged and the contact is not put into that category, while the
                    // rest still are.
                    if (!cl.isCategory(category)) {
                        try {
                            ((PIMList) cl).addCategory(category);
                        } catch (Exception e) {
                            AppLog.logWarn("No space available to add category " + category);
                            continue;
                        }
                    }
                    c.addToCategory(category);
                }

            } catch (Exception e6) {
                throw new ConfigException("Error setting categories.");
            }

            try {
                // The sub-records are written last and in this order: emails, telephones,
                // addresses. The telephone record also receives this card.
                this.emails.storeFields(cl, c);
            } catch (Exception e5) {
                throw new ConfigException("Error setting email addresses.");
            }

            try {
                this.telephones.writeContact(cl, c, this);
            } catch (Exception e5) {
                throw new ConfigException("Error setting telephone numbers.");
            }

            try {
                this.addresses.saveToContact(cl, c);
            } catch (Exception e5) {
                throw new ConfigException("Error setting postal addresses.");
            }

        } catch (Throwable t) {
            // Each ConfigException raised above, or anything else thrown, goes to the caller
            // unchanged and undeclared.
            throw sneakyThrow(t);
        }
    }

    /**
     * Write the object to a WbxmlWriter.
     *
     * @param wbxmlWriter a WbxmlWriter to write this object to
     * @param protocolInfo selects how the note is written
     */
    public final void readEntries(WbxmlWriter wbxmlWriter, ProtocolInfo protocolInfo)
            throws IOException {
        MethodTrace tracer = new MethodTrace("ASContact", "writeTo");
        tracer.logEntry();

        try {
            // The whole card is written inside element 29, which the final endElement closes. The
            // order of the tags below is the order they appear in the stream.
            wbxmlWriter.startElement(29);
            // When key 1 is blank, a display value is derived for this write only; it is not
            // stored back into fields.
            String fileAs = getValue(1);
            if (StringUtil.isBlank(fileAs)) {
                String firstName = getValue(3);
                String lastName = getValue(5);
                String company = getValue(8);
                if (StringUtil.isBlank(firstName) && StringUtil.isBlank(lastName)) {
                    if (!StringUtil.isBlank(company)) {
                        fileAs = company;
                    } else {
                        fileAs = "";
                    }
                } else if (StringUtil.isBlank(firstName) || StringUtil.isBlank(lastName)) {
                    if (!StringUtil.isBlank(firstName)) {
                        fileAs = firstName;
                    } else {
                        fileAs = lastName;
                    }
                } else {
                    // Both names present: first "X" and last "Y" give "Y, X". With one name only,
                    // that name is used. With neither, the organization is used, or "" when that
                    // is blank too.
                    fileAs = lastName + ", " + firstName;
                }
            }
            wbxmlWriter.writeOptionalString(286, fileAs);
            wbxmlWriter.writeOptionalString(310, getValue(2));
            wbxmlWriter.writeOptionalString(287, getValue(3));
            wbxmlWriter.writeOptionalString(298, getValue(4));
            wbxmlWriter.writeOptionalString(297, getValue(5));
            wbxmlWriter.writeOptionalString(309, getValue(6));
            wbxmlWriter.writeOptionalString(281, getValue(8));
            wbxmlWriter.writeOptionalString(3082, getValue(10));
            wbxmlWriter.writeOptionalString(311, getValue(11));
            wbxmlWriter.writeOptionalString(296, getValue(12));
            // A non-blank comment is sent as 265 when protocolVersion is 1. Otherwise it is
            // wrapped in 4362, with 4358 set to "1" and the text in 4363.
            if (!StringUtil.isBlank(getValue(9))) {
                if (protocolInfo.protocolVersion == 1) {
                    wbxmlWriter.writeOptionalString(265, getValue(9));
                } else {
                    wbxmlWriter.startElement(4362);
                    wbxmlWriter.writeString(4358, "1");
                    wbxmlWriter.writeString(4363, getValue(9));
                    wbxmlWriter.endElement();
                }
            } else if (protocolInfo.protocolVersion == 1) {
                // A blank comment is still written, as a bare token through writeToken, in
                // whichever of the two forms the protocol version selects.
                wbxmlWriter.writeToken(265);
            } else {
                wbxmlWriter.startElement(4362);
                wbxmlWriter.writeString(4358, "1");
                wbxmlWriter.writeToken(4363);
                wbxmlWriter.endElement();
            }

            // The sub-records are written here with no null check, so a card must have been filled
            // by readTokens, loadFromContact or applyRawFields before this call.
            this.telephones.writeTo(wbxmlWriter);

            this.emails.writeTo(wbxmlWriter);

            this.addresses.writeTo(wbxmlWriter);

            wbxmlWriter.writeOptionalString(3079, getValue(28));
            wbxmlWriter.writeOptionalString(3080, getValue(29));

            wbxmlWriter.writeOptionalString(3081, getValue(30));
            wbxmlWriter.writeOptionalString(3084, getValue(25));
            wbxmlWriter.writeOptionalString(261, getValue(13));
            wbxmlWriter.writeOptionalString(262, getValue(14));

            wbxmlWriter.writeOptionalString(264, getValue(17));

            // Each part of field 18, split at unescaped commas, becomes one 278 element inside a
            // single 277 element. That is the shape readTokens collects back into field 18.
            String categories = getValue(18);
            if ((categories != null) && (categories != "")) {
                Vector v = StringUtil.splitEscaped(categories, ',', '\\');
                if (v.size() > 0) {
                    wbxmlWriter.startElement(277);
                    for (int i = 0; i < v.size(); i++) {
                        wbxmlWriter.writeString(278, (String) v.elementAt(i));
                    }
                    wbxmlWriter.endElement();
                }
            }
            // Field 19 holds the escaped, comma-joined text built by readCategories, and it is
            // split by hand below into 280 elements inside 279.
            String value = getValue(19);
            if (value != null && value != "") {
                // split at unescaped commas, dropping the escape characters
                int lastPos = 0;
                Vector cats = new Vector();
                StringBuffer buff = new StringBuffer();
                // A backslash makes the next character literal, and an unescaped comma ends a
                // part. For example, a\,b,c gives "a,b" and "c"; ",a" gives "" and "a"; and a
                // trailing backslash is dropped.
                while (lastPos < value.length()) {
                    if (value.charAt(lastPos) == '\\') {
                        lastPos++;
                        if (lastPos < value.length()) {
                            buff.append(value.charAt(lastPos++));
                        }
                        continue;
                    }
                    if (value.charAt(lastPos) == ',') {
                        cats.addElement(buff.toString());
                        buff = new StringBuffer();
                        lastPos++;

                        continue;
                    }
                    buff.append(value.charAt(lastPos++));
                }
                // The last part is added only when it is not empty, so "a," gives just "a".
                if (buff.length() > 0) {
                    cats.addElement(buff.toString());
                }
                if (cats.size() > 0) {
                    wbxmlWriter.startElement(279);
                    for (int i = 0; i < cats.size(); i++) {
                        wbxmlWriter.writeString(280, (String) cats.elementAt(i));
                    }
                    wbxmlWriter.endElement();
                }
            }
            wbxmlWriter.writeOptionalString(3077, getValue(23));
            wbxmlWriter.writeOptionalString(282, getValue(27));
            wbxmlWriter.writeOptionalString(3078, getValue(24));

            wbxmlWriter.writeOptionalString(3085, getValue(26));
            wbxmlWriter.writeOptionalString(300, getValue(20));

            wbxmlWriter.writeOptionalString(316, getValue(22));

            wbxmlWriter.writeOptionalString(308, getValue(21));

            // Closes element 29. The finally block then logs the exit, even when a write throws
            // IOException.
            wbxmlWriter.endElement();
        } finally {
            tracer.exit();
        }
    }

    /**
     * Returns true for all contact cards.
     */
    public final boolean isSupported() {
        return true;
    }

    /**
     * Keeps a non-blank value in the raw field store, logging every field other than 1.
     */
    final void putField(int tag, String value) {
        // Blank values are dropped, so a blank value never replaces a value already stored under
        // the same tag.
        if (StringUtil.isBlank(value)) {
            return;
        }

        switch (tag) {
            case 1:
                break;
            default:
                // Only tag 1 is stored without a warning; all other tags are logged together with
                // their value.
                AppLog.logWarn("Server sent unsupported field: " + tag + ", value: " + value);
        }

        // The value goes only into rawFields. getValue reads fields, so the value is visible to it
        // only after applyRawFields.
        rawFields.put(tag, value);
    }

    /**
     * Writes the raw fields of this contact card to a data stream.
     *
     * @param dataOut the stream to write to
     */
    public final void writeState(DataOutputStream dataOut) {
        try {
            try {
                // Only rawFields is serialized; fields and the sub-records are not, so after
                // readState they are rebuilt with applyRawFields.
                RecordSerializer.writeObject(rawFields, dataOut);
            } catch (Exception e) {
                // Any failure is turned into an IOException carrying only the original message. It
                // is then rethrown undeclared, because this method has no throws clause.
                throw new IOException(e.getMessage());
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Reads the raw fields of this contact card from a data stream.
     *
     * @param dataIn the stream to read from
     * @throws IOException if an I/O error occurs
     */
    public final void readState(DataInputStream dataIn) throws IOException {
        try {
            // The deserialized object replaces rawFields; fields is not touched here. If the
            // object is not an IntKeyedMap, the ClassCastException also becomes an IOException.
            rawFields = (IntKeyedMap) RecordSerializer.readObject(dataIn);
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Lets the telephone and address data read from the raw field store, then copies all raw
     * fields to the normal data store.
     */
    public final void applyRawFields() {
        // Missing sub-records are built with their no-argument constructors. Unlike readTokens,
        // existing ones are reused rather than replaced.
        if (telephones == null) {
            telephones = new ContactPhoneNumbers();
        }

        telephones.readFrom(rawFields);

        if (addresses == null) {
            addresses = new ContactAddresses();
        }
        addresses.readFrom(rawFields);

        // Every raw entry is copied into fields, overwriting any value already held under the same
        // key, while rawFields itself keeps all its entries.
        IntEnumeration iter = rawFields.keyEnumeration();
        while (iter.hasMoreElements()) {
            int field = iter.nextInt();
            Object value = rawFields.getValue(field);
            fields.put(field, value);
        }
    }

    /** Returns a human-readable representation of this object. */
    public String toString() {
        // Shows uid and recordIndex as they are, so after readTokens this prints null and -1,
        // followed by field 1 or "".
        return "Contact ID: "
                + uid
                + "/"
                + recordIndex
                + ", Name: "
                + getValue(1);
    }

    /** Rethrows any throwable without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because of erasure, the cast to T is not checked at run time, and the original throwable
        // is thrown as it is. At call sites T is inferred as an unchecked type, so no throws
        // clause is needed. The declared return type lets callers write "throw sneakyThrow(t)", so
        // the compiler sees the method end there; no value is ever returned.
        throw (T) thrown;
    }
}
