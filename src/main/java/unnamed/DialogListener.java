package unnamed;

/**
 * Adds chosen entries to a meeting request form
 */
final class DialogListener
implements ScreenListener
{
  private final MeetingRequestForm form;

  DialogListener(MeetingRequestForm form)
  {
    this.form = form;
  }

  /**
   * Adds the entry as an attendee
   */
  public final void onEntryOpened(Address address)
  {
    // Only opening an entry adds an attendee; selecting or dismissing one does nothing.
    MeetingRequestForm.addAttendeeTo(form, address);
  }

  public final void onEntrySelected(Address address)
  {
    // Nothing to do
  }

  public final void onEntryDismissed(Address address)
  {
    // Nothing to do
  }

  /**
   * Every list change sends the display back to the meeting form, whatever the change was.
   */
  public final void onListChanged()
  {
    // Return to form
    MeetingRequestForm.getDisplay(this.form).
    setCurrent(MeetingRequestForm.getForm(this.form));
  }
} // end of DialogListener class
