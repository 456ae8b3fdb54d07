/*
 * Wraps a PIM contact as an address entry. The constructor takes the given and family names and
 * one e-mail value, and builds a display comment from the names. It also keeps lower-cased copies
 * of the names and the address for case-insensitive matching.
 */
package unnamed;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;

/**
 * Simple wrapper around a J2ME contact to provide consistent access across the
 * application.
 */
public final class ContactRecord extends Address{
	private String lowerName;
	private String lowerSurname;
	
	public ContactRecord() {
	}
	
	/**
	 * idx selects which e-mail value to read; when the contact holds no more than idx addresses,
	 * the address is left unset.
	 */
	ContactRecord(Contact contact, ContactList pim, int idx) {
		String name=null, surname=null;
		
		if( pim.isSupportedField(Contact.NAME) && 
			contact.countValues(Contact.NAME) > 0 )
		{
			String e[] = contact.getStringArray(Contact.NAME, 0);
			
			if( StringUtil.isEmpty(e[Contact.NAME_GIVEN]) == false)
				name = e[Contact.NAME_GIVEN];
			
			if( StringUtil.isEmpty(e[Contact.NAME_FAMILY]) == false)
				surname = e[Contact.NAME_FAMILY];
		}
		
		if( pim.isSupportedField(Contact.EMAIL) && 
			contact.countValues(Contact.EMAIL) > idx)
		{
			setAddress(contact.getString(Contact.EMAIL, idx));
		}
		
		if(	StringUtil.isEmpty(name) == false ||
			StringUtil.isEmpty(surname) == false)
		{
			
			// With "Ann" and "Lee" the comment is "Ann Lee"; a single name is used as is, and with
			// neither the comment stays unset.
			if( StringUtil.isEmpty(name) == false && 
				StringUtil.isEmpty(surname) == false)
			{
				setComment(name + " " + surname);
			} else if( StringUtil.isEmpty(name) == false)
			{
				setComment(name);
			} else if( StringUtil.isEmpty(surname) == false)
			{
				setComment(surname);
			}
		}
		
		// Missing names become "" rather than null, so the lower-case getters never return null.
		this.lowerName = StringUtil.isEmpty(name) ? "" : name.toLowerCase();
		
		this.lowerSurname = StringUtil.isEmpty(surname) ? "" : surname.toLowerCase();			
	}	
	
	public final String getLowerName() {
		return this.lowerName;
	}
	
	public final String getLowerSurname() {
		return this.lowerSurname;
	}

	/**
	 * The e-mail address in lower case, "" when the contact has none.
	 */
	public final String getLowerAddress() {
		String address = getAddress();
		return address == null ? "" : address.toLowerCase();
	}
}
