package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
  Modal User Interface screen.  The modal UI is interposed into the event
  chain, and is notified of command and user interface events.  If some form
  of modal interaction is required, e.g. a user inactivity lock, this screen
  can be pushed onto the top of the screen stack to capture user input as
  required.
 */
public final class ModalScreen extends GameCanvasHost implements Listener {

    /**
      The command listener to whom command notifications are forwarded.
     */
    private CommandListener commandListener = null;

    /**
      The command listener installed by the pop up until it is dismissed.
     */
    private CommandListener popUpCommandListener = null;

    /**
      Whether the pop up is active.
     */
    private boolean popUpActive = false;

    /**
      Flag used to indicate whether the consume the next keypress/release event
      on the canvas.
     */
    private boolean keyEventConsumed = false;

    /**
      Flag used to indicate whether to ignore pointer events until the pointer
      is released.
     */
    private boolean pointerEventConsumed = false;

    /**
      The pop up window.
     */
    private BaseComponentHolder overlay = null;

    /**
      What action occurred to trigger the pop-up (and will need to be executed
      after dismissing the pop-up): 0 soft key, 1 key, 2 command, 3 pointer.
     */
    private byte pendingAction = 0;

    /**
      The panel that was showing before the pop-up was triggered.
     */
    private LayerPanel savedScreen = null;

    /**
      The key code of a deferred key event.
     */
    private int pendingKeyCode;

    /**
      The command listener that was set before the pop-up was triggered.
     */
    private CommandListener savedCommandListener = null;

    /**
      The command of a deferred action command.
     */
    private Command pendingCommand = null;

    /**
      The displayable attribute used in a pending action command.
     */
    private Displayable pendingDisplayable = null;

    /**
      For pending pointer events, the x coord of the event.
     */
    private int pendingPointerX;

    /**
      For pending pointer events, the y coord of the event.
     */
    private int pendingPointerY;

    /**
      The screen index of the pending soft key.
     */
    private int pendingMenuIndex = -1;

    /**
      Constructor.

      @param midlet the MIDlet owning this UI.
     */
    public ModalScreen(MIDlet midlet) {
        super(midlet);
    }

    /**
      Returns the active command listener: the pop up's listener if one is
      installed, otherwise the regular one.
     */
    public final CommandListener getCommandListener() {
        // While a pop-up listener is installed it takes precedence, so commands raised during the
        // pop-up never reach the regular listener.
        if (popUpCommandListener != null) {
            return popUpCommandListener;
        }
        return commandListener;
    }

    /**
      Installs the command listener to whom command notifications should be
      forwarded.
     */
    public final void setCommandListener(CommandListener cl) {
        // Only the given listener is stored. The canvas is always told to notify this screen, so
        // every command passes through commandAction and can be deferred.
        commandListener = cl;

        // We install ourself as the command listener
        super.setCommandListener(this);

        if (AppLog.isRemoteLogging()) {
            if (cl != null) {
                AppLog.sendRemoteSystemMessage("setCommandListener: " + cl.getClass().getName());
            } else {
                AppLog.sendRemoteSystemMessage("setCommandListener: null");
            }
        }
    }

    /**
      Installs the command listener that will receive command notifications when
      the pop up is active.  This is a temporary command listener that is active
      until the pop up is dismissed.

      @param cl the command listener.
     */
    public final void setPopUpCommandListener(CommandListener cl) {
        popUpCommandListener = cl;

        if (AppLog.isRemoteLogging()) {
            if (cl != null) {
                AppLog.sendRemoteSystemMessage("setPopUpCommandListener: " +  cl.getClass().getName());
            } else {
                AppLog.sendRemoteSystemMessage("setPopUpCommandListener: null");
            }
        }
    }

    /**
      Removes the active pop up command listener.
     */
    public final void removePopUpCommandListener() {
        if (AppLog.isRemoteLogging()) {
            if (popUpCommandListener != null) {
                AppLog.sendRemoteSystemMessage("removePopUpCommandListener: " +  popUpCommandListener.getClass().getName());
            } else {
                AppLog.sendRemoteSystemMessage("removePopUpCommandListener: null");
            }
        }

        // From now on getCommandListener falls back to the regular listener.
        popUpCommandListener = null;
    }

    /**
      Implements the CommandListener interface.  This method is registered
      as the command listener for the underlying canvas.  It defers the
      command while the pop up is needed, or sends the command on to the
      active command listener.
     */
    public final void commandAction(Command cmd, Displayable screen) {
        // The listener active at the moment of the command is recorded so that the deferred
        // command later goes to that same listener.
        if (needsDeferral()) {
            savedCommandListener = getCommandListener();
            pendingCommand = cmd;
            pendingDisplayable = screen;

            // Defer the command
            deferAction((byte) 2);

            // Do not process command
            return;
        }

        // With no listener installed, the command is dropped.
        if (getCommandListener() != null) {
            getCommandListener().commandAction(cmd, screen);
        }
    }

    /**
      Sets the pop-up to be shown when user input has to be deferred.

      @param popUp the pop-up to be shown.
     */
    public final void showOverlay(BaseComponentHolder popUp) {
        // Detach from the previous overlay so it stops notifying this screen. popUp must not be
        // null, because addListener is called on it.
        if (overlay != null) overlay.removeListener(this);
        overlay = popUp;
        overlay.addListener((Listener) this);
    }

    /**
      Makes this canvas the current displayable again, over any screen shown on
      top of it, and repaints it.
     */
    public final void popScreen() {
        show();
        refreshDisplay();
    }

    /**
      Repaints the whole current panel.
     */
    public final void refreshDisplay() {
        if (super.currentPanel != null) {
            ScreenPainter.markDirty(super.currentPanel);
        }
        repaint();
    }

    /**
      Takes down the pop-up set with showOverlay: it stops being notified and
      user input is no longer deferred to it.
     */
    public final void dismiss() {
        if (overlay != null) overlay.removeListener(this);
        overlay = null;
        popUpActive = false;
    }

    /**
      Handles a soft key press.  Returns true if the soft key press was handled by
      the pop up, false if it should be softkeys installed handle the press.
     
      @param panelIndex the panel index of the command
     */
    public final boolean handleSoftKey(final int panelIndex) {
        // If the pop up is needed, defer the soft key
        if (needsDeferral()) {
            // Record the command
            pendingMenuIndex = panelIndex;

            // Defer the command
            deferAction((byte) 0);

            // Do not process command
            return true;
        }

        // If the pop up is active, bring it back to the front
        if (popUpActive) {

            // Show the top screen
            show();

            /**
              To make the top screen active, we have to set the current panel.
             */
            setCurrentPanel(overlay);

            // The event was handled
            return true;
        }
        
        // The event was not handled
        return false;
    }

    /**
      Queues a deferred command notification if the pop up requires deferral
      and needs to be completed before commands can be processed.  Returns
      true if the notification was queued, false otherwise.
     */
    public final boolean queueCommand(final CommandListener listener, final Command command, final Displayable displayable) {
        if (needsDeferral()) {
            pendingCommand = command;
            pendingDisplayable = displayable;
            pendingMenuIndex = -1;

            // deferAction records getCommandListener() as the saved listener. The caller's
            // listener is assigned afterwards so the deferred command goes to the given listener
            // instead.
            deferAction((byte) 2);

            // Set the command listener so it is not overwritten
            savedCommandListener = listener;

            return true;
        }

        return false;
    }

    /**
      Overrides the GameCanvas key press event handler.
     */
    public final void keyPressed(final int keyCode) {
        // The matching release of this key must not reach the pop-up, so it is flagged to be
        // eaten.
        if (needsDeferral()) {
            keyEventConsumed = true;
            pendingKeyCode = keyCode;

            // Defer the key event
            deferAction((byte) 1);

            // Do not process key
            return;
        }

        // Call the superclass handlers
        super.keyPressed(keyCode);
    }

    /**
      Overrides the GameCanvas key release event handler.
     */
    public final void keyReleased(int keyCode) {
        // Eat the key release if the key press was deferred
        if (keyEventConsumed) {
            // Only one release is eaten per deferred press. Later releases pass through as usual.
            keyEventConsumed = false;
            return;
        }

        // Call super
        super.keyReleased(keyCode);
    }

    /**
      Swaps the key codes 8 and -8.
     */
    protected final int mapKeyCode(int keyCode) {
        // Only 8 and -8 are exchanged. Every other code is mapped by the superclass.
        switch (keyCode) {
        case -8: return 8;
        case 8: return -8;
        default: return super.mapKeyCode(keyCode);
        }
    }

    /**
      Overrides the GameCanvas pointer type handler to capture pointer events.
     */
    protected final void dispatchPointer(final int type, final int x, final int y) {
        // The rest of this gesture is ignored until its release, so the pop-up never sees a drag
        // or release without a press.
        if (needsDeferral()) {
            pointerEventConsumed = true;
            pendingPointerX = x;
            pendingPointerY = y;

            // Defer the pointer event
            deferAction((byte) 3);

            // Do not process pointer event
            return;
        }

        // Events are dropped until the release arrives. The release itself is also dropped, and
        // only then does normal dispatch resume.
        if (pointerEventConsumed) {
            // Type 3 is the pointer release
            if (type == 3) {
                pointerEventConsumed = false;
            }
        } else {
            super.dispatchPointer(type, x, y);
        }
    }

    /**
      Determines whether user input has to be deferred until the pop up
      has been completed.
     */
    private boolean needsDeferral() {
        // We need to perform a deferral if the overlay is present,
        // and either there is no pop up showing at all or the pop up
        // is not at the top of the stack
        if (overlay != null && ( !popUpActive || popUpActive && super.currentPanel != overlay)) {
            // No deferral happens when the overlay is already the current panel; input then goes
            // to the pop-up itself. Input that passes the idle check counts as activity and
            // restarts the idle timer. When the check throws, the timer is left alone and the
            // input is held back.
            SecurityManager securityManager = SecurityManager.getInstance();

            if (securityManager.isInactivityLockEnabled()) {
                try {
                    securityManager.checkDeviceIdle();
                    securityManager.resetIdleTimer();
                    return false;

                } catch (MultiCodeException e) {
                    return true;
                }        
            } else {
                securityManager.resetIdleTimer();
            }

            return false;
        }

        // Without an overlay there is nothing to show, so input is never deferred.
        return false;
    }

    /**
      Displays the pop up with the given deferral action.

      @param action the action to be deferred
     */
    private void deferAction(final byte action) {
        // The current panel is captured before the overlay is made current. Otherwise the saved
        // screen would be the overlay itself.
        popUpActive = true;
        pendingAction = action;

        // Save the top screen
        savedScreen = super.currentPanel;

        // Save the command listener
        savedCommandListener = getCommandListener();

        // Show the top screen
        show();

        /**
          To make the top screen active, we have to set the current panel.
         */
        setCurrentPanel(overlay);
        
        // Layout runs after the overlay has become the current panel.
        overlay.layoutContent();
    }

    public final void onStop() {
    }

    /**
      Carries out the deferred action (the overlay's listeners are started on unlock).
     */
    public final void onStart() {
        // Cleared first so that input arriving during the replay is treated normally.
        popUpActive = false;

        // Special case if deferring a command and the command listener was the
        // compose screen
        if (pendingAction == 2 && savedCommandListener instanceof ComposeView) {
            // For this listener, screen 13 is shown and the command goes straight to the saved
            // listener. The saved panel is not restored and the listener is not reinstalled.
            AppController.showScreen(13);

            // Call the original command listener to deal with the command
            savedCommandListener.commandAction(pendingCommand, pendingDisplayable);

        } else {
            // Restore the displayables
            show();
            setCurrentPanel(savedScreen);

            // Reinstall the command listener
            setCommandListener(savedCommandListener);

            // Replays call the superclass handlers directly. This bypasses this class's overrides,
            // so the event is neither deferred again nor eaten by the consumed flags.
            if (pendingAction == 1) {
                // Send the keyboard event directly to the superclass
                super.keyPressed(pendingKeyCode);
                super.keyReleased(pendingKeyCode);

            } else if (pendingAction == 2) {
                // Call the original command listener to deal with the command
                if (savedCommandListener != null) {
                    savedCommandListener.commandAction(pendingCommand, pendingDisplayable);
                }
            } else if (pendingAction == 3) {
                // Push the pointer event directly to the superclass
                super.pointerPressed(pendingPointerX, pendingPointerY);
                super.pointerReleased(pendingPointerX, pendingPointerY);
            } else if (pendingAction == 0) {
                // -1 means no screen is to be shown; queueCommand sets it that way.
                if (pendingMenuIndex >= 0) {
                    AppController.showScreen(pendingMenuIndex);
                }
            }
        }
    }
}
