package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

final class UpdateAlert extends PopupDialog implements UpdateObserver,
    StatusListener3 {

    /**
     * Guards close, the result callbacks and onIdle, so the isShown check and dismiss happen
     * together.
     */
    private Object lock = new Object();
    /**
     * Set by either result callback; once it is true, onIdle starts no further check threads.
     */
    private boolean updateFound = false;
    /**
     * The canvas's command listener before the dialog took the commands; close gives it back.
     */
    private CommandListener previousListener;

    /**
     * The modal argument is ignored, and the dialog is always built with true.
     */
    public UpdateAlert(String title, boolean modal) {
        /* Use standard PopupDialog constructor. */
        super(title, true); 
        
        /* Configure progress bar display with reduced width,
         * to leave a margin around the displayed content. */
        int width = ((Displayable) AppController.getCanvas()).getWidth() - 40;
        // The bar is 20 narrower than the content, which is 40 narrower than the canvas, e.g. a
        // 240-wide canvas gives a 180-pixel bar.
        ProgressBar bar = new ProgressBar(width - 20, ProgressBar.STYLE_ANIMATED);
        // Replaces the color pair that the animated bar set for itself.
        bar.setColors(0xB1DDFF, 0x00000000);
        setCustomContent(bar);
        
        /* Set alert type. */
        setAlertType(AlertType.INFO);

        /* Set menu commands. */
        setLeftCommands(new Command[] {
            new Command("Hide", 7, 100)
        });

        // Mirrors the current panel's commands on the right; no commands gives an empty array, not
        // null.
        Vector cmds = ((GameCanvasHost) AppController.getCanvas()).getCommands(((GameCanvasHost) AppController.getCanvas()).getCurrentPanel());
        if (cmds != null) {
            Command[] list = new Command[cmds.size()];
            cmds.copyInto(list); 

            /* Set commands. */
            setRightCommands(list);
        } else {
            /* Set commands. */
            setRightCommands(new Command[0]);
        }

        /* Allow return to original screen. */
        addItem(new HideCommand(this, "Hide")); 

        /* Close the alert on any command. */
        previousListener = AppController.getCanvas().getCommandListener();
        AppController.getCanvas().setCommandListener(new CloseListener(this)); 

        /* Display form. */
        showPopup(((GameCanvasHost) AppController.getCanvas()).getCurrentPanel(), ((GameCanvasHost) AppController.getCanvas()).getCurrentPanel(), 20, 20, ((Displayable) AppController.getCanvas()).getWidth() - 40,
                  true);

        /* Handle listeners / observers. */
        ((AirSyncService) AppController.getService()).getSettings().addListener(this);
        // Both listeners are removed again in dismiss.
        LicenseManager.addListener(this);
        ((AirSyncService) AppController.getService()).getContactsHandler().setIdleRequired(true); 

        /* Run update check thread. */
        startCheckThread();
    }

    public final void close() {
        synchronized (lock) {
            if (isShown()) {
                dismiss(); 
                AppController.getCanvas().setCommandListener(previousListener);
            } 
        }
    }

    /**
     * Dismisses the progress popup, then rebuilds the same dialog as a text message with an OK
     * button and shows it again. dismiss has already dropped the listeners, so this second showing
     * gets no further callbacks.
     */
    public final void notifyUpToDate() {
        synchronized (lock) {
            /* Set found flag. */
            updateFound = true;

            /* Ensure released from popup display. */
            if (isShown()) {
                dismiss(); 
            } 

            /* Set text. */
            removeCustomContent();
            setText("No new version is available.");

            /* Set menu commands. */
            setLeftCommands(new Command[] {
                new Command("OK", 7, 100)
            });

            /* Refresh display. */
            refresh();

            /* Listen for return to previous screen. */
            addItem(new OkCommand(this, "OK")); 

            /* Close the alert on any command. */
            AppController.getCanvas().setCommandListener(new CloseCommandListener(this)); 

            /* Display form. */
            showPopup(((GameCanvasHost) AppController.getCanvas()).getCurrentPanel(), ((GameCanvasHost) AppController.getCanvas()).getCurrentPanel(), 20, 20, ((Displayable) AppController.getCanvas()).getWidth() - 40, true);
        } 
    }

    /**
     * Failure only closes the popup; no message is shown.
     */
    public final void notifyFailure(String error_code, String error_message) {
        synchronized (lock) {
            /* Set found flag. */
            updateFound = true; 

            /* Ensure dismissed. */
            if (isShown()) {
                dismiss(); 
            } 
        } 
    }

    public final void notifyVersion(String ver) {
        /* Stub method, does nothing. */
    }

    public final void onMessage(String message) {
    }

    public final void onProgress(String phase, int current, int total) {
    }


    public final void onDone() {
    }

    public final void onConnecting() {
        /* Do nothing. */
    }

    /**
     * Idle before any result starts another check thread.
     */
    public final void onIdle() {
        synchronized (lock) {
            /* Check updateFound flag. */
            if (!updateFound) {
                /* Start another update check thread. */
                startCheckThread(); 
            } 
        }
    }

    /**
     * Each call starts a new thread, and nothing here stops an earlier one.
     */
    private static void startCheckThread() {
        new ShutdownThread().start();
    }

    /**
     * Hides, pops the screen, resets the shared scroll and drops both listeners. The contacts
     * handler's idle flag set in the constructor is left unchanged.
     */
    private void dismiss() {
        /* Remove from display. */
        hide();
        AppController.getCanvas().popScreen();

        /* Reset scroll position. */
        PopupDialog.resetScroll(); 

        /* Remove listeners. */
        LicenseManager.removeListener(this);
        ((AirSyncService) AppController.getService()).getSettings().removeListener(this);
    } 
}
