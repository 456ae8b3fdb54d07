/*
 * Copies a contact's phone-number values between a PIM Contact, its own string fields, a WBXML
 * writer and a keyed map. loadFromContact fills the fields from the contact's TEL values by
 * attribute bit, plus one extra URL field, and writeContact writes them back, handing each value
 * the list cannot hold to a ContactCard under a numeric key. readFrom pulls those same keys back
 * out of an IntKeyedMap, and writeTo emits all twelve fields. Some setters store into a field and
 * others forward straight to the sink card, so sink has to be set through the one-argument
 * constructor before the forwarding setters are called.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.FieldFullException;
import javax.microedition.pim.PIMItem;
import javax.microedition.pim.PIMList;

public final class ContactPhoneNumbers extends ContactCard {

    public ContactPhoneNumbers() {

        super();
    }
    
    /**
     * Keeps contactBase as sink, the card that setAssistantPhone, setCarPhone, setCompanyPhone and
     * setHomeFax forward to.
     */
    public ContactPhoneNumbers(ContactCard contactBase) {
        
        super();
        this.sink = contactBase;
    }
    
    /**
     * Five fields are always overwritten and get an empty string when no TEL value carries their
     * bit, while fax and mobile keep any earlier value in that case.
     */
    public final void loadFromContact(ContactList contactList, Contact contact) {
        // Read the phone numbers by their attribute
        this.displayName = readAttribute(contact, 512);
        this.phone = readAttribute(contact, 4);
        this.nickname = readAttribute(contact, 8);
        this.organization = readAttribute(contact, 16);

        this.email = readAttribute(contact, 64);

        // These are only taken over when the contact has a value
        String temp;
        // An empty read leaves the current fax unchanged, so a value set earlier through
        // setHomePhone2 or readFrom survives a contact without one.
        if (!StringUtil.isEmpty(temp = readAttribute(contact, 16777216))) {
            this.fax = temp;
        }

        if (!StringUtil.isEmpty(temp = readAttribute(contact, 33554432))) {
            this.mobile = temp;
        }
        
        // The URL field is read only when the list supports it and the contact holds at least one
        // value; only index 0 is used, and otherwise url is left as it was.
        if (((PIMList)contactList).isSupportedField(20000932)) {
            int count = contact.countValues(20000932);
            if (count > 0) {
                this.url = ((PIMItem)contact).getString(20000932, 0);
            }
        }
        
    }
    
    /**
     * Every value the list rejects goes to contactBase under the same key that readFrom
     * consumes, so the two key sets must stay in step.
     */
    public final void writeContact(ContactList contactList, Contact contact, ContactCard contactBase) {
        
        // Drop the existing phone numbers before writing them again
        PimUtil.removeAllValues(contact, Contact.TEL);

        // Values the list cannot hold are handed to contactBase instead
        try {
            // Both a false return (attribute not supported on TEL) and a FieldFullException from
            // addString send the value to key 38; an empty value returns true, so nothing is
            // handed off for it.
            if(!writeAttribute(contactList, contact, this.displayName, 512)) {
                contactBase.putField(38, displayName);
            }
        } catch (FieldFullException e) {
            contactBase.putField(38, displayName);
        }

        try {
            // Same pattern for each remaining number: phone 42, nickname 39, organization 40,
            // email 41, fax 32, mobile 31.
            if(!writeAttribute(contactList, contact, this.phone, 4)) {
                contactBase.putField(42, phone);
            }
        } catch (FieldFullException e) {
            contactBase.putField(42, phone);
        }

        try {
            if (!writeAttribute(contactList, contact, this.nickname, 8)) {
                contactBase.putField(39, nickname);
            }
        } catch (FieldFullException e) {
            contactBase.putField(39, nickname);
        }

        try {
            if (!writeAttribute(contactList, contact, this.organization, 16)) {
                contactBase.putField(40, organization);
            }
        } catch (FieldFullException e) {
            contactBase.putField(40, organization);
        }

        try {
            if (!writeAttribute(contactList, contact, this.email, 64)) {
                contactBase.putField(41, email);
            }
        } catch (FieldFullException e) {
            contactBase.putField(41, email);
        }

        try {
            if (!writeAttribute(contactList, contact, fax, 16777216)) {
                contactBase.putField(32, fax);
            }
        } catch (FieldFullException e) {
            contactBase.putField(32, fax);
        }

        try {
            if (!writeAttribute(contactList, contact, mobile, 33554432)) {
                contactBase.putField(31, mobile);
            }
        } catch (FieldFullException e) {
            contactBase.putField(31, mobile);
        }

        // When the list supports the URL field, a non-empty url replaces value 0 or is added as
        // the first value, and an empty one clears the field; otherwise url goes to key 37 even if
        // it is empty.
        if (((PIMList)contactList).isSupportedField(20000932)) {
            if (!StringUtil.isEmpty(url))
            {
                int count = contact.countValues(20000932);
                if (count > 0) {
                    contact.setString(20000932, 0, 0, url);
                } else {
                    contact.addString(20000932, 0, url);
                }
            } else {
                PimUtil.removeAllValues(contact, 20000932);
            }
        } else {
            contactBase.putField(37, url);
        }


    }

    
    /**
     * Returns the first phone number of the contact that carries the given attribute.
     *
     * @param contact
     * @param attributeType
     * @return the phone number, or an empty string if there is none
     */
    private static String readAttribute(Contact contact, int attributeType) {
        // Scans TEL values in index order and returns the first whose attribute mask shares any
        // bit with attributeType; for example a value with attributes 4|8 = 12 answers both the
        // read for 4 and the read for 8, so phone and nickname get the same string.
        int count = contact.countValues(Contact.TEL);
        String tempName;
        for (int i = 0; i < count; i++) {
            int tempAttributes = contact.getAttributes(Contact.TEL, i);
            if ((tempAttributes & attributeType) > 0) {
                tempName = contact.getString(Contact.TEL, i);
                return tempName;
            }
        }
        return "";
    }


    /**
     * Adds a phone number with the given attribute to the contact.
     *
     * @param contactList
     * @param contact
     * @param attributeValue
     * @param attributeType
     * @return false if the list does not support the attribute, else true
     */
    private static boolean writeAttribute(ContactList contactList, Contact contact, String attributeValue,  int attributeType) {
        // A false result is the only signal callers use to hand the value to contactBase;
        // addString may still throw FieldFullException, which the caller catches.
        if (!((PIMList)contactList).isSupportedAttribute(Contact.TEL, attributeType)) {
            return false;
        }
        // An empty value counts as written and adds nothing, relying on writeContact having
        // already removed the old TEL values.
        if(StringUtil.isEmpty(attributeValue)) {
            return true;
        }
        contact.addString(Contact.TEL, attributeType, attributeValue);
        return true;
    }

    /**
     * Birthday, note, photo and title reach this point only through readFrom.
     */
    public final void writeTo(WbxmlWriter wbxmlEncoder) throws IOException {
        
        // Each of the twelve fields goes out in this order under its own tag; these tag numbers
        // are separate from the map keys used by readFrom and writeContact.
        wbxmlEncoder.writeOptionalString(275, this.displayName);
        wbxmlEncoder.writeOptionalString(295, this.nickname);
        wbxmlEncoder.writeOptionalString(299, this.organization);
        wbxmlEncoder.writeOptionalString(274, this.phone);
        wbxmlEncoder.writeOptionalString(263, this.birthday);
        wbxmlEncoder.writeOptionalString(268, this.mobile);
        wbxmlEncoder.writeOptionalString(276, this.note);
        wbxmlEncoder.writeOptionalString(3083, this.photo);
        wbxmlEncoder.writeOptionalString(288, this.fax);
        wbxmlEncoder.writeOptionalString(294, this.title);
        wbxmlEncoder.writeOptionalString(306, this.email);
        wbxmlEncoder.writeOptionalString(307, this.url);
    }

    /**
     * Each key found is copied into its field and then removed, so the map is left holding only
     * keys this class does not use; keys 33 to 36 are the ones the forwarding setters put into the
     * sink card. A value that is not a String throws ClassCastException.
     */
    public final void readFrom(IntKeyedMap contactController) {
        
        if (contactController.hasKey(38)) {
            displayName = ((String) contactController.getValue(38));
            contactController.remove(38);
        }
        if (contactController.hasKey(39)) {
            nickname = ((String) contactController.getValue(39));
            contactController.remove(39);
        }
        if (contactController.hasKey(40)) {
            organization = ((String) contactController.getValue(40));
            contactController.remove(40);
        }
        if (contactController.hasKey(41)) {
            email = ((String) contactController.getValue(41));
            contactController.remove(41);
        }
        if (contactController.hasKey(42)) {
            phone = ((String) contactController.getValue(42));
            contactController.remove(42);
        }
        if (contactController.hasKey(32)) {
            fax = ((String) contactController.getValue(32));
            contactController.remove(32);
        }
        if (contactController.hasKey(31)) {
            mobile = ((String) contactController.getValue(31));
            contactController.remove(31);
        }
        if (contactController.hasKey(33)) {
            birthday = ((String) contactController.getValue(33));
            contactController.remove(33);
        }
        if (contactController.hasKey(34)) {
            note = ((String) contactController.getValue(34));
            contactController.remove(34);
        }
        if (contactController.hasKey(35)) {
            photo = ((String) contactController.getValue(35));
            contactController.remove(35);
        }
        if (contactController.hasKey(36)) {
            title = ((String) contactController.getValue(36));
            contactController.remove(36);
        }
        if (contactController.hasKey(37)) {
         url = ((String)contactController.getValue(37));
          contactController.remove(37);
       }

    }

    /**
     * Forwards without storing, so writeTo does not see this birthday.
     */
    public final void setAssistantPhone(String birthday) {
        sink.putField(33, birthday);
    }

    public final void setWorkPhone(String displayName) {
        this.displayName = displayName;
    }

    public final void setWorkPhone2(String mobile) {
        this.mobile = mobile;
    }

    public final void setFax(String phoneWork) {
        this.phone = phoneWork;
    }

    public final void setCarPhone(String note) {
        // Stores nothing locally; key 34 is the one readFrom later copies into note.
        sink.putField(34, note);
    }

    public final void setCompanyPhone(String photo) {
        sink.putField(35, photo);
    }

    public final void setHomePhone(String nickname) {
        this.nickname = nickname;
    }

    public final void setHomePhone2(String fax) {
        this.fax = fax;
    }

    public final void setHomeFax(String title) {
        sink.putField(36, title);
    }

    public final void setMobile(String organization) {
        this.organization = organization;
    }

    public final void setPager(String email) {
        this.email = email;
    }

    public final void setRadioPhone(String url) {
        this.url = url;
    }
    

    /**
     * Filled by loadFromContact or the storing setters, and written back by writeContact.
     */
    private String displayName;
    private String nickname;
    private String organization;
    private String email;
    private String phone;
    private String mobile;
    private String fax;
    private String url;
    
    /**
     * Set only by readFrom; loadFromContact and writeContact never touch them.
     */
    private String birthday;
    private String note;
    private String photo;
    private String title;
    
    /**
     * Null unless the one-argument constructor was used.
     */
    private ContactCard sink;
}
