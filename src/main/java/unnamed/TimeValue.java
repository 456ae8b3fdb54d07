/*
 * Time-of-day picker made of an hour drop-down, a colon label, a quarter-hour minute drop-down
 * and, in 12-hour mode, an am/pm drop-down; the mode comes from the settings at construction.
 * getTime turns the selection into milliseconds past midnight on the UTC epoch day. setTime sets
 * the pickers from such a value, rounding minutes down to the quarter hour. Every picker change
 * calls notifyChanged, which subclasses can override.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class TimeValue
extends Component
implements ItemActionListener
{
  /**
   * In 12-hour mode index 0 is "1" and index 11 is "12", which the index arithmetic in setTime
   * relies on.
   */
  private String[] hours12 = new String[] {
      "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12"};

  private String[] hours24 = new String[] {
      "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13",
      "14", "15", "16", "17", "18", "19", "20", "21", "22", "23"};

  private String[] minutes = new String[] {
      "00", "15", "30", "45"};

  private DropDownChoice hourPicker = null;
                               // hours from 1 to 12, or 0 to 23 if 24 hour
  private DropDownChoice minutePicker = null;
                                 // 00, 15, 30, 45
  private DropDownChoice amPmPicker = null;
  private AccountSettings settings = null;

  public TimeValue(AccountSettings settings)
  {
    this.settings = settings;

    // create the components
    setLayout(new FlowLayout());

    // The hour list is fixed here; changing twentyFourHourDisplay later does not rebuild it.
    if(settings.twentyFourHourDisplay)
      hourPicker = new DropDownChoice(hours24);
    else
      hourPicker = new DropDownChoice(hours12);

    AbstractFont fi = TitledFormScreen.createFontInfo();
    hourPicker.addChangeListener(this);
    hourPicker.requestPreferredSize();
    minutePicker = new DropDownChoice(minutes);
    minutePicker.addChangeListener(this);
    minutePicker.requestPreferredSize();
    // The am/pm picker is always built, but it is only added to the row in 12-hour mode.
    amPmPicker = new DropDownChoice(new String[] {"am", "pm"});
    amPmPicker.addChangeListener(this);
    amPmPicker.requestPreferredSize();
    add(hourPicker);
    LabelItem label = new LabelItem(":");
    label.setFocusable(false);
    add(label);
    add(minutePicker);
    if(!settings.twentyFourHourDisplay)
      add(amPmPicker);

    // yPadding is the font height minus 2, capped at 20; for a 14-pixel font it is 12.
    int yPadding = Math.min(20, fi.getHeight() - 2);

    // Each picker is sized to a sample string plus yPadding.
    hourPicker.setItemWidth(fi.stringWidth("24x") + yPadding);
    minutePicker.setItemWidth(fi.stringWidth("45x") + yPadding);
    amPmPicker.setItemWidth(fi.stringWidth("amx") + yPadding);

    // The preferred width is a sample of the whole row plus yPadding per picker slot: two in
    // 24-hour mode and three in 12-hour mode.
    int maxWidth = 0;
    if(settings.twentyFourHourDisplay)
        maxWidth = (yPadding << 1) + fi.stringWidth("24x:x59x");
    else
      maxWidth = (yPadding * 3) + fi.stringWidth("12x:x59xpmx");

    setPreferredSize(maxWidth, fi.getHeight() + 4);
  }

  public final long getTime()
  {
    // Starting from the epoch in UTC, only the minute and hour are set, so the result is
    // milliseconds past midnight. For 2 pm and 30 minutes in 12-hour mode, 2 % 12 = 2 with PM
    // gives 14:30, which is 52200000.
    Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    cal.setTime(new Date(0));
    cal.set(Calendar.MINUTE, Integer.parseInt(((ValueItem)minutePicker.getSelectedValue()).getValue().toString()));
    if(settings.twentyFourHourDisplay)
      cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(((ValueItem)hourPicker.getSelectedValue()).getValue().toString()));
    else
    {
      // The % 12 maps 12 to 0, so 12 am is midnight and 12 pm is noon.
      cal.set(Calendar.HOUR, Integer.parseInt(((ValueItem)hourPicker.getSelectedValue()).getValue().toString()) % 12);
      if(((ValueItem)amPmPicker.getSelectedValue()).getValue().toString().equals("am"))
        cal.set(Calendar.AM_PM, Calendar.AM);
      else
        cal.set(Calendar.AM_PM, Calendar.PM);
    }

    return cal.getTime().getTime();
  }

  public final void setTime(long time)
  {
    Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    cal.setTime(new Date(0));

    // Fields are read in UTC, matching getTime.
    cal.setTime(new Date(time));
    if(settings.twentyFourHourDisplay)
    {
      amPmPicker.setVisible(false);
      // HOUR_OF_DAY, from 0 to 23, is used directly as the index into the 24-hour list.
      hourPicker.setSelectedIndex(cal.get(Calendar.HOUR_OF_DAY));
    }
    else
    {
      if(cal.get(Calendar.AM_PM) == Calendar.AM)
        amPmPicker.setSelectedIndex(0);
      else
        amPmPicker.setSelectedIndex(1);

      amPmPicker.setVisible(true);
      // Calendar.HOUR gives 0 for 12 o'clock, which maps to index 11 ("12"); any other hour h maps
      // to index h-1, so 3 pm selects index 2.
      if(cal.get(Calendar.HOUR) == 0)
        hourPicker.setSelectedIndex(11);
      else
        hourPicker.setSelectedIndex(cal.get(Calendar.HOUR) - 1);
    }

    // Minutes are rounded down to the quarter hour; 44, for example, selects index 2, "30".
    int minute = cal.get(Calendar.MINUTE);
    if(minute < 15)
      minutePicker.setSelectedIndex(0);
    else if(minute < 30)
      minutePicker.setSelectedIndex(1);
    else if(minute < 45)
      minutePicker.setSelectedIndex(2);
    else
      minutePicker.setSelectedIndex(3);

    hourPicker.requestPreferredSize();
    minutePicker.requestPreferredSize();
    amPmPicker.requestPreferredSize();
    requestPreferredSize();
  }

  public final void relayout()
  {
    super.relayout();
  }


  /**
   * Called on every picker change; it does nothing here, and a subclass can override it to react.
   */
  protected void notifyChanged()
  {
  }

  //
  // ItemActionListener impl.

  public final boolean handleButtonPress(Component source)
  {
    notifyChanged();
    return true;
  }

  //
  // Component impl.

  public final boolean canOpenMessage()
  {
    // This component reports false for opening messages, showing menus and refreshing.
    return false;
  }

  public final boolean canShowMenu()
  {
    return false;
  }

  public final boolean canRefresh()
  {
    return false;
  }

}
