/*
 * Shows one DirectoryEntry as a scrolling list of label and value rows, read-only in mode 1 or as
 * editable text fields in mode 2, and saves edited values into the entry and into a PIM contact
 * list. showContact rebuilds the rows through addField and, in read mode, adds or removes the
 * three call commands. commandAction reads the rows back by label text through readField and
 * passes the entry to saveContact. setMode must be called before showContact, because addField
 * checks mode while it builds rows.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMItem;
import javax.microedition.pim.PIMList;

public final class ContactEditor extends TitledFormScreen implements CommandListener {

  public Command workCallCommand =
          new Command("Call Work", Command.ITEM, 150);

  public Command homeCallCommand =
          new Command("Call Home", Command.ITEM, 160);

  public Command mobileCallCommand =
          new Command("Call Mobile", Command.ITEM, 170);

  public Command closeCommand =
          new Command("Close", Command.EXIT, 300);

  public DirectoryEntry contact;

  private Component fieldList;

  private KeyScrollPane scrollPane;

  /**
   * Mode 1 shows only non-empty fields as plain text, with call commands. Mode 2 shows every field
   * as an editable text field. setMode turns any value other than 2 into 1.
   */
  private int mode = 1;

  private ContactList addressBook;

  private int labelWidth = 30;

  /**
   * Builds the scrollable field list under the title and registers this panel with the host canvas
   * under id 44; showContact adds the rows later.
   */
  public ContactEditor(AccountSettings settings, ContactList addressBook) {
    super(((GameCanvasHost) AppController.getCurrent()), settings);

    this.addressBook = addressBook;

    fieldList = new Component();
    fieldList.setColor(2, 16777215);

    fieldList.requestPreferredSize();

    scrollPane = new KeyScrollPane(fieldList, (byte)0);

    getRootLayer().addAt(scrollPane, 100);

    getRootLayer().requestPreferredSize();
    requestPreferredSize();

    ((GameCanvasHost) AppController.getCurrent()).addPanel(this, 44);
  }

  public final void setMode(int newMode) {
    if (newMode == 2) {
      mode = 2;
    }
    else
      mode = 1;
  }

  protected final String getTitle() {
    return "Contact Information";
  }

  public final void showContact(DirectoryEntry contact)
  {
    this.contact = contact;

    fieldList.removeAll();

    // Every label gets the pixel width of "First Name: " in the static fontInfo, which
    // createFontInfo must already have set, so all values start at one x position. Labels pair
    // with entry fields exactly as written below; for example, First Name shows mobile and Work
    // shows title.
    labelWidth = fontInfo.stringWidth("First Name: ");

    addField("First Name: " ,contact.mobile, 0);

    addField("Last Name: " ,contact.email, 0);

    addField("Company: " ,contact.phone, 0);

    addField("Title: " ,contact.office, 0);

    addField("Work: " ,contact.title, 3);

    addField("Home: " ,contact.company, 3);

    addField("Mobile: " ,contact.address, 3);

    addField("Email: " ,contact.location, 1);

    addField("Office: " ,contact.department, 0);

    if (mode == 1)
    {
      updateCallCommand(contact.title, workCallCommand);

      updateCallCommand(contact.company, homeCallCommand);

      updateCallCommand(contact.address, mobileCallCommand);
    }

    ((GameCanvasHost) AppController.getCurrent()).addCommand2(this, closeCommand);

   // Sizes are requested again from the inner list outward to this panel before relayout, so the
   // scroll pane sees the new rows; the title is repainted last.
   fieldList.requestPreferredSize();
   getRootLayer().requestPreferredSize();
   requestPreferredSize();
   fieldList.relayout();
   titleItem.repaint();
  }

  /**
   * Removing the command when the number is empty keeps a command from a previously shown contact
   * from staying on this one.
   */
  private void updateCallCommand(String number, Command command)
  {
    if (!StringUtil.isEmpty(number))
    {
      ((GameCanvasHost) AppController.getCurrent()).addCommand2(this, command);
    }
    else
    {
      ((GameCanvasHost) AppController.getCurrent()).removeCommand2(this, command);
    }
  }

  /**
   * In read mode a null or empty value produces no row. Each row holds a non-focusable,
   * fixed-width label as child 0 and the value component as child 1, and readField relies on that
   * order.
   */
  private void addField(String name, String value, int style)
  {
    if ((mode == 1 && !StringUtil.isEmpty(value)) || mode == 2)
    {
      Component row = new Component(new FlowLayout());
      row.setColor(2, 16777215);

      LabelItem label = new LabelItem(name);
      label.setPreferredSize(labelWidth, label.getPreferredHeight());
      label.setColor(2, 16777215);
      label.setFocusable(false);

      row.add(label);

      Component valueItem;
      if (mode == 2)
      {
        valueItem = new ValidatedTextField(AppController.getMidlet(), "", style, true, 10);
        ((ValidatedTextField)valueItem).setDecorator(new RoundBorder(3238854, 5921632));
        ((ValidatedTextField)valueItem).setText(value);
      }
      else {
        valueItem = new TextItem(value);
      }
      valueItem.setColor(2, 16777215);
      valueItem.requestPreferredSize();

      row.addAt(valueItem, 100);

      row.requestPreferredSize();

      fieldList.add(row);

      fieldList.requestPreferredSize();
      label.relayout();
    }
  }

  /**
   * Returns the text field contents of the first row whose label equals the argument exactly,
   * trailing colon and space included. It returns an empty string outside mode 2 or when no label
   * matches.
   */
  private String readField(String label)
  {
    if (mode == 2)
    {
      Component[] rows = fieldList.getChildren();
      for (int i = 0; i < rows.length; i++)
      {
        if (((LabelItem)rows[i].getChildren()[0]).getLabel().equals(label))
        {
          return ((ValidatedTextField)rows[i].getChildren()[1]).getText();
        }
      }
    }

    return "";
  }

  /**
   * Applies the new font to the whole component tree, then repeats the inner-to-outer size
   * requests and relayout that showContact performs.
   */
  public final void onResult(AbstractFont font)
  {
    setFontRecursive(font);

    fieldList.requestPreferredSize();
    getRootLayer().requestPreferredSize();
    requestPreferredSize();
    fieldList.relayout();
  }

  protected final boolean showsTitle()
  {
    return true;
  }

  public final void commandAction(Command command, Displayable displayable)
  {
    DirectoryEntry entry;
    // Save is recognised by its label, ignoring case, while close is matched by identity with
    // closeCommand.
    if (command.getLabel().equalsIgnoreCase("Save Contact"))
    {

      contact.mobile = readField("First Name: ");

      contact.email = readField("Last Name: ");

      contact.phone = readField("Company: ");

      contact.office = readField("Title: ");

      contact.title = readField("Work: ");

      contact.company = readField("Home: ");

      contact.address = readField("Mobile: ");

      contact.location = readField("Email: ");

      contact.department = readField("Office: ");

      if ((entry = contact) != null) {
        try
        {
          saveContact(entry);
        }
        catch (PIMException e)
        {
          AppLog.logErrorWithThrowable("Adding contact to address book.", e);

          AppController.showError("There was a problem adding this contact.");
        }
        catch (Exception e) {
          Throwable error = e;


          // Failures other than PIMException are checked for the device refusing duplicate names,
          // which gets specific guidance and screen 45; any other failure shows its own message.
          if (PIMSyncHandler.isDuplicateNameError(e))
          {
            AppController.showError("Your device does not permit contacts with the same name. To resolve this go into Contacts > Menu > Options > General Options, and set 'Allow Duplicate Names' to YES. Alternatively ensure no two contacts have the same first/last name set.");

            AppController.showScreen(45);
          }
          else
          {
            AppController.showError("Unexpected error adding new contact: " + error.getMessage());
          }
        }
        // Runs after a successful save and after each handled failure.
        AppController.showScreen(14);
      }
    }
    else if (command == closeCommand)
      AppController.showScreen(14);
  }

  /**
   * Creates a new contact and adds only the fields and attributes that the list reports as
   * supported, skipping empty values. commit persists the contact, and a PIMException from any
   * step propagates to the caller.
   */
  public final void saveContact(DirectoryEntry entry) throws PIMException
  {
    PIMItem item = addressBook.createContact();

    String[] names;
    if (((PIMList)addressBook).isSupportedField(106))
    {
      // The array length comes from the list for field 106. Email goes to slot 0 and mobile to
      // slot 1, and every other slot stays null.
      names = new String[((PIMList)addressBook).stringArraySize(106)];
      if (entry.mobile != null) {
        names[1] = entry.mobile;
      }
      if (entry.email != null) {
        names[0] = entry.email;
      }

      item.addStringArray(106, 0, names);
    }

    if (((PIMList)addressBook).isSupportedField(116))
    {
      if (!StringUtil.isEmpty(entry.office)) {
        item.addString(116, 0, entry.office);
      }

    }

    if (((PIMList)addressBook).isSupportedField(109)) {
      if (!StringUtil.isEmpty(entry.phone)) {
        item.addString(109, 512, entry.phone);
      }

    }

    // Field 115 takes up to three values, each added only if its attribute is supported: title
    // with 512, company with 8 and address with 16.
    if (((PIMList)addressBook).isSupportedField(115))
    {
      if (((PIMList)addressBook).isSupportedAttribute(115, 512)) {
        if (!StringUtil.isEmpty(entry.title)) {
          item.addString(115, 512, entry.title);
        }

      }

      if (((PIMList)addressBook).isSupportedAttribute(115, 8)) {
        if (!StringUtil.isEmpty(entry.company)) {
          item.addString(115, 8, entry.company);
        }

      }

      if (((PIMList)addressBook).isSupportedAttribute(115, 16)) {
        if (!StringUtil.isEmpty(entry.address)) {
          item.addString(115, 16, entry.address);
        }

      }

    }

    if (((PIMList)addressBook).isSupportedField(103)) {
      if (!StringUtil.isEmpty(entry.location)) {
        item.addString(103, 0, entry.location);
      }

    }

    item.commit();
  }

  public static String toTelUri(String in)
  {
    int length = 0;
    int i = 0;
    StringBuffer out = new StringBuffer();

    length = in.length();
    for (i = 0; i < length; i++) {
      char ch;
      byte bits;
      // Characters outside the table or classed 0 are skipped; 1 keeps only '+', 2 is kept.
      if (((ch = in.charAt(i)) <= '?') && ((bits = PhoneCharTable.CHAR_TYPES[ch]) != 0)) {
        if (bits == 1)
        {
          if (ch == '+') {
            out.append(in.charAt(i));
          }
        }
        else if (bits == 2) {
          out.append(in.charAt(i));
        }
      }
    }


    // The prefix is always added, so an empty input gives just "tel:"; a null input throws
    // NullPointerException at length().
    return "tel:" + out.toString();
  }
}
