package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * A warning popup with OK and Cancel. OK is answered by the action's onWarningYes and Cancel by
 * its onWarningNo; the action is the one given to setAction, otherwise the owner when it is a
 * SoftKeyListener. The saved commands shown on the right go to the owner.
 */
public final class CommandScreen extends PopupDialog implements CommandListener {

    static Command okCommand = new Command("OK", Command.OK, 100);
    static Command cancelCommand = new Command("Cancel", Command.CANCEL, 200);

    private final CommandListener owner;
    private SoftKeyListener action = null;
    private final HighlightButton okButton;

    public CommandScreen(CommandListener owner, Command[] saved, String text) {
        super(text);
        this.owner = owner;
        if (owner instanceof SoftKeyListener) {
            action = (SoftKeyListener) owner;
        }
        setAlertType(AlertType.WARNING);
        setLeftCommands(new Command[]{okCommand, cancelCommand});
        setRightCommands(saved != null ? saved : new Command[0]);
        ButtonCommandForwarder forwarder = new ButtonCommandForwarder(this);
        okButton = new HighlightButton("OK", forwarder);
        addItem(okButton);
        addItem(new HighlightButton("Cancel", forwarder));
    }

    public final void setAction(SoftKeyListener action) {
        this.action = action;
    }

    static HighlightButton getOkButton(CommandScreen screen) {
        return screen.okButton;
    }

    /**
     * The popup's command listener is removed before the answer runs, so whatever the answer
     * shows next gets the commands. Without an action OK and Cancel only close the popup.
     */
    public final void commandAction(Command c, Displayable d) {
        if (c == okCommand || c == cancelCommand) {
            AppController.getCanvas().removePopUpCommandListener();
            if (action == null) {
                hide();
                PopupDialog.resetScroll();
            } else if (c == okCommand) {
                action.onWarningYes();
            } else {
                action.onWarningNo();
            }
        } else if (owner != null) {
            owner.commandAction(c, d);
        }
    }
}
