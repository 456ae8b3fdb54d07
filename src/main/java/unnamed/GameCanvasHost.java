/*
 * Hosts a set of full-screen LayerPanels on a MIDP GameCanvas, keyed by integer id, and shows one
 * of them at a time. Painting goes through an off-screen image: ScreenPainter fills it with the
 * dirty parts of the current panel, and the image is then copied to the screen. Pointer events are
 * hit-tested down the current panel's tree and then bubbled back up the parent chain. Key events
 * start at the deepest focused child and climb until one is handled. Each panel keeps its own
 * soft-key command list, and switching panels swaps which list is on the display. Commands are
 * turned into key-like events and dispatched the same way as keys.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

public class GameCanvasHost extends GameCanvas implements CommandListener {
    /**
     * One Triple is shared by every host and reused for each pointer event, so a handler that
     * keeps it will see its fields change on the next event.
     */
    private static Triple pointerEvent = new Triple();
    /**
     * Shared key event that keyPressed, keyReleased and commandAction fill in place before each
     * dispatch.
     */
    private static InputEvent keyEvent = new InputEvent();
    /**
     * Static, so every host shares one screen size; sizeChanged updates it and addPanel uses it to
     * size new panels.
     */
    public static int screenHeight;
    public static int screenWidth;

    /**
     * Panels keyed by Integer id; adding a panel under an id already in use replaces the old
     * entry.
     */
    private Hashtable panelsById;

    protected LayerPanel currentPanel;

    private MIDlet midlet;

    private Display display;

    private Image backBuffer;

    private Graphics backBufferGraphics;

    /**
     * Set once the captured component accepts a drag, so later drags and the release go straight
     * to it instead of through a fresh hit test.
     */
    private boolean pointerCaptured;

    /**
     * Receives later drags and the release in its own coordinates; this is the ScrollPane
     * enclosing the target of the last press, or that target itself when there is none.
     */
    private Component capturedComponent;

    /**
     * Target of the previous uncaptured drag, used to notice when a drag moves onto a different
     * component.
     */
    private Component hoverTarget;

    /**
     * Sum of the offsets from the current panel down to the captured component, subtracted from
     * screen coordinates to make them local to it.
     */
    private int dragOffsetX;

    private int dragOffsetY;

    /**
     * Raw key code of the most recent press, read back through getLastKey.
     */
    private int lastKey;

    private GameKeyPoller keyRepeater;

    /**
     * Vector of commands for each panel; only the current panel's list is on the display.
     */
    private Hashtable commandsByPanel;

    private CommandListener commandListener;

    /**
     * Sets no full-screen mode, display or command listener and does not call sizeChanged, so the
     * back buffer stays null until sizeChanged runs.
     */
    protected GameCanvasHost() {
        super(false);
        this.panelsById = new Hashtable<>();
        this.keyRepeater = new GameKeyPoller(this);
        this.commandsByPanel = new Hashtable<>();
    }

    public GameCanvasHost(MIDlet midlet) {
        super(false);
        this.panelsById = new Hashtable<>();
        this.keyRepeater = new GameKeyPoller(this);
        this.commandsByPanel = new Hashtable<>();
        // Full-screen mode is set before sizeChanged, so the first back buffer gets the
        // full-screen size from getWidth and getHeight.
        setFullScreenMode(true);
        this.midlet = midlet;
        this.display = Display.getDisplay(midlet);
        // Until a panel that is itself a CommandListener becomes current, commands arrive at
        // commandAction here.
        setCommandListener(this);
        sizeChanged(getWidth(), getHeight());
    }

    public final Display getDisplay() {
        return this.display;
    }

    /**
     * Records the command for the panel without duplicates. It goes onto the display at once only
     * when the panel is current; otherwise swapCommands adds it when that panel is shown. A null
     * panel is ignored.
     */
    public final void addCommand2(LayerPanel panel, Command command) {
        if (panel != null) {
            Vector commandsForPanel = (Vector) this.commandsByPanel.get(panel);
            if (commandsForPanel == null) {
                commandsForPanel = new Vector();
                commandsForPanel.addElement(command);
                this.commandsByPanel.put(panel, commandsForPanel);
            } else if (!commandsForPanel.contains(command)) {
                commandsForPanel.addElement(command);
            }
            if (this.currentPanel == panel) {
                addCommand(command);
            }
        }
    }

    /**
     * Takes the panel's commands off the display if it is current, then resets its list to an
     * empty Vector, which also creates a list for a panel that had none.
     */
    public final void clearCommands(LayerPanel panel) {
        if (panel != null) {
            Vector commandsForPanel = (Vector) this.commandsByPanel.get(panel);
            if (this.currentPanel == panel && commandsForPanel != null) {
                int size = commandsForPanel.size();
                for (int i = 0; i < size; i++) {
                    removeCommand((Command) commandsForPanel.elementAt(i));
                }
            }
            this.commandsByPanel.put(panel, new Vector());
        }
    }

    /**
     * Null for a panel that never had a command added and was never cleared.
     */
    public final Vector getCommands(LayerPanel panel) {
        return (Vector) this.commandsByPanel.get(panel);
    }

    /**
     * A null panel is ignored, and removing a command that is not in the list leaves the list
     * unchanged.
     */
    public final void removeCommand2(LayerPanel panel, Command command) {
        if (panel != null) {
            Vector commandsForPanel = (Vector) this.commandsByPanel.get(panel);
            if (commandsForPanel != null) {
                commandsForPanel.removeElement(command);
            }
            // Taken off the display only when the panel is current.
            if (this.currentPanel == panel) {
                removeCommand(command);
            }
        }
    }

    /**
     * These overloads take a panel; the one-argument addCommand and removeCommand inherited from
     * Displayable act on the display directly.
     */
    public final void addCommand(LayerPanel panel, Command command) {
        addCommand2(panel, command);
    }

    public final void removeCommand(LayerPanel panel, Command command) {
        removeCommand2(panel, command);
    }

    /**
     * Rebuilds the back buffer and resizes every panel only when the size differs from the stored
     * one or no buffer exists yet, so a repeat call with the same width and height keeps the
     * buffer. In every case the current panel is marked dirty, and when a buffer exists its clip
     * is reset to the new size and a repaint is requested.
     */
    protected synchronized void sizeChanged(int i, int i2) {
        if (i != screenWidth || i2 != screenHeight || this.backBufferGraphics == null) {
            screenHeight = i2;
            screenWidth = i;
            // panelsById is null if this runs before this class's constructor body has assigned
            // it.
            if (this.panelsById != null) {
                Enumeration elements = this.panelsById.elements();
                while (elements.hasMoreElements()) {
                    ((LayerPanel) elements.nextElement()).setBounds(0, 0, screenWidth, screenHeight);
                }
            }
            this.backBuffer = Image.createImage(screenWidth, screenHeight);
            this.backBufferGraphics = this.backBuffer.getGraphics();
        }
        if (this.currentPanel != null) {
            ScreenPainter.markDirty(this.currentPanel);
        }
        if (this.backBufferGraphics != null) {
            this.backBufferGraphics.setClip(0, 0, i, i2);
            repaint();
        }
    }

    /**
     * Relies on midlet, which only the public constructor sets.
     */
    public final void show() {
        Display.getDisplay(this.midlet).setCurrent(this);
    }

    /**
     * The panel gets this canvas and becomes its own manager, which is how
     * LayerPanel.setCurrentIndex reaches this canvas to request repaints.
     */
    public final synchronized void addPanel(LayerPanel panel, int i) {
        panel.setCanvas(this);
        panel.setManager(panel);
        // The first panel becomes current before its layout marks anything dirty.
        if (this.panelsById.size() == 0) {
            setCurrentPanel(panel);
        }
        panel.setBounds(0, 0, screenWidth, screenHeight);
        this.panelsById.put(new Integer(i), panel);
    }

    public final LayerPanel getCurrentPanel() {
        return this.currentPanel;
    }

    /**
     * An id with no panel passes null to setCurrentPanel, which then leaves no panel current.
     */
    public final void showPanel(int i) {
        setCurrentPanel((LayerPanel) this.panelsById.get(new Integer(i)));
    }

    /**
     * Order matters: commands are swapped first, and the new panel is focused, shown and given its
     * focus chain before it is marked dirty. Only then is the old panel hidden and its chain
     * cleared. A new panel that is not a CommandListener leaves the previous listener in place,
     * and passing the panel that is already current does nothing.
     */
    public final void setCurrentPanel(LayerPanel layerPanel) {
        if (layerPanel != this.currentPanel) {
            swapCommands(this.currentPanel, layerPanel);
            if (layerPanel instanceof CommandListener) {
                setCommandListener((CommandListener) layerPanel);
            }
            Component component = this.currentPanel;
            this.currentPanel = layerPanel;
            if (this.currentPanel != null) {
                this.currentPanel.focused = true;
                this.currentPanel.fireShow();
                LayerPanel.setFocusedChain(this.currentPanel.focusedChild, true);
            }
            ScreenPainter.markDirty(this.currentPanel);
            if (component != null) {
                component.focused = false;
                component.fireHide();
                LayerPanel.setFocusedChain(component.focusedChild, false);
            }
            repaint();
        }
    }

    // Removes the old panel's commands and adds the new panel's.
    private void swapCommands(LayerPanel layerPanel, LayerPanel layerPanel2) {
        Vector vector;
        // Holding each Vector's lock blocks its own synchronized add and remove calls while the
        // list is walked.
        if (!(layerPanel == null || (vector = (Vector) this.commandsByPanel.get(layerPanel)) == null)) {
            synchronized (vector) {
            int size = vector.size();
            for (int i = 0; i < size; i++) {
                removeCommand((Command) vector.elementAt(i));
            }
            }
        }
        Vector vector2;
        if (layerPanel2 != null && (vector2 = (Vector) this.commandsByPanel.get(layerPanel2)) != null) {
            synchronized (vector2) {
            int size2 = vector2.size();
            for (int i2 = 0; i2 < size2; i2++) {
                addCommand((Command) vector2.elementAt(i2));
            }
            }
        }
    }

    /**
     * The whole buffer is copied at the top-left corner; anchor 20 is Graphics.TOP |
     * Graphics.LEFT.
     */
    public void paint(Graphics graphics) {
        ScreenPainter.paintDirty(this.backBufferGraphics, this, this.currentPanel);
        graphics.drawImage(this.backBuffer, 0, 0, 20);
    }

    /**
     * Lets LayerPanel ask for a repaint through the protected repaint method.
     */
    protected final void requestRepaint() {
        repaint();
    }

    // Maps device-specific key names and codes to common key values.
    protected int mapKeyCode(int i) {
        String str = null;
        // getKeyName can throw for a code the device does not recognise; the name is then skipped
        // and only the raw code is used.
        try {
            str = getKeyName(i);
        } catch (Exception unused) {
        }
        if (str != null) {
            // Wrapping the lower-cased name in bars makes each indexOf match a whole entry only.
            // For example "left" becomes "|left|", which is found in the left-arrow list and
            // returns 2, but is not found inside "|sk2(left)|" or "|left soft|".
            str = new StringBuffer().append("|").append(str.toLowerCase()).append("|").toString();
            if ("|sk2(left)|soft1|left soft|leftsoft|left-soft|menu|".indexOf(str) >= 0) {
                return -6;
            }
            if ("|back|sk2(right)|soft2|right soft|rightsoft|right-soft|".indexOf(str) >= 0) {
                return -7;
            }
            if ("|clear|backspace|".indexOf(str) >= 0) {
                return -8;
            }
            if ("|select|ok|send|fire|navi-center|start|enter|trackball|".indexOf(str) >= 0) {
                return 8;
            }
            if ("|up|navi-up|up arrow|arrow_up|".indexOf(str) >= 0) {
                return 1;
            }
            if ("|down|navi-down|down arrow|arrow_down|".indexOf(str) >= 0) {
                return 6;
            }
            if ("|left|navi-left|left arrow|sideup|arrow_left|".indexOf(str) >= 0) {
                return 2;
            }
            if ("|right|navi-right|right arrow|sidedown|arrow_right|".indexOf(str) >= 0) {
                return 5;
            }
        }
        // Reached only when the name matched no list; these raw codes are folded into the same
        // soft-key and select values that the name lists return.
        if (i == -6 || i == -21 || i == 21 || i == -202) {
            return -6;
        }
        if (i == -7 || i == -22 || i == 22 || i == -203) {
            return -7;
        }
        if (i == -5 || i == -10 || i == -20 || i == -14 || i == -26 || i == -200) {
            return 8;
        }
        // 48 to 57, 42 and 35 are the standard keypad codes KEY_NUM0 to KEY_NUM9, KEY_STAR and
        // KEY_POUND, and they pass through unchanged.
        switch (i) {
            case 35:
            case 42:
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
                return i;
            default:
                // Codes 65 to 122 skip getGameAction and come back unchanged. For other codes a
                // nonzero game action wins, while 0 or a thrown exception falls back to the raw
                // code.
                int i2 = 0;
                try {
                    if (i >= 65 && i <= 122) {
                        i2 = 0;
                    } else {
                        i2 = getGameAction(i);
                    }
                } catch (Exception unused2) {
                }
                return i2 != 0 ? i2 : i;
        }
    }

    /**
     * The listeners are the keys of the table, and each one gets the same shared event object.
     */
    private static void notifyStateListeners(Triple event, Hashtable hashtable) {
        if (hashtable != null) {
            Enumeration keys = hashtable.keys();
            while (keys.hasMoreElements()) {
                ((MenuUtil) keys.nextElement()).onStateChanged(event);
            }
        }
    }

    // Type 1 is a drag, 2 a press and 3 a release.
    protected void dispatchPointer(int i, int i2, int i3) {
        // i4 and i5 accumulate the position of each component on the hit path. i6 and i7 hold that
        // sum at the deepest ScrollPane passed during a press, and scrollPane is that pane.
        int i4 = 0;
        int i5 = 0;
        ScrollPane scrollPane = null;
        int i6 = 0;
        int i7 = 0;
        // A drag during a capture goes to the captured component first, using the offsets recorded
        // at the press; if it handles the drag, capture is kept and no hit test is done.
        if (i == 1 && this.capturedComponent != null) {
            Triple pointerEvent2 = pointerEvent;
            pointerEvent2.first = 2;
            pointerEvent2.second = i2 - this.dragOffsetX;
            pointerEvent.third = i3 - this.dragOffsetY;
            boolean handleKeyRepeated = this.capturedComponent.handleKeyRepeated(pointerEvent);
            notifyStateListeners(pointerEvent, this.capturedComponent.commandListeners);
            if (handleKeyRepeated) {
                repaint();
                this.pointerCaptured = true;
                return;
            }
        }
        // A release during a capture ends it. If the captured component is a ScrollPane that was
        // not dragging, the release falls through to the normal hit test, so a tap inside the pane
        // still reaches the child under it; any other captured release stops here.
        if (this.pointerCaptured && i == 3) {
            boolean z2 = false;
            if (this.capturedComponent instanceof ScrollPane) {
                ScrollPane capturedPane = (ScrollPane) this.capturedComponent;
                z2 = !capturedPane.isDragging();
            }
            Triple releaseEvent = pointerEvent;
            releaseEvent.second = i2 - this.dragOffsetX;
            releaseEvent.third = i3 - this.dragOffsetY;
            releaseEvent.first = 1;
            this.capturedComponent.handleKeyReleased(releaseEvent);
            this.capturedComponent = null;
            repaint();
            if (!z2) {
                return;
            }
        }
        // The hit walk descends from the current panel, converting to each level's local
        // coordinates, until getComponentAt finds nothing. component2 ends as the deepest hit and
        // component3 as the deepest focusable one. Example: with the panel at 0,0 and a pane at
        // 10,20, a press at 15,30 asks the pane about 5,10.
        this.pointerCaptured = false;
        Component component2 = this.currentPanel;
        Component component3 = null;
        while (true) {
            i4 += component2.x;
            i5 += component2.y;
            Component componentAt = component2.getComponentAt(i2 - i4, i3 - i5);
            if (componentAt == null) {
                break;
            }
            if (componentAt.focusable) {
                component3 = componentAt;
            }
            if (i == 2 && (component2 instanceof ScrollPane)) {
                scrollPane = (ScrollPane) component2;
                i6 = i4;
                i7 = i5;
            }
            component2 = componentAt;
        }
        // The event starts in the coordinates of the deepest hit; the bubbling loop adds each
        // level's position as it climbs.
        pointerEvent.second = i2 - i4;
        pointerEvent.third = i3 - i5;
        // A ScrollPane that encloses the target, rather than being the target, gets onPress in its
        // own coordinates before the event reaches the deeper target.
        if (scrollPane != null && scrollPane != component2) {
            Triple pressEvent = new Triple();
            pressEvent.second = i2 - i6;
            pressEvent.third = i3 - i7;
            scrollPane.onPress(pressEvent);
        }
        if (component2 != null) {
            // Ignore targets inside a layer other than the current frame.
            for (Component component5 = component2; component5 != null; component5 = component5.parent) {
                // This drops hits that getComponentAt found in the layers below the frame, without
                // capturing or repainting.
                if (component5.parent == this.currentPanel && component5 != this.currentPanel.frame) {
                    return;
                }
            }
        }
        Component component4 = component2;
        // A press captures the enclosing ScrollPane when there is one, otherwise the hit target.
        // It then focuses the chain from the deepest focusable component upward through each
        // parent's setFocus.
        if (i == 2) {
            if (scrollPane != null) {
                this.capturedComponent = scrollPane;
                this.dragOffsetX = i6;
                this.dragOffsetY = i7;
            } else {
                this.capturedComponent = component4;
                this.dragOffsetX = i4;
                this.dragOffsetY = i5;
            }
            if (!(component3 == null || component3.parent == null)) {
                while (component3 != null) {
                    if (!component3.focused && component3.parent != null) {
                        component3.parent.setFocus(component3);
                    }
                    component3 = component3.parent;
                }
            }
        } else if (i == 3) {
            this.capturedComponent = null;
        } else if (i == 1) {
            // When an uncaptured drag moves onto a new target, the target's focusable ancestors
            // are focused and its state listeners get an event with first set to 3, before the
            // drag itself is dispatched.
            if (component4 != this.hoverTarget) {
                for (Component component5 = component4; component5 != null; component5 = component5.parent) {
                    if (!(component5.focused || component5.parent == null || !component5.focusable)) {
                        component5.parent.setFocus(component5);
                    }
                }
                pointerEvent.first = 3;
                notifyStateListeners(pointerEvent, component4.commandListeners);
            }
            this.hoverTarget = component4;
        }
        // Handlers see first as 0 for a press, 1 for a release and 2 for a drag.
        if (i == 2) {
            pointerEvent.first = 0;
        } else if (i == 3) {
            pointerEvent.first = 1;
        } else if (i == 1) {
            pointerEvent.first = 2;
        }
        // Bubbles from the target upward until a handler returns true, shifting the coordinates
        // into each parent's space. On a release, a focused leaf's value listeners also get a
        // ValueHolder with value 1. State listeners are told only when the target is a focused
        // leaf, or is focusable and the handler accepted.
        boolean z = false;
        Component parent = component4;
        while (parent != null && !z) {
            if (i == 2) {
                z = parent.handleKeyPressed(pointerEvent);
            } else if (i == 3) {
                z = parent.handleKeyReleased(pointerEvent);
                if (parent.isFocusedLeaf() && parent.valueListeners != null) {
                    ValueHolder event = new ValueHolder();
                    event.value = 1;
                    Enumeration keys = parent.valueListeners.keys();
                    while (keys.hasMoreElements()) {
                        ((EventHandler) keys.nextElement()).onEvent(event);
                    }
                }
            } else if (i == 1) {
                z = parent.handleKeyRepeated(pointerEvent);
            }
            if (component4.isFocusedLeaf() || (component4.focusable && z)) {
                notifyStateListeners(pointerEvent, parent.commandListeners);
            }
            Component component6 = parent.parent;
            pointerEvent.second += parent.x;
            pointerEvent.third += parent.y;
            parent = component6;
        }
        repaint();
    }

    @Override
    protected void pointerDragged(int i, int i2) {
        dispatchPointer(1, i, i2);
    }

    @Override
    protected void pointerPressed(int i, int i2) {
        dispatchPointer(2, i, i2);
    }

    @Override
    protected void pointerReleased(int i, int i2) {
        dispatchPointer(3, i, i2);
    }

    // Passes a key event from the focused component up through its parents until one handles it.
    private void dispatchKey(InputEvent event, boolean pressed, boolean fromCommand) {
        // Component.lock is held for the whole walk, including the final repaint request.
        synchronized (Component.lock) {
            Component component = this.currentPanel;
            while (component.focusedChild != null) {
                component = component.focusedChild;
            }
            while (true) {
                if (component != null) {
                    // On a press, action listeners get itemRemoved, and for the select code 8 or
                    // any command the value listeners get a ValueHolder with value 2, whether or
                    // not the component handled it. An unhandled press first lets the component
                    // try handleTraversal; if that succeeds the walk stops, otherwise it moves to
                    // the parent.
                    if (pressed) {
                        event.target = component;
                        boolean handled = component.handlePointerPressed(event);
                        if (component.actionListeners != null) {
                            Enumeration keys = component.actionListeners.keys();
                            while (keys.hasMoreElements()) {
                                ((MembershipListener) keys.nextElement()).itemRemoved(keyEvent);
                            }
                        }
                        if ((event.data2 == 8 || event.command != null) && component.valueListeners != null) {
                            ValueHolder componentEvent = new ValueHolder();
                            componentEvent.value = 2;
                            Enumeration keys2 = component.valueListeners.keys();
                            while (keys2.hasMoreElements()) {
                                ((EventHandler) keys2.nextElement()).onEvent(componentEvent);
                            }
                        }
                        if (!handled) {
                            if (component.handleTraversal(keyEvent.data2)) {
                                break;
                            }
                            component = component.parent;
                            continue;
                        }
                    } else {
                        // On a release, only the steps that do not handle it notify action
                        // listeners with itemAdded before moving up.
                        event.target = component;
                        if (!component.handlePointerReleased(event)) {
                            if (component.actionListeners != null) {
                                Enumeration keys3 = component.actionListeners.keys();
                                while (keys3.hasMoreElements()) {
                                    ((MembershipListener) keys3.nextElement()).itemAdded(keyEvent);
                                }
                            }
                            component = component.parent;
                            continue;
                        }
                    }
                }
                // The component that handled the event invalidates its border unless a repaint is
                // already pending; if no component handled it, component is null and this is
                // skipped.
                if (component != null && !component.repaintNeeded) {
                    component.invalidateBorder();
                }
                break;
            }
            repaint();
        }
    }

    /**
     * The raw code goes to data1 and the mapped code to both data2 and type. command is cleared so
     * a command from an earlier commandAction does not linger on the shared event.
     */
    public void keyReleased(int i) {
        keyEvent.data1 = i;
        InputEvent event = keyEvent;
        int mapKeyCode = mapKeyCode(i);
        event.data2 = mapKeyCode;
        keyEvent.type = mapKeyCode;
        keyEvent.command = null;
        dispatchKey(keyEvent, false, false);
    }

    /**
     * After the press is dispatched, getKeyStates clears the GameCanvas latched key state, and
     * then the poller is woken.
     */
    public void keyPressed(int i) {
        this.lastKey = i;
        pressKey(i);
        GameKeyPoller keyRepeater = this.keyRepeater;
        getKeyStates();
        keyRepeater.wake();
    }

    /**
     * Shared by keyPressed and sendKey; unlike keyPressed, it neither records lastKey nor wakes
     * the poller.
     */
    private void pressKey(int i) {
        keyEvent.data1 = i;
        InputEvent event = keyEvent;
        int mapKeyCode = mapKeyCode(i);
        event.data2 = mapKeyCode;
        keyEvent.type = mapKeyCode;
        keyEvent.command = null;
        dispatchKey(keyEvent, true, false);
    }

    @Override
    protected void showNotify() {
        repaint();
    }

    public void commandAction(Command command, Displayable displayable) {
        // SELECT_COMMAND becomes a press of the select code 8 with no command. Any other command
        // travels in the command field with Integer.MAX_VALUE as its code, so handlers can tell it
        // apart by the command.
        if (command == SelectScreen.SELECT_COMMAND) {
            keyEvent.command = null;
            keyEvent.type = 8;
            keyEvent.data2 = 8;
        } else {
            keyEvent.command = command;
            InputEvent event = keyEvent;
            keyEvent.data2 = Integer.MAX_VALUE;
            event.type = Integer.MAX_VALUE;
        }
        dispatchKey(keyEvent, true, true);
        repaint();
    }

    /**
     * Kept in a field so getCommandListener can return whichever listener was set last, whether
     * this host or a panel.
     */
    public void setCommandListener(CommandListener commandListener2) {
        this.commandListener = commandListener2;
        super.setCommandListener(commandListener2);
    }

    public CommandListener getCommandListener() {
        return this.commandListener;
    }

    /**
     * Static package-level access to private state; sendKey takes the same press path as a real
     * key.
     */
    static int getLastKey(GameCanvasHost host) {
        return host.lastKey;
    }

    static void sendKey(GameCanvasHost host, int i) {
        host.pressKey(i);
    }

    static Display displayOf(GameCanvasHost host) {
        return host.display;
    }
}
