package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * A modal box shown on the top layer of a panel: an optional title, a message, optional custom
 * content (a gauge, a list of options) and a box of buttons. While it is shown its left commands
 * replace the panel's right commands on the canvas; hide puts the panel's commands back.
 */
public class PopupDialog extends ScrollingPopup {
    public static final Command okCommand = new Command("OK", Command.OK, 100);

    /**
     * The scroller of the dialog shown last; resetScroll returns it to the top.
     */
    private static ScrollPane lastScroller = null;

    protected LabelItem titleItem;

    /**
     * Holds the message at index 0, then any options and the custom content.
     */
    protected Component contentArea;

    private TextItem messageItem;

    private Component customContent;

    private Component buttonBox;

    private ScrollPane scroller;

    private Command[] leftCommands = new Command[0];

    private Command[] rightCommands = new Command[0];

    private AlertType alertType;

    private LayerPanel owner;

    public PopupDialog(String text) {
        this(text, false, "");
    }

    /**
     * @param verticalButtons true stacks the buttons one per row, false centres them in a row
     */
    public PopupDialog(String text, boolean verticalButtons) {
        this(text, verticalButtons, "");
    }

    public PopupDialog(String text, boolean verticalButtons, String title) {
        super(false);
        setLayout(new VerticalLayout((byte) 0));
        setGap(4, 4);

        titleItem = new LabelItem(title == null ? "" : title);
        titleItem.setFocusable(false);
        add(titleItem);

        contentArea = new Component();
        contentArea.setGap(0, 2);
        messageItem = new TextItem(text, 1);
        messageItem.setFocusable(false);
        messageItem.requestPreferredSize();
        contentArea.add(messageItem);
        scroller = new KeyScrollPane(contentArea, (byte) 0);
        add(scroller);

        buttonBox = verticalButtons ? new Component() : new Component(new CenteredRowLayout());
        add(buttonBox);

        setColor(7, 0xFFFFFF);
        setColor(6, 0);
        titleItem.setColor(7, 0x316BC6);
        titleItem.setColor(6, 0xFFFFFF);
        setBackground(new Backdrop(0xFFFFFF, 0x316BC6));
    }

    public final void setAlertType(AlertType type) {
        this.alertType = type;
    }

    public final void setText(String text) {
        messageItem.setText(text);
        messageItem.requestPreferredSize();
        contentArea.requestPreferredSize();
        requestPreferredSize();
        messageItem.relayout();
    }

    /**
     * Shows the text and, when the custom content is a ProgressBar, moves it to done of total.
     */
    public final void setProgress(int done, int total, String text) {
        setText(text);
        if (customContent instanceof ProgressBar) {
            ((ProgressBar) customContent).setProgress(done, total);
        }
        repaint();
    }

    public final void setCustomContent(Component content) {
        removeCustomContent();
        customContent = content;
        content.setFocusable(false);
        contentArea.add(content);
        contentArea.requestPreferredSize();
        requestPreferredSize();
        contentArea.relayout();
    }

    public final void removeCustomContent() {
        if (customContent != null) {
            contentArea.remove2(customContent);
            customContent = null;
            contentArea.requestPreferredSize();
            requestPreferredSize();
            contentArea.relayout();
        }
    }

    public final void addItem(HighlightButton item) {
        buttonBox.add(item);
        buttonBox.requestPreferredSize();
        requestPreferredSize();
        buttonBox.relayout();
        // The first button takes the focus, so select presses it.
        setFocus(buttonBox);
    }

    public final void removeItem(HighlightButton item) {
        buttonBox.remove2(item);
        buttonBox.requestPreferredSize();
        requestPreferredSize();
        buttonBox.relayout();
    }

    public final void clearItems() {
        buttonBox.removeAll();
        buttonBox.requestPreferredSize();
        requestPreferredSize();
        buttonBox.relayout();
    }

    /**
     * Empties the button box so the caller can add the buttons of the next showing.
     */
    public final void refresh() {
        clearItems();
        relayout();
    }

    /**
     * The commands put on the canvas while the dialog is shown.
     */
    public final void setLeftCommands(Command[] commands) {
        leftCommands = commands == null ? new Command[0] : commands;
    }

    public final void setCommands(Command[] commands) {
        setLeftCommands(commands);
    }

    /**
     * The panel's commands that are taken off the canvas while the dialog is shown.
     */
    public final void setRightCommands(Command[] commands) {
        rightCommands = commands == null ? new Command[0] : commands;
    }

    /**
     * Shows the dialog at x, y relative to the anchor, width wide and as tall as its content, but
     * never past the bottom of the panel; too tall for that, it is shown over the whole panel.
     */
    public void showPopup(LayerPanel panel, Component anchor, int x, int y, int width, boolean focus) {
        owner = panel;
        titleItem.setVisible(titleItem.getLabel().length() > 0);
        setBounds(x, y, width, getHeight() > 0 ? getHeight() : 10);
        requestPreferredSize();
        relayout();
        // The message is wrapped to the width now: the scroller takes its height.
        scroller.requestPreferredSize();
        requestPreferredSize();
        int h = Math.min(getPreferredHeight(), panel.getHeight() - (y << 1));
        if (h < getPreferredHeight() && y > 2) {
            // Too tall where it was asked for: over the whole panel the message keeps room beside
            // its buttons (stacked in a narrow box, they can leave it less than a line).
            x = y = 2;
            width = panel.getWidth() - 4;
            setBounds(x, y, width, getHeight());
            requestPreferredSize();
            relayout();
            scroller.requestPreferredSize();
            requestPreferredSize();
            h = Math.min(getPreferredHeight(), panel.getHeight() - (y << 1));
        }
        if (h < getPreferredHeight()) {
            // Too tall for the panel: the message scrolls, so the buttons stay inside the box.
            scroller.setPreferredSize(scroller.getPreferredWidth(), Math.max(10, scroller.getPreferredHeight() - getPreferredHeight() + h));
        }
        GameCanvasHost canvas = panel.getCanvas();
        if (canvas != null && !isShown()) {
            for (int i = 0; i < rightCommands.length; i++) {
                canvas.removeCommand2(panel, rightCommands[i]);
            }
            for (int i = 0; i < leftCommands.length; i++) {
                canvas.addCommand2(panel, leftCommands[i]);
            }
        }
        showAt(panel, anchor, x, y, width, h, focus);
        lastScroller = scroller;
        if (alertType != null && canvas != null) {
            alertType.playSound(canvas.getDisplay());
        }
        repaint();
    }

    public final void show(LayerPanel panel, Component anchor, int x, int y, int width, boolean focus) {
        showPopup(panel, anchor, x, y, width, focus);
    }

    /**
     * Takes the dialog off its layer, returns input to the base layer and puts the panel's
     * commands back.
     */
    public void hide() {
        if (isShown()) {
            LayerPanel panel = owner != null ? owner : manager;
            super.hide();
            if (panel != null) {
                panel.setCurrentIndex(0);
                GameCanvasHost canvas = panel.getCanvas();
                if (canvas != null) {
                    for (int i = 0; i < leftCommands.length; i++) {
                        canvas.removeCommand2(panel, leftCommands[i]);
                    }
                    for (int i = 0; i < rightCommands.length; i++) {
                        canvas.addCommand2(panel, rightCommands[i]);
                    }
                }
                panel.repaint();
            }
        }
    }

    /**
     * Scrolls the content of the dialog shown last back to its top.
     */
    public static void resetScroll() {
        if (lastScroller != null) {
            lastScroller.scrollTo(0, Graphics.TOP);
        }
    }

    /**
     * The commands the canvas holds for the panel, as an array; empty when it holds none.
     */
    public static Command[] getCommands(LayerPanel panel) {
        GameCanvasHost canvas = panel.getCanvas();
        Vector commands = canvas == null ? null : canvas.getCommands(panel);
        Command[] result = new Command[commands == null ? 0 : commands.size()];
        if (commands != null) {
            commands.copyInto(result);
        }
        return result;
    }

    /**
     * A dialog background in the colours the screen is painted with at the time of the call.
     */
    public static Renderer captureBackground(Component screen) {
        int fill = screen.colors[2] == -1 ? 0xFFFFFF : screen.colors[2];
        int edge = screen.colors[0] == -1 ? 0x316BC6 : screen.colors[0];
        return new Backdrop(fill, edge);
    }

    /**
     * Fills the dialog and frames it; it leaves the dialog's size to its layout.
     */
    static final class Backdrop extends Renderer {
        private final int fill;
        private final int edge;

        Backdrop(int fill, int edge) {
            this.fill = fill;
            this.edge = edge;
        }

        public final void release(Component c) {
        }

        public final void measure(AbstractFont font, Component c) {
        }

        public final void paintBackground(Graphics g, int color, Component c) {
            g.setColor(fill);
            g.fillRect(0, 0, c.getWidth(), c.getHeight());
            g.setColor(edge);
            g.drawRect(0, 0, c.getWidth() - 1, c.getHeight() - 1);
        }

        public final void paint(Graphics g, AbstractFont font, Component c) {
        }
    }
}
