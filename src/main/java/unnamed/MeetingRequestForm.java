package unnamed;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

/**
 * MeetingRequestForm presents the user with an interface for composition of a calendar
 * entry for meeting request.
 */
public final class MeetingRequestForm implements CommandListener, ItemStateListener, Callback {

    /**
     * Used both as each attendee field's label and in the Add command's text.
     */
    private static String toPrefix = "To: ";

    /**
     * Stores the meeting here as it is constructed
     */
    private MeetingInvite meeting;

    /**
     * Stores the ContactAddressLookup, which looks up addresses for autocomplete
     */
    private ContactAddressLookup directory;

    /**
     * Stores a reference to the attendee field that is currently being edited.
     */
    private CommentTextField activeAttendeeField;
    
    /**
     * Stores address suggestions temporarily if the user is using autocomplete
     */
    private IntKeyedMap suggestions;
    
    /**
     * Stores the address fields, which are described to the
     * user with the words "To: "
     */
    private Vector attendeeFields;

    /**
     * The index where the last attendee field is located.
     */
    private int attendeeEndIndex;
    /**
     * The subject of the meeting
     */
    private TextField subjectField;
    /**
     * The location of the meeting
     */
    private TextField locationField;
    /**
     * Describes whether the meeting request will span the entire day.
     */
    private ChoiceGroup allDayChoice;
    /**
     * Describes whether the user will be available during the meeting.
     */
    private ChoiceGroup showAsChoice;
    /**
     * Sets the reminder setting for the new meeting request
     */
    private ChoiceGroup reminderChoice;
    /**
     * Sets the share setting for the new meeting request
     */
    private ChoiceGroup privateChoice;
    /**
     * Sets whether the desired meeting is periodic or not
     */
    private ChoiceGroup recurrenceChoice;
    /**
     * Allows sub-setting of recurrence
     */
    private ChoiceGroup intervalChoice;
    private ChoiceGroup endRecurChoice;
    private ChoiceGroup daysChoice;
    /**
     * Lists the address suggestions for the attendee field being edited
     */
    private ChoiceGroup contactChoice;
    /**
     * The end date of the recurrence
     */
    private DateField recurrenceEndDate;
    /**
     * The free-form notes associated with this appointment
     */
    private TextField notesField;
    /**
     * The start date of the meeting
     */
    private DateField startField;
    /**
     * The end date of the meeting
     */
    private DateField endField;
    /**
     * The form that we use to display the screen
     */
    private Form form;
    /**
     * The Command that eventually sends out the meeting
     */
    private Command sendCommand;
    /**
     * The Command that adds an attendee
     */
    private Command addAttendeeCommand;
    /**
     * The command that resets the Form
     */
    private Command resetCommand;
    /**
     * The Command that closes the form
     */
    private Command closeCommand;
    /**
     * The "browse" command for the company directory
     */
    private Command directoryCommand;
    /**
     * Stores a short divider used as the insertion point for the recurrence items
     */
    private SeparatorItem spacer;
    /**
     * Stores a description of the reminders and their times in minutes
     */
    private Hashtable reminderValues;

    /**
     * The display for the program instance
     */
    private Display display;

    public MeetingRequestForm(ContactAddressLookup lookup) {
        this.directory = lookup;
        this.initItems();
    }

    /**
     * Initializes all of the items within the form, including choice fields set to default
     * values.
     */
    private void initItems() {
        this.attendeeFields = new Vector();
        // In MIDP a lower priority number marks a more important command, so Send ranks first and
        // Close last.
        this.sendCommand = new Command("Send", Command.SCREEN, 100);
        this.addAttendeeCommand = new Command("Add " + toPrefix, Command.SCREEN, 200);
        this.directoryCommand = new Command("Company Directory", Command.SCREEN, 300);
        this.resetCommand = new Command("Reset All Fields", Command.SCREEN, 400);
        this.closeCommand = new Command("Close", Command.EXIT, 500);
        // Placeholder entry; loadSuggestions rebuilds the list with a placeholder at index 0 ahead
        // of the results.
        this.contactChoice = new ChoiceGroup(null, ChoiceGroup.EXCLUSIVE, new String[] { "Select Contact:" }, null);
        this.subjectField = new TextField("Subject: ", null, 60,
                TextField.ANY);
        this.locationField = new TextField("Location: ", null, 60,
                TextField.ANY);
        this.notesField = new TextField("Notes: ", null, 500,
                TextField.ANY);
        this.startField = new DateField("Start:", DateField.DATE_TIME);
        this.endField = new DateField("End:", DateField.DATE_TIME);
        this.allDayChoice = new ChoiceGroup(null, ChoiceGroup.MULTIPLE, new String[]{
                "All Day Event"}, null);
        this.showAsChoice = new ChoiceGroup("Show Time As: ",
                ChoiceGroup.POPUP, new String[]{"Free", "Busy"}, null);
        // Index 1 is "Busy"; ticking All Day Event switches this to "Free".
        this.showAsChoice.setSelectedIndex(1, true);

        // Setup the Reminders mapping
        this.reminderValues = new Hashtable();
        // Keys must match the reminderChoice labels exactly, because the send path looks up the
        // selected label's text; a label missing here yields a null reminder. Values are minutes:
        // "1 Day" is 24 x 60 = 1440, "1 Week" is 7 x 1440 = 10080.
        this.reminderValues.put("None", new Integer(0));
        this.reminderValues.put("5 Min.", new Integer(5));
        this.reminderValues.put("10 Min.", new Integer(10));
        this.reminderValues.put("15 Min.", new Integer(15));
        this.reminderValues.put("30 Min.", new Integer(30));
        this.reminderValues.put("45 Min.", new Integer(45));
        this.reminderValues.put("1 Hour", new Integer(60));
        this.reminderValues.put("2 Hours", new Integer(120));
        this.reminderValues.put("3 Hours", new Integer(180));
        this.reminderValues.put("4 Hours", new Integer(240));
        this.reminderValues.put("5 Hours", new Integer(300));
        this.reminderValues.put("6 Hours", new Integer(360));
        this.reminderValues.put("7 Hours", new Integer(420));
        this.reminderValues.put("8 Hours", new Integer(480));
        this.reminderValues.put("9 Hours", new Integer(540));
        this.reminderValues.put("10 Hours", new Integer(600));
        this.reminderValues.put("11 Hours", new Integer(660));
        this.reminderValues.put("12 Hours", new Integer(720));
        this.reminderValues.put("1 Day", new Integer(1440));
        this.reminderValues.put("2 Days", new Integer(2880));
        this.reminderValues.put("3 Days", new Integer(4320));
        this.reminderValues.put("4 Days", new Integer(5760));
        this.reminderValues.put("5 Days", new Integer(7200));
        this.reminderValues.put("6 Days", new Integer(8640));
        this.reminderValues.put("1 Week", new Integer(10080));

        this.reminderChoice = new ChoiceGroup("Reminder: ",
                ChoiceGroup.POPUP, new String[] { "None", "5 Min.",
                "10 Min.", "15 Min.", "30 Min.", "45 Min.", "1 Hour",
                "2 Hours", "3 Hours", "4 Hours", "5 Hours", "6 Hours",
                "7 Hours", "8 Hours", "9 Hours", "10 Hours", "11 Hours",
                "12 Hours", "1 Day", "2 Days", "3 Days", "4 Days", "5 Days", "6 Days", "1 Week" },
                null);
        // Index 3 is "15 Min.".
        this.reminderChoice.setSelectedIndex(3, true);
        this.privateChoice = new ChoiceGroup(null, ChoiceGroup.MULTIPLE,
                new String[]{"Mark as Private"}, null);
        this.recurrenceChoice = new ChoiceGroup("Recurrence: ", ChoiceGroup.POPUP,
                new String[]{"None", "Daily", "Weekly", "Monthly", "Yearly"}, null);
        // The selected index is one less than the number shown: index 0 is "1", index 29 is "30".
        this.intervalChoice = new ChoiceGroup("Every: ", ChoiceGroup.POPUP,
                new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12",
                "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23",
                "24", "25", "26", "27", "28", "29", "30"}, null);
        this.endRecurChoice = new ChoiceGroup("End: ", ChoiceGroup.POPUP,
                new String[]{"Never", "Date"}, null);
        // Indices run from 0 for Sunday to 6 for Saturday, the order of the boolean[7] filled on
        // send.
        this.daysChoice = new ChoiceGroup("Days: ", ChoiceGroup.MULTIPLE,
                new String[]{"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"}, null);
        this.recurrenceEndDate = new DateField(null, DateField.DATE);

        this.form = new Form("Meeting Request");
        this.spacer = SeparatorItem.createSeparator(this.form.getWidth(), 1);

        // Add the commands to the form
        this.form.addCommand(this.sendCommand);
        this.form.addCommand(this.addAttendeeCommand);
        this.form.addCommand(this.resetCommand);
        this.form.addCommand(this.closeCommand);

        // add the Directory command only if the "Search" feature is available
        if (((AirSyncService)AppController.getService()).getSettings().getServerInfo().supportsCommand("Search")) {
            this.form.addCommand(this.directoryCommand);
        }

        this.form.setCommandListener(this);
        this.form.setItemStateListener(this);
    }

    /**
     * display must be set before resetForm, which ends by calling display.setCurrent.
     */
    public final void show(Display display) {
        this.display = display;

        // this will actually print the form as well
        this.resetForm();
    }

    /**
     * Result callback; not used by this form
     */
    public final void onResult(AbstractFont result) {
        // Do nothing here
    }

    /**
     * Handles the commands of the form
     */
    public final void commandAction(Command c, Displayable s) {
        if (c == this.sendCommand) {
            // Actually send the item
            this.meeting = new MeetingInvite();

            // Add the attendees to the meeting. We use traditional
            // iterators here for perfect compatibility.
            Enumeration items = this.attendeeFields.elements();

            // Attendee fields whose buildCommentItem returns null are left out of the meeting.
            while (items.hasMoreElements()) {
                Address address = ((CommentTextField)items.nextElement()).buildCommentItem();
                if (address != null)
                    this.meeting.addAttachment(address);
            }

            // Get the Subject, Location, etc.
            this.meeting.setSubject(this.subjectField.getString());
            this.meeting.setLocation(this.locationField.getString());
            this.meeting.setAllDay(this.allDayChoice.isSelected(0));
            this.meeting.setStartDate(this.startField.getDate());
            this.meeting.setEndDate(this.endField.getDate());

            // "Busy" is stored as 2
            int priority = this.showAsChoice.getSelectedIndex();

            // Index 0 (Free) is sent as 0 and index 1 (Busy) as 2, so 1 is never sent.
            if (priority == 1) {
                priority++;
            }

            this.meeting.setPriority(priority);

            // Find the reminder time
            Integer reminderMinutes = (Integer)this.reminderValues.get(this.reminderChoice.getString(this.reminderChoice.getSelectedIndex()));
            this.meeting.setReminderMinutes(reminderMinutes);

            // Recurrence code just reads the fields; the values are not used
            int recurIndex = this.recurrenceChoice.getSelectedIndex();

            switch (recurIndex) {
                case 1:
                    // Daily
                    int dailyInterval = this.intervalChoice.getSelectedIndex();
                    int recurLength = this.endRecurChoice.getSelectedIndex();

                    if (this.endRecurChoice.isSelected(1)) {
                        Date recurEnd = this.recurrenceEndDate.getDate();
                    }

                    break;
                case 2:
                    // Weekly
                    int weeklyInterval = this.intervalChoice.getSelectedIndex();
                    boolean[] checked2 = new boolean[7];
                    this.daysChoice.getSelectedFlags(checked2);
                    int recurLength2 = this.endRecurChoice.getSelectedIndex();

                    if (this.endRecurChoice.isSelected(1)) {
                        Date recurEnd = this.recurrenceEndDate.getDate();
                    }

                    break;
                case 3:
                    // Monthly
                    int monthlyInterval = this.intervalChoice.getSelectedIndex();
                    int recurLength3 = this.endRecurChoice.getSelectedIndex();

                    if (this.endRecurChoice.isSelected(1)) {
                        Date recurEnd = this.recurrenceEndDate.getDate();
                    }

                    break;
                case 4:
                    // Yearly
                    int recurLength4 = this.endRecurChoice.getSelectedIndex();

                    if (this.endRecurChoice.isSelected(1)) {
                        Date recurEnd = this.recurrenceEndDate.getDate();
                    }

                    break;
                default:
                    break;
            }

            this.meeting.setCompleted(this.privateChoice.isSelected(0));
            this.meeting.setNotes(this.notesField.getString());

            // Send out the MeetingRequest
            if (this.meeting != null) {
                AppController.transitionTo(6);
                AppController.exportMeeting(this.meeting);
            }
        } else if (c == this.closeCommand) {
            AppController.transitionTo(6);
        } else if (c == this.addAttendeeCommand) {
            this.addAttendeeEntry(null);
        } else if (c == this.resetCommand) {
            this.resetForm();
        } else if (c == this.directoryCommand) {
            // grab any search filter info they have specified, and kick off search
            String filter = "";

            // The search starts from the text in the field being autocompleted, or with an empty
            // filter otherwise.
            if (this.activeAttendeeField != null) {
                filter = ((TextField)activeAttendeeField).getString();
            }

            AppController.getContactSearch().show(new DialogListener(this), true, true, filter);
        }
    }

    /**
     * initItems rebuilds every item, command and the Form itself, so nothing entered before
     * survives a reset and the Directory command is checked against the features again.
     */
    private void resetForm() {
        this.initItems();
        this.activeAttendeeField = null;
        this.form.deleteAll();
        this.attendeeFields.removeAllElements();

        // First item in the form is the "Attendees" input
        CommentTextField attendee = new CommentTextField(toPrefix);
        this.attendeeFields.addElement(attendee);
        // The first append returns 0, so attendeeEndIndex becomes 1, the slot right after the last
        // attendee field.
        this.attendeeEndIndex = this.form.append(attendee);
        this.attendeeEndIndex++; // will be appended at index one

        // Add the remaining items to the form

        this.form.append(this.subjectField);
        this.form.append(this.locationField);
        this.form.append(this.allDayChoice);

        // start date: the formatted current UTC time, cut to 11 characters and completed with "0000Z"
        String isoCurrent = DateUtil.formatUtc(new Date()).substring(0, 11);
        String isoMidnightToday = isoCurrent + "0000Z";
        Date dateCreated = null;
        // Either parse failure falls back to the current moment, so startField always gets a date.
        try {
            dateCreated = DateUtil.parseBasicUtcDate(isoMidnightToday);
        } catch (IllegalArgumentException e) {
            dateCreated = new Date();
        } catch (ValueException e) {
            dateCreated = new Date();
        }

        // default new appointment to one hour length
        this.startField.setDate(dateCreated);
        // 3600000 ms = 60 x 60 x 1000, one hour after the start.
        this.endField.setDate(new Date(dateCreated.getTime() + 3600000L));

        this.form.append(this.startField);
        this.form.append(this.endField);
        this.form.append(this.showAsChoice);
        this.form.append(this.reminderChoice);
        this.form.append(SeparatorItem.createSeparator(this.form.getWidth(), 1));
        this.form.append(this.privateChoice);
        this.form.append(this.notesField);

        // Show the form
        display.setCurrent(form);
    }

    /**
     * Reacts to changes of the form's items, including the autocomplete list
     */
    public final void itemStateChanged(Item item) {
        // Typing in the field being autocompleted: emptying it closes the suggestion list,
        // anything else refreshes the list for the new text.
        if (item == this.activeAttendeeField) {
            if (StringUtil.isEmpty(((TextField)this.activeAttendeeField).getString())) {
                this.activeAttendeeField = null;
                this.form.delete(getIndexOfItem(this.contactChoice, this.form));
            } else {
                this.loadSuggestions(((TextField)this.activeAttendeeField).getString());
            }
        } else if (item == this.contactChoice) {
            if (this.activeAttendeeField == null) {
                return;
            }

            // Choice indices match suggestion keys: index 0 is the placeholder Address with an
            // empty address, and 1 onward are the search results in order.
            int index = this.contactChoice.getSelectedIndex();
            Address addr = (Address)this.suggestions.getValue(index);
            this.activeAttendeeField.setCommentItem(addr);

            // add new comment item
            int currentIndex = getIndexOfItem(this.activeAttendeeField, this.form);

            // A new empty field is added only when the completed field lies inside the attendee
            // block. It goes at currentIndex + 2 because contactChoice still sits at currentIndex
            // + 1, directly below the field; attendeeEndIndex then grows by one for the new field.
            if (currentIndex < this.attendeeEndIndex) {
                this.addAttendeeField(toPrefix, this.attendeeFields, currentIndex + 2, null);
                this.attendeeEndIndex++;
            }

            // delete suggestions list and reset
            this.activeAttendeeField = null;

            // Deleted only if present, because delete(-1) would throw.
            if (getIndexOfItem(this.contactChoice, this.form) != -1) {
                this.form.delete(getIndexOfItem(this.contactChoice, this.form));
            }
        } else if (item instanceof CommentTextField) {
            CommentTextField attendeeField = (CommentTextField)item;

            // A field holding a chosen address loses it on any edit; autocomplete starts with the
            // following change.
            if (attendeeField.getCommentItem() != null) {
                // Just make sure the comment item is removed
                attendeeField.setCommentItem(null);
            } else {
                // MIDP throws IllegalStateException when inserting an Item that a container
                // already owns, so an open suggestion list under another field is removed before
                // it is inserted below this one.
                if (this.activeAttendeeField != null) { // someone left the field w/pending edit
                    if (getIndexOfItem(this.contactChoice, this.form) != -1) {
                        this.form.delete(getIndexOfItem(this.contactChoice, this.form));
                    }
                }

                if (attendeeField != null) {
                    this.activeAttendeeField = attendeeField;
                    this.loadSuggestions(((TextField)this.activeAttendeeField).getString());
                    // The suggestion list sits directly below the field it serves; the + 2 offset
                    // used when adding a field relies on this.
                    this.form.insert(getIndexOfItem(item, this.form) + 1, this.contactChoice);
                }
            }
        } else {
            // While a suggestion list is open, a change to any other item only closes the list;
            // that change itself is not acted on.
            if (this.activeAttendeeField != null) {
                this.activeAttendeeField = null;

                if (getIndexOfItem(this.contactChoice, this.form) != -1) {
                    this.form.delete(getIndexOfItem(this.contactChoice, this.form));
                }

                return;
            } else {
                // All day means dates only and shown as Free; otherwise date and time and shown as
                // Busy.
                if (item == this.allDayChoice) {
                    if (this.allDayChoice.isSelected(0)) {
                        this.startField.setInputMode(DateField.DATE);
                        this.endField.setInputMode(DateField.DATE);
                        this.showAsChoice.setSelectedIndex(0, true);
                    } else {
                        this.startField.setInputMode(DateField.DATE_TIME);
                        this.endField.setInputMode(DateField.DATE_TIME);
                        this.showAsChoice.setSelectedIndex(1, true);
                    }
                } else if (item == this.startField) {
                    // Changing the start always moves the end to one hour later, replacing any end
                    // chosen before.
                    this.endField.setDate(new Date(this.startField.getDate().getTime() + 3600000L));
                } else if (item == this.recurrenceChoice) {
                    // Switching views around
                    this.endRecurChoice.setSelectedIndex(0, true);
                    // End is reset to Never, which matches the end-date picker being removed
                    // below.
                    int currentIndex;

                    // All four recurrence items are removed first so every choice starts from the
                    // same layout; delete is called only when the item is present, since -1 is not
                    // a valid index.
                    if ((currentIndex = getIndexOfItem(this.intervalChoice, this.form)) != -1) {
                        this.form.delete(getIndexOfItem(this.intervalChoice, this.form));
                    }

                    if ((currentIndex = getIndexOfItem(this.endRecurChoice, this.form)) != -1) {
                        this.form.delete(getIndexOfItem(this.endRecurChoice, this.form));
                    }

                    if ((currentIndex = getIndexOfItem(this.daysChoice, this.form)) != -1) {
                        this.form.delete(getIndexOfItem(this.daysChoice, this.form));
                    }

                    if ((currentIndex = getIndexOfItem(this.recurrenceEndDate, this.form)) != -1) {
                        this.form.delete(getIndexOfItem(this.recurrenceEndDate, this.form));
                    }

                    // Each insert goes at the index of the item placed just before it, pushing
                    // that item down. For Weekly: End at the spacer's index, then Days above End,
                    // then Every above Days, giving Every, Days, End, spacer.
                    if (recurrenceChoice.isSelected(1)) {
                        // Daily
                        form.insert(getIndexOfItem(this.spacer, this.form), this.endRecurChoice);
                        form.insert(getIndexOfItem(this.endRecurChoice, this.form), this.intervalChoice);
                    }

                    if (recurrenceChoice.isSelected(2)) {
                        // Weekly
                        form.insert(getIndexOfItem(this.spacer, this.form), this.endRecurChoice);
                        form.insert(getIndexOfItem(this.endRecurChoice, this.form), this.daysChoice);
                        form.insert(getIndexOfItem(this.daysChoice, this.form), this.intervalChoice);
                    }

                    if (recurrenceChoice.isSelected(3)) {
                        // Monthly
                        form.insert(getIndexOfItem(this.spacer, this.form), this.endRecurChoice);
                        form.insert(getIndexOfItem(this.endRecurChoice, this.form), this.intervalChoice);
                    }

                    if (recurrenceChoice.isSelected(4)) {
                        // Yearly
                        form.insert(getIndexOfItem(this.spacer, this.form), this.endRecurChoice);
                    }
                } else if (item == this.endRecurChoice) {
                    int currentIndex;

                    // Never removes the end-date picker if it is present; Date inserts it just
                    // above the spacer.
                    if (endRecurChoice.isSelected(0)) {
                        // Remove the date picker

                        if ((currentIndex = getIndexOfItem(this.recurrenceEndDate, this.form)) != -1) {
                            this.form.delete(getIndexOfItem(this.recurrenceEndDate, this.form));
                        }
                    } else {
                        // Insert the date picker before the spacer
                        form.insert(getIndexOfItem(this.spacer, this.form), this.recurrenceEndDate);
                    }
                }
            }
        }
    }

    /**
     * Returns the first index of an object in a Form, otherwise -1
     * @param item the object to find
     * @param form the form being searched
     * @return the index of the found item
     */
    private static int getIndexOfItem(Item item, Form form) {
        // Linear scan that returns the index of the first item equal to the argument, or -1.
        int size = form.size();

        for (int i = 0; i < size; i++) {
            if (form.get(i).equals(item)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Fills the suggestions list with the addresses the directory finds for the prefix
     * @param prefix the prefix string
     */
    private void loadSuggestions(String prefix) {
        // Key 0 and the first choice entry are a placeholder, so results are keyed from 1 to match
        // their choice index.
        IntKeyedMap list = new IntKeyedMap();
        this.contactChoice.deleteAll();
        this.contactChoice.append("Select contact:", null);
        list.put(0, new Address("", null));

        Vector addresses = this.directory.search(prefix, 8);

        int size = addresses.size();

        for (int i = 0; i < size; i++) {
            Address address = (Address)addresses.elementAt(i);
            String commentString;

            // Build up the comment string that goes onto the ChoiceGroup suggestions list
            if (!StringUtil.isEmpty(address.getComment())) {
                // If there's a comment, put it in -- and put a newline character to separate it from the address
                commentString = address.getComment() + "\n" + address.getAddress();
            } else {
                // If there's no comment, just add the address
                commentString = address.getAddress();
            }

            this.contactChoice.append(commentString, null);

            // Key "i+1", because key zero holds the empty entry on top
            list.put(i + 1, address);
        }

        this.suggestions = list;
    }

    private void addAttendeeEntry(Address addr) {
        // New fields go at the end of the attendee block and the end moves past them: with one
        // field at index 0 the end is 1, the new field lands at 1 and the end becomes 2.
        this.attendeeEndIndex = this.addAttendeeField(toPrefix, this.attendeeFields, this.attendeeEndIndex, addr);
    }

    /**
     * Returns the index just after the inserted field, which addAttendeeEntry stores as the new
     * end of the attendee block.
     */
    private int addAttendeeField(String label, Vector fields, int insertIndex, Address addr) {
        CommentTextField field = new CommentTextField(label);

        if (addr != null) {
            // this populates the "thumbnail" picture and comment
            field.setCommentItem(addr);
        }

        fields.addElement(field);
        this.form.insert(insertIndex, field);

        return (insertIndex + 1);
    }

    /**
     * These static accessors take the instance explicitly and expose private state to other
     * classes in the package.
     */
    static void addAttendeeTo(MeetingRequestForm thisInstance, Address addr) {
        thisInstance.addAttendeeEntry(addr);
    }

    static Form getForm(MeetingRequestForm thisInstance) {
        return thisInstance.form;
    }

    static Display getDisplay(MeetingRequestForm thisInstance) {
        return thisInstance.display;
    }
}
