/*
 * A form titled "Set Priority" that holds a save and a close command. The constructor sets only
 * the title, so the commands and priorityChoice are not attached to the form here.
 */
package unnamed;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;

/**
 * The <code>PriorityForm</code> is used to set the priority.
 */
public final class PriorityForm extends Form {
    public Command saveCommand = new Command(
        "Save", Command.ITEM, 100);
    public Command closeCommand = new Command(
        "Close", Command.EXIT, 200);
    public ChoiceGroup priorityChoice;

    public PriorityForm() {
        super("Set Priority");
    }
}
