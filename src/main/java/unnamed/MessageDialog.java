/*
 * Popup dialog with an empty base title whose title item shows the given message. The class also
 * provides shared Yes and No LCDUI commands.
 */
package unnamed;

import javax.microedition.lcdui.Command;

public class MessageDialog extends PopupDialog
{
    public static final Command YES_COMMAND;
    public static final Command NO_COMMAND;

    public MessageDialog(final String s)
    {
        super("", false);
        this.titleItem.setValue(s);
    }

    public final void setAlertType(final Object o)
    {
    }

    static
    {
        YES_COMMAND = new Command("Yes", 1, 100);
        NO_COMMAND = new Command("No", 7, 200);
    }
}
