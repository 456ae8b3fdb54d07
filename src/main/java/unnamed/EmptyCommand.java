package unnamed;

import javax.microedition.lcdui.Command;

/**
 * An <code>EmptyCommand</code> is an OK Command with priority 1.
 */
public final class EmptyCommand extends Command {

    static {
        new EmptyCommand();
        new EmptyCommand();
    }

    private EmptyCommand() {
        super("", Command.OK, 1);
    }

    /**
     * Creates a new command with the given label.
     */
    public EmptyCommand(String label) {
        // Every instance is an OK command with priority 1; only the label differs.
        super(label, Command.OK, 1);
    }
}
