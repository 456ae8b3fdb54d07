/*
 * A non-focusable Component base for screens that supply left, right and menu commands, taking its
 * background renderer and colours from the current look and feel.
 */
package unnamed;

import javax.microedition.lcdui.Command;

public abstract class SelectScreen extends Component
{
    /**
     * Shared Select command; type 4 is Command.OK, with priority 1.
     */
    static final Command SELECT_COMMAND = new Command("Select", 4, 1);
    private CommandRenderer commandHandler;

    public SelectScreen()
    {
        this.setFocusable(false);
        this.commandHandler = Theme.getLookAndFeel().getPalette();
        final int[] colors = Theme.getLookAndFeel().getColors();
        this.setColor(0, colors[0]);
        this.setColor(1, colors[1]);
        this.setColor(2, colors[2]);
        this.setColor(3, colors[3]);
        this.setBackground(this.commandHandler);
    }

    /**
     * Calls with index 0, 1, 2 or 3 return without effect; any other index goes to
     * Component.setColor.
     */
    public final void setColor(final int index, final int color)
    {
        if (index != 0)
        {
            if (index != 1)
            {
                if (index != 2)
                {
                    if (index != 3)
                    {
                        super.setColor(index, color);
                    }
                }
            }
        }
    }

    public abstract Command getLeftCommand();

    public abstract Command getRightCommand();

    public abstract Command getMenuCommand();
}
