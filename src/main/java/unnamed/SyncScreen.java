/*
 * A sync status screen that turns callbacks from the sync engine into a status line, a progress
 * display, softkey commands and a row of buttons. onStatus, onMessage2, onMessageChanged and
 * onError update the shared syncState, errorCode and message, then call updateCommands to rebuild
 * which commands and buttons are offered. onIdle rebuilds the idle button row itself. Each button
 * is mapped by actionPerformed to the matching Command, so button presses and softkeys both run
 * through commandAction, which drives AppController and the sync service. onDone freezes the
 * commands while the email handler is suspended, and onDeactivated unfreezes them.
 */
package unnamed;

import java.util.Date;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public final class SyncScreen extends ProgressScreen implements CommandListener, ActionListener, StatusListener, UpdateObserver {
    /**
     * The last state from onStatus, forced to 4 by failure messages and errors. updateCommands
     * offers Sync Now for 4, Retry for 6 and Resume for 9, and decides from the message text for
     * 1, 2, 3, 5, 7 and 8.
     */
    private int syncState = 0;
    /**
     * True while the screen was shown for a running sync. It decides where Close goes and whether
     * onIdle transitions away when the sync finishes.
     */
    private boolean syncing = false;
    /**
     * Any positive value adds the Help command and button. It is cleared by user actions that
     * restart a sync and by every onStatus that is not 6.
     */
    private int errorCode = 0;
    private GameCanvasHost mainScreen;
    private Command syncNowCommand;
    private Command retryCommand;
    private Command optionsCommand;
    private Command closeCommand;
    private Command debugLogCommand;
    private Command helpCommand;
    private Command pauseCommand;
    private Command resumeCommand;
    private Command companyDirectoryCommand;
    private TextItem statusLabel;
    /**
     * Set only in onIdle. Until then, Sync Now and Retry blank the status label instead of showing
     * a last-sync time.
     */
    private Date lastSyncDate;
    private Component menuForm;
    private HighlightButton helpItem;
    private HighlightButton syncNowItem;
    private HighlightButton pauseItem;
    private HighlightButton resumeItem;
    private HighlightButton retryItem;
    private HighlightButton closeItem;
    private SyncController syncManager;
    /**
     * While true, updateCommands returns without rebuilding. Set in onDone and cleared in
     * onDeactivated.
     */
    private boolean suspended;
    private AccountSettings config;

    public SyncScreen(GameCanvasHost host, AccountSettings config, SyncController syncManager) {
        super(host);
        this.mainScreen = host;
        this.config = config;
        this.syncManager = syncManager;
        SyncScreen screen = this;
        ((ProgressScreen) this).setProgress("", -1, 0);
        screen.statusLabel = new TextItem("", 4);
        screen.statusLabel.setColor(2, 0x316bc6);
        screen.statusLabel.setColor(3, 0xffffff);
        screen.statusLabel.setFocusable(false);
        screen.statusLabel.requestPreferredSize();
        screen.menuForm = new Component(new CenteredRowLayout());
        // The buttons must exist before updateCommands at the end of the constructor adds them to
        // menuForm.
        screen.createMenuItems();
        screen.menuForm.setColor(7, 0x316bc6);
        screen.menuForm.setColorRecursive(7, 0x316bc6);
        Component wrapper;
        (wrapper = new Component()).add(screen.menuForm);
        Component bar;
        (bar = new Component()).setColor(2, 0x316bc6);
        bar.setPreferredSize(2, 20);
        bar.setFocusable(false);
        wrapper.add(bar);
        wrapper.setColor(2, 0x316bc6);
        wrapper.requestPreferredSize();
        ((TitleScreen) screen).addContent(screen.statusLabel);
        ((TitleScreen) screen).addContent(wrapper);
        ((LayerPanel) screen).getRootLayer().requestPreferredSize();
        ((Component) screen).requestPreferredSize();
        // MIDP Command types are used here: 1 is SCREEN, 7 is EXIT and 5 is HELP. Lower priority
        // numbers rank first, so Pause (198) and Resume (199) sort ahead of Synchronize Now (200).
        screen.syncNowCommand = new Command("Synchronize Now", 1, 200);
        screen.retryCommand = new Command("Retry", 1, 200);
        screen.companyDirectoryCommand = new Command("Company Directory", 1, 250);
        screen.optionsCommand = new Command("Options", 1, 300);
        screen.closeCommand = new Command("Close", 7, 400);
        screen.debugLogCommand = new Command("Debug Log", 1, 350);
        screen.helpCommand = new Command("Help", 5, 500);
        screen.pauseCommand = new Command("Pause Sync", 1, 198);
        screen.resumeCommand = new Command("Resume Sync", 1, 199);
        screen.updateCommands();
    }

    private void createMenuItems() {
        this.syncNowItem = new HighlightButton("Sync Now!", this);
        this.pauseItem = new HighlightButton("Pause Sync", this);
        this.resumeItem = new HighlightButton("Resume Sync", this);
        this.retryItem = new HighlightButton("Retry Sync", this);
        this.closeItem = new HighlightButton("Close", this);
        // Each button reports back through actionPerformed with this screen as its listener.
        this.helpItem = new HighlightButton("Help", this);
    }

    /**
     * syncing is stored before updateCommands so the first rebuild already knows whether Retry
     * applies. config is replaced only after the screen is made current.
     */
    public final void show(Display display, boolean syncing, AccountSettings config) {
        this.syncing = syncing;
        updateCommands();
        ((Component) this).setVisible(true);
        ((GameCanvasHost) this.mainScreen).show();
        ((GameCanvasHost) this.mainScreen).setCurrentPanel(this);
        display.setCurrent(this.mainScreen);
        this.config = config;
    }

    /**
     * While suspended, the command set is frozen. Otherwise the variable commands and buttons are
     * rebuilt from syncState, the message, syncing and errorCode. Listener threads and the state
     * thread all call this, so one rebuild runs at a time.
     */
    private synchronized void updateCommands() {
        if (this.suspended) {
            return;
        }
        ((GameCanvasHost) this.mainScreen).removeCommand2(this, this.syncNowCommand);
        ((GameCanvasHost) this.mainScreen).removeCommand2(this, this.retryCommand);
        ((GameCanvasHost) this.mainScreen).removeCommand2(this, this.helpCommand);
        ((GameCanvasHost) this.mainScreen).removeCommand2(this, this.pauseCommand);
        ((GameCanvasHost) this.mainScreen).removeCommand2(this, this.resumeCommand);
        ((GameCanvasHost) this.mainScreen).removeCommand2(this, this.companyDirectoryCommand);
        // The focused button is captured before removeAll so that focus on Close or Help can be
        // restored once the row is rebuilt.
        Component focused = this.menuForm.getFocusedChild();
        this.menuForm.removeAll();
        ((GameCanvasHost) this.mainScreen).addCommand2(this, this.closeCommand);
        ((GameCanvasHost) this.mainScreen).addCommand2(this, this.optionsCommand);
        ((GameCanvasHost) this.mainScreen).addCommand2(this, this.debugLogCommand);
        // Retry is added as a softkey whenever a shown sync ends in state 4. The switch below
        // still offers Sync Now as the button.
        if (this.syncing && this.syncState == 4) {
            ((GameCanvasHost) this.mainScreen).addCommand2(this, this.retryCommand);
        }
        switch (this.syncState) {
            case 1:
            case 2:
            case 3:
            case 5:
            case 7:
            case 8:
                // A null message, or one mentioning "No collections", offers neither Sync Now nor
                // Pause, so only Close (and maybe Help) remains.
                if (((TitleScreen) this).getMessage() == null || ((TitleScreen) this).getMessage().indexOf("No collections") >= 0) {
                    break;
                }
                // Messages that mean nothing is being transferred, such as an empty message, "Next
                // sync", "Pending" or "Error:", offer Sync Now. Any other text is taken as a sync
                // in progress and offers Pause.
                if (((TitleScreen) this).getMessage().length() == 0
                        || ((TitleScreen) this).getMessage().indexOf("Next sync") >= 0
                        || ((TitleScreen) this).getMessage().indexOf("Listening for changes from server") >= 0
                        || ((TitleScreen) this).getMessage().indexOf("Pending") >= 0
                        || ((TitleScreen) this).getMessage().indexOf("To force this check now, select 'Sync Now'.") >= 0
                        || ((TitleScreen) this).getMessage().indexOf("Manual sync required") >= 0
                        || ((TitleScreen) this).getMessage().indexOf("Error:") >= 0) {
                    ((GameCanvasHost) this.mainScreen).addCommand2(this, this.syncNowCommand);
                    this.menuForm.add(this.syncNowItem);
                    break;
                } else {
                    ((GameCanvasHost) this.mainScreen).addCommand2(this, this.pauseCommand);
                    this.menuForm.add(this.pauseItem);
                    break;
                }
            case 4:
                ((GameCanvasHost) this.mainScreen).addCommand2(this, this.syncNowCommand);
                this.menuForm.add(this.syncNowItem);
                break;
            case 6:
                ((GameCanvasHost) this.mainScreen).addCommand2(this, this.retryCommand);
                this.menuForm.add(this.retryItem);
                break;
            case 9:
                ((GameCanvasHost) this.mainScreen).addCommand2(this, this.resumeCommand);
                this.menuForm.add(this.resumeItem);
                break;
        }
        // Close always follows the state button, and Help comes after Close only when there is an
        // error code.
        this.menuForm.add(this.closeItem);
        if (this.errorCode > 0) {
            ((GameCanvasHost) this.mainScreen).addCommand2(this, this.helpCommand);
            this.menuForm.add(this.helpItem);
        }
        // Focus is restored only to Close, or to Help if it is still visible. Otherwise menuForm
        // keeps whatever default focus it gives after the rebuild.
        if (focused == this.closeItem) {
            this.menuForm.setFocus(this.closeItem);
        } else if (focused == this.helpItem && this.helpItem.isVisible()) {
            this.menuForm.setFocus(this.helpItem);
        }
        // Company Directory is offered only when the inbox screen is missing or not yet synced,
        // and the server reports support for the "Search" command.
        if ((AppController.getInboxScreen() == null || !AppController.isInboxSynced())
                && ((AirSyncService) AppController.getSyncService()).getSettings().getServerInfo().supportsCommand("Search")) {
            ((GameCanvasHost) this.mainScreen).addCommand2(this, this.companyDirectoryCommand);
        }
        ((GameCanvasHost) this.mainScreen).addPanel(this, 0);
        // The row's contents changed, so it is resized and laid out again before the repaint.
        // Close is laid out separately as it sits in every arrangement.
        this.menuForm.requestPreferredSize();
        this.menuForm.relayout();
        this.closeItem.relayout();
        ((Component) this).repaint();
    }

    /**
     * Each button is routed to the Command with the same role, so every behavior lives in
     * commandAction. A button that matches none is ignored.
     */
    public final void actionPerformed(HighlightButton button) {
        if (button == this.syncNowItem) {
            commandAction(this.syncNowCommand, this.mainScreen);
            return;
        }
        if (button == this.closeItem) {
            commandAction(this.closeCommand, this.mainScreen);
            return;
        }
        if (button == this.helpItem) {
            commandAction(this.helpCommand, this.mainScreen);
            return;
        }
        if (button == this.resumeItem) {
            commandAction(this.resumeCommand, this.mainScreen);
            return;
        }
        if (button == this.retryItem) {
            commandAction(this.retryCommand, this.mainScreen);
            return;
        }
        if (button == this.pauseItem) {
            commandAction(this.pauseCommand, this.mainScreen);
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        // errorCode is cleared before updateCommands so Help disappears at once. The status label
        // then shows the last sync time, or goes blank if no sync has finished yet.
        if (command == this.syncNowCommand || command == this.retryCommand) {
            this.errorCode = 0;
            updateCommands();
            if (this.lastSyncDate != null) {
                this.statusLabel.setText(new StringBuffer().append("Last sync was at: ")
                        .append(formatSyncTime(this.lastSyncDate))
                        .append(" on ")
                        .append(DateUtil.format(this.lastSyncDate, "MMM dd"))
                        .toString());
            } else {
                this.statusLabel.setText("");
            }
            this.statusLabel.requestPreferredSize();
            ((Component) this).repaint();
            // The idle requirement is set before the sync is started, and the same is done before
            // pause and resume below.
            this.syncManager.setIdleRequired(true);
            AppController.syncAndReset(true, true);
            return;
        }
        if (command == this.optionsCommand) {
            this.errorCode = 0;
            AppController.transitionTo(7);
            return;
        }
        if (command == this.closeCommand) {
            // Close goes to screen 6 only when no sync is running and the inbox has synced.
            // Otherwise it goes to screen 2.
            if (!this.syncing && AppController.isInboxSynced()) {
                AppController.transitionTo(6);
                return;
            } else {
                AppController.transitionTo(2);
                return;
            }
        }
        if (command == this.debugLogCommand) {
            AppController.transitionTo(8);
            return;
        }
        if (command == this.helpCommand) {
            AppController.showHelp(new Integer(this.errorCode));
            return;
        }
        // Pause and Resume only show an interim message. The buttons change later, when the engine
        // reports back through onStatus or onMessage2.
        if (command == this.pauseCommand) {
            this.syncManager.setIdleRequired(true);
            AppController.getSyncService().pause();
            ((TitleScreen) this).setMessage("Pausing..");
            return;
        }
        if (command == this.resumeCommand) {
            this.syncManager.setIdleRequired(true);
            AppController.getSyncService().resume();
            ((TitleScreen) this).setMessage("Resuming..");
            return;
        }
        // The search is shown with an empty query and a listener that ignores its results.
        if (command == this.companyDirectoryCommand) {
            AppController.getContactSearch().show(new NullUiListener(), false, false, "");
        }
    }

    /**
     * Progress comes from the sync engine. The trace's exit is logged in finally, so it is
     * recorded even if the update throws.
     */
    public final void onProgress(String s, int total, int current) {
        MethodTrace trace = new MethodTrace("SyncStatus", "progressChanged");
        try {
            trace.logEntry();
            trace.logProperties(new String[]{"message", s, "total", String.valueOf(total), "current", String.valueOf(current)});
            ((ProgressScreen) this).setProgress(s, total, current);
            ((Component) this).repaint();
        } finally {
            trace.exit();
        }
    }

    public final void onMessage(String s) {
        MethodTrace trace = new MethodTrace("SyncStatus", "connectionChanged");
        try {
            trace.logEntry();
            trace.logProperties(new String[]{"message", s});
            // The message goes through the local onMessageChanged, so a text containing " failed.
            // See log for details." also switches the screen to state 4.
            onMessageChanged(s);
            ((Component) this).repaint();
        } finally {
            trace.exit();
        }
    }

    /**
     * Connection start needs no display change.
     */
    public final void onConnecting() {
    }

    /**
     * Synchronized on the same monitor as updateCommands, so the idle rebuild cannot interleave
     * with a state-driven one. After either branch, the button row is rebuilt directly without
     * consulting syncState. The row then holds Sync Now and Close, plus Help when errorCode is
     * positive.
     */
    public final synchronized void onIdle() {
        MethodTrace trace = new MethodTrace("SyncStatus", "syncComplete");
        try {
            trace.logEntry();
            DeviceInfo.setIgnoreDeviceActive(false);
            this.lastSyncDate = new Date();
            // A sync the screen was shown for ends by switching to screen 6. Retry and the syncing
            // flag are dropped, the sync request is rebuilt and any idle listener is refreshed.
            // Otherwise only the status display is reset.
            if (this.syncing) {
                AppController.transitionTo(6);
                ((GameCanvasHost) this.mainScreen).removeCommand2(this, this.retryCommand);
                this.syncing = false;
                ((TitleScreen) this).setMessage("");
                this.statusLabel.setText(new StringBuffer().append("Last sync was at: ")
                        .append(formatSyncTime(this.lastSyncDate))
                        .append(" on ")
                        .append(DateUtil.format(this.lastSyncDate, "MMM dd"))
                        .toString());
                this.statusLabel.requestPreferredSize();
                ((ProgressScreen) this).setProgress("Sync complete", -1, 0);
                onMessageChanged("");
                ((AirSyncService) AppController.getSyncService()).getSyncRequest().rebuild(true, true);
                if (DeviceInfo.getIdleListener() != null) DeviceInfo.getIdleListener().refresh();
            } else {
                ((TitleScreen) this).setMessage("");
                ((ProgressScreen) this).setProgress("", -1, 0);
                this.statusLabel.setText(new StringBuffer().append("Last sync was at: ")
                        .append(formatSyncTime(this.lastSyncDate))
                        .append(" on ")
                        .append(DateUtil.format(this.lastSyncDate, "MMM dd"))
                        .toString());
                this.statusLabel.requestPreferredSize();
                onMessageChanged("");
            }
            ((GameCanvasHost) this.mainScreen).addCommand2(this, this.syncNowCommand);
            ((GameCanvasHost) this.mainScreen).removeCommand2(this, this.pauseCommand);
            ((GameCanvasHost) this.mainScreen).removeCommand2(this, this.resumeCommand);
            // As in updateCommands, focus is captured before clearing so it can return to Close or
            // a still-visible Help.
            Component focused = this.menuForm.getFocusedChild();
            this.menuForm.removeAll();
            this.menuForm.add(this.syncNowItem);
            this.menuForm.add(this.closeItem);
            if (this.errorCode > 0) {
                this.menuForm.add(this.helpItem);
            }
            if (focused == this.closeItem) {
                this.menuForm.setFocus(this.closeItem);
            } else if (focused == this.helpItem && this.helpItem.isVisible()) {
                this.menuForm.setFocus(this.helpItem);
            }
            this.menuForm.requestPreferredSize();
            this.menuForm.relayout();
            ((Component) this).repaint();
        } finally {
            trace.exit();
        }
    }

    /**
     * State 6 shows a network hint with progress 0 of 1 and sets the waiting-network code, so Help
     * appears if that code is positive. Any other state clears the code and the progress. The
     * message is reset before updateCommands so the rebuild sees the new state and message
     * together.
     */
    public final void onStatus(int newState) {
        MethodTrace trace = new MethodTrace("SyncStatus", "stateChanged");
        try {
            trace.logEntry();
            trace.logProperties(new String[]{"newState", String.valueOf(newState)});
            this.syncState = newState;
            if (newState == 6) {
                ((ProgressScreen) this).setProgress("If you have network coverage, please check server URL and device TCP Settings.", 1, 0);
                this.errorCode = ErrorCodes.CODE_WAITING_NETWORK;
            } else {
                ((ProgressScreen) this).setProgress("", -1, 0);
                this.errorCode = 0;
            }
            onMessageChanged("");
            updateCommands();
            ((Component) this).repaint();
        } finally {
            trace.exit();
        }
    }

    public final void onMessage2(String s) {
        MethodTrace trace = new MethodTrace("SyncStatus", "stateMessageChanged");
        try {
            trace.logEntry();
            trace.logProperties(new String[]{"message", s});
            // Any message containing "failed." forces state 4 before the rebuild. For example,
            // "Email sync failed." leaves Sync Now as the offered button.
            if (s.indexOf("failed.") >= 0) {
                this.syncState = 4;
            }
            ((TitleScreen) this).setMessage(s);
            updateCommands();
            ((Component) this).repaint();
        } finally {
            trace.exit();
        }
    }

    public final void onError(Exception e) {
        MethodTrace trace = new MethodTrace("SyncStatus", "stateExceptionOccurred");
        try {
            trace.logEntry();
            trace.logProperties(new String[]{"e", e.toString()});
            // Only SyncException carries a code; any other error clears it and hides Help.
            if (e instanceof SyncException) {
                this.errorCode = ((SyncException) e).getErrorCode();
            } else {
                this.errorCode = 0;
            }
            // An invalid sync key or an uninitialized collection, with reset enabled in config,
            // resets that collection and returns. syncState and the message are left untouched in
            // that case.
            if ((e instanceof InvalidSyncKeyException || e instanceof CollectionNotInitializedException) && this.config.resetCollectionOnInvalidSyncKey) {
                SyncRecord collection = null;
                if (e instanceof InvalidSyncKeyException) {
                    collection = this.config.findCollectionByType(((InvalidSyncKeyException) e).type);
                } else {
                    collection = this.config.findCollectionByType(((CollectionNotInitializedException) e).type);
                }
                AppLog.logInfo(new StringBuffer().append("Resetting collection: ").append(collection.getName()).toString());
                AppController.resetCollection(collection);
                return;
            }
            // Every other error moves to state 4 and shows "Error:" plus the exception text. That
            // text also makes a later rebuild in states 1 to 8 offer Sync Now.
            this.syncState = 4;
            String message = new StringBuffer().append("Error: \r\n").append(e.toString()).toString();
            ((TitleScreen) this).setMessage(message);
            updateCommands();
            ((LayerPanel) this).getRootLayer().relayout();
            ((Component) this).repaint();
            // A deleted folder the controller handles, or a retryable SyncException, stops here
            // after the error is shown, with no further prompt.
            if (e instanceof InvalidCollectionException) {
                if (AppController.handleFolderDeleted((InvalidCollectionException) e)) {
                    return;
                }
            } else if (e instanceof SyncException && ((SyncException) e).isRetryable()) {
                return;
            }
            // Request and policy exceptions are passed on only when the matching license feature
            // is allowed, but they return either way.
            if (e instanceof RequestException) {
                if (LicenseManager.isFeature2Allowed()) {
                    AppController.handleRequestException((RequestException) e);
                }
                return;
            }
            if (e instanceof MultiCodeException) {
                if (LicenseManager.isFeature1Allowed()) {
                    AppController.handlePolicyException((MultiCodeException) e);
                }
                return;
            }
            if (e instanceof LargeChangeException) {
                AppController.showLargeChangeConfirm((LargeChangeException) e);
                return;
            }
            // Codes 20 and 950 open the license dialog with false and true respectively and set
            // their own error code. Any other code does nothing more.
            if (e instanceof ErrorCodeException) {
                if (((ErrorCodeException) e).getCode() == 20) {
                    AppController.showLicenseDialog(false);
                    this.errorCode = ErrorCodes.CODE_LICENSE_EXPIRED;
                } else if (((ErrorCodeException) e).getCode() == 950) {
                    AppController.showLicenseDialog(true);
                    this.errorCode = ErrorCodes.CODE_TRIAL_EXPIRED;
                }
                return;
            }
            // Any remaining error except ProvisionRequiredException is queued as a message. A
            // blocking SyncException, when the user wants serious errors reported, also resumes
            // the service, schedules a LogoutTask on the display thread with callSerially, and
            // refreshes the service.
            if (!(e instanceof ProvisionRequiredException)) {
                if (!StringUtil.isBlank(message)) {
                    AppController.queueMessage(message);
                    if (e instanceof SyncException
                            && ErrorCodes.isBlocking(((SyncException) e).getErrorCode())
                            && AppController.getSettingsCopy().adviseOfSeriousErrors) {
                        AppController.getSyncService().resume();
                        AppController.getDisplay().callSerially(new LogoutTask());
                        AppController.getSyncService().onRefresh();
                    }
                }
            }
        } finally {
            trace.exit();
        }
    }

    private String formatSyncTime(Date date) {
        // The time pattern follows the account's twenty-four-hour setting. The date part is added
        // separately by the callers.
        return DateUtil.format(date, this.config.twentyFourHourDisplay ? "HH:mm" : "hh:mmt");
    }

    /**
     * The buttons are rebuilt first so that updateCommands adds the new instances. The font is
     * applied afterwards, and the sizes and layout are then recomputed.
     */
    public final void onModelChanged(AbstractFont criteria) {
        createMenuItems();
        updateCommands();
        ((LayerPanel) this).setFontRecursive(criteria);
        this.statusLabel.requestPreferredSize();
        ((LayerPanel) this).getRootLayer().requestPreferredSize();
        ((Component) this).requestPreferredSize();
        this.statusLabel.relayout();
        ((LayerPanel) this).getRootLayer().relayout();
    }

    /**
     * The superclass handles the text first. A failure notice then forces state 4 and a rebuild,
     * so Sync Now is offered.
     */
    public final void onMessageChanged(String s) {
        super.onMessageChanged(s);
        if (s.indexOf(" failed. See log for details.") >= 0) {
            this.syncState = 4;
            updateCommands();
            ((LayerPanel) this).getRootLayer().relayout();
            ((Component) this).repaint();
        }
    }

    public final void onDone() {
        // The rebuild runs before suspended is read, so the command set shown is the one from
        // before the suspension. Later rebuilds are skipped until onDeactivated.
        updateCommands();
        this.suspended = AppController.getSyncService().getEmailHandler().isSuspended();
    }

    public final void onDeactivated() {
        // suspended is cleared before the rebuild, or updateCommands would return without doing
        // anything.
        this.suspended = false;
        updateCommands();
    }
}
