/*
 * Holds up to three email addresses for a contact and moves them between a PIM contact and a WBXML
 * writer. Each setter keeps only the address part when its input parses, and otherwise keeps the
 * input as given.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;

public final class EmailList
{
  /**
   * Empty strings, not null, mark an unused slot; storeFields skips empty slots.
   */
  private String emailPrimary = "";
  private String emailSecondary = "";
  private String emailTertiary = "";

  public final void loadFromContact(ContactList contactList, Contact contact)
  {
    if(contactList.isSupportedField(Contact.EMAIL))
    {
      // Only the first three values fill slots, and values past index 2 are read and ignored;
      // slots with no matching value keep their previous content.
      int count = contact.countValues(Contact.EMAIL);
      for(int i = 0; i < count; i++)
      {
        String email = contact.getString(Contact.EMAIL, i);

        switch(i)
        {
          case 0:
            emailPrimary = email;
            break;
          case 1:
            emailSecondary = email;
            break;
          case 2:
            emailTertiary = email;
            break;
        }
      }
    }
  }

  public final void storeFields(ContactList contactList, Contact contact)
  {
    if(contactList.isSupportedField(Contact.EMAIL))
    {
      // All existing email values are removed first, so the contact ends up with just the
      // non-empty slots in order; an empty secondary makes the tertiary land at index 1.
      PimUtil.removeAllValues(contact, Contact.EMAIL);

      if(!StringUtil.isEmpty(emailPrimary))
        contact.addString(Contact.EMAIL, Contact.ATTR_NONE, emailPrimary);
      if(!StringUtil.isEmpty(emailSecondary))
        contact.addString(Contact.EMAIL, Contact.ATTR_NONE, emailSecondary);
      if(!StringUtil.isEmpty(emailTertiary))
        contact.addString(Contact.EMAIL, Contact.ATTR_NONE, emailTertiary);
    }
  }

  public final void writeTo(WbxmlWriter out)
  throws IOException
  {
    out.writeOptionalString(283, emailPrimary);
    out.writeOptionalString(284, emailSecondary);
    out.writeOptionalString(285, emailTertiary);
  }

  /**
   * Sets the primary email address of this contact. If the value parses
   * as an address, only its address part is kept.
   */
  public final void setEmail1(String email)
  {
    try
    {
      Address address = Address.parseAddress2(email);
      this.emailPrimary = address.getAddress();
    }
    catch(ParseException e)
    {
      this.emailPrimary = email;
    }
  }

  /**
   * Same parsing rule as setEmail1, applied to the second slot.
   */
  public final void setEmail2(String email)
  {
    try
    {
      Address address = Address.parseAddress2(email);
      this.emailSecondary = address.getAddress();
    }
    catch(ParseException e)
    {
      this.emailSecondary = email;
    }
  }

  /**
   * Same parsing rule as setEmail1, applied to the third slot.
   */
  public final void setEmail3(String email)
  {
    try
    {
      Address address = Address.parseAddress2(email);
      this.emailTertiary = address.getAddress();
    }
    catch(ParseException e)
    {
      this.emailTertiary = email;
    }
  }


}
