package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * The application's log sink and the debug log (state 8). Messages are kept in memory, the
 * newest MAX_LINES of them, and shown on LogListScreen (panel 37) by refresh. Options opens
 * LogLevelScreen (panel 36), where OK sets the AppLog level.
 */
public final class LogScreen extends LogSink implements CommandListener {

    private static final int MAX_LINES = 200;

    private final Vector lines = new Vector();

    private final LogListScreen logList;
    private final LogLevelScreen optionsList;

    private final Command optionsCommand = new Command("Options", Command.SCREEN, 100);
    private final Command clearCommand = new Command("Clear Log", Command.SCREEN, 150);
    private final Command closeCommand = new Command("Close", Command.EXIT, 200);
    private final Command okCommand = new Command("OK", Command.OK, 100);
    private final Command cancelCommand = new Command("Cancel", Command.EXIT, 200);

    public LogScreen(AccountSettings settings) {
        logList = new LogListScreen(settings);
        optionsList = new LogLevelScreen(settings);

        GameCanvasHost canvas = (GameCanvasHost) AppController.getMainCanvas();
        canvas.addCommand2(logList, optionsCommand);
        canvas.addCommand2(logList, clearCommand);
        canvas.addCommand2(logList, closeCommand);
        canvas.addCommand2(optionsList, okCommand);
        canvas.addCommand2(optionsList, cancelCommand);
    }

    public final LogListScreen getLogList() {
        return logList;
    }

    public final LogLevelScreen getOptionsList() {
        return optionsList;
    }

    /**
     * Hands a copy of the kept lines to the list, oldest first; the list shows the newest on top.
     */
    public final void refresh() {
        Vector copy;
        synchronized (lines) {
            copy = new Vector(lines.size());
            for (int i = 0; i < lines.size(); i++) {
                copy.addElement(lines.elementAt(i));
            }
        }
        logList.showMessages(copy);
    }

    public final void logMessage(String message) {
        addLine(message);
    }

    public final void logException(String message, Throwable throwableObject, int level) {
        StringBuffer line = new StringBuffer();
        line.append('[').append(AppLog.levelName(level)).append("] ").append(message);
        if (throwableObject != null) {
            line.append(": ").append(throwableObject.toString());
        }
        addLine(line.toString());
    }

    public final void clearLog() {
        synchronized (lines) {
            lines.removeAllElements();
        }
    }

    private void addLine(String line) {
        synchronized (lines) {
            lines.addElement(line);
            if (lines.size() > MAX_LINES) {
                lines.removeElementAt(0);
            }
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        GameCanvasHost canvas = (GameCanvasHost) AppController.getMainCanvas();
        if (command == optionsCommand) {
            canvas.showPanel(36);
        } else if (command == clearCommand) {
            clearLog();
            refresh();
        } else if (command == closeCommand) {
            AppController.transitionToPrevious();
        } else if (command == okCommand) {
            // The list runs in the opposite order to the log levels, except "All" (level 0).
            int index = optionsList.getSelectedIndex();
            AppLog.setLevel(index == 0 ? 0 : 5 - index);
            refresh();
            canvas.showPanel(37);
        } else if (command == cancelCommand) {
            canvas.showPanel(37);
        }
    }
}
