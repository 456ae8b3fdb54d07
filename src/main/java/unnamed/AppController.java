/*
 * Central controller of the MIDlet: a static singleton created by init that owns the shared
 * canvas, every screen panel and the sync service, and moves the UI between numbered states.
 * Navigation funnels through transition and doTransition, which first let the canvas consume the
 * state, show a queued message or bring back an active confirm dialog, and redirect the inbox
 * state when the inbox is not synced, before switching on the state and recording the previous and
 * current state. Start-up runs state 1, which shows a splash and queues a task with it through
 * Display.callSerially; initialise, which takes that splash, opens the PIM lists, builds the
 * screens and registers listeners. Sync, settings and license callbacks arrive through the
 * implemented listener interfaces and are forwarded to the screens. Exit and wipe set the
 * terminated flag, after which many entry points return early.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Stack;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.content.Registry;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.Event;
import javax.microedition.pim.EventList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class AppController implements Listener, SettingsChangeListener, StatusListener3, UpdateObserver {

    private Display display;
    private MIDlet midlet;
    private AirSyncService syncService;
    private static ConfigStore appData;
    private static AppController instance;
    private ContactList contactList;
    private EventList eventList;

    /**
     * Screens and forms that hear font and settings broadcasts: notifyFontChanged casts every
     * entry to Callback, while settingsChanged picks out the TitledFormScreen ones. Only
     * addListener skips duplicates; the direct addElement calls in this class do not.
     */
    private static Vector listeners = new Vector();

    private InboxList inboxScreen;
    private OptionsController optionsController;

    private LogScreen logScreen;
    private SyncScreen syncScreen;
    private UpdatePrompt updatePrompt;
    private ComposeView composeView;
    private ContactEditor contactEditor;
    private FolderListScreen contactScreen;
    private MessageViewer messageViewer;
    private TitledCommandScreen attachmentsScreen;
    private static UnlockForm unlockForm;
    private FolderBrowser folderBrowser;
    private static ConfirmDialog confirmScreen;
    private ContactSearchController contactSearch;
    private OutboxScreen outboxScreen;
    private DraftsScreen draftsScreen;
    private MeetingRequestForm meetingRequestForm;

    private boolean paused = false;
    /**
     * Messages queued by queueMessage for display at the next transition that checks messages.
     * Being a Stack, the most recently queued message is shown first, one per transition; callers
     * synchronize on the stack itself.
     */
    private Stack pendingMessages;
    /**
     * PimUtil instances whose deletion pause is toggled together; the vector is created lazily by
     * state 1, so setDeletionPaused needs that state to have run first.
     */
    private Vector pimUtils;
    /**
     * Meeting invites written to the calendar by exportMeeting and waiting for onIdle to queue
     * them for sending; access is synchronized on this vector.
     */
    private Vector pendingEvents = new Vector();
    /**
     * Bytes free in a probe record store, measured by initialise only when the configured record
     * store size is still unknown.
     */
    private int freeStorage;

    private static Player alertPlayer;
    /**
     * State shown before the current one, or -1. While the update prompt (state 12) is current,
     * transition stores requested states here instead of showing them.
     */
    private static int previousState = -1;
    /**
     * State last completed by doTransition; stays -1 until the first state that reaches the end of
     * the switch, which is why resume ignores calls before then.
     */
    public static int currentState = -1;
    /**
     * Start-up guard: 0 until state 1 first runs and sets it to 1, so later requests for state 1
     * stop before building a second splash; setInitState lets other code change it.
     */
    private static int initState = 0;
    /**
     * Set once by exit or startWipe; many entry points check it and return early afterwards.
     */
    private static boolean terminated = false;

    /**
     * Monitor that awaitUnlock briefly acquires; getLock hands it to other code.
     */
    private static Object lock = new Object();

    /**
     * Single canvas hosting every panel; panels are registered under numeric ids, mostly the same
     * number as the state that shows them.
     */
    private static ModalScreen mainCanvas = null;
    /**
     * Payload of the last RequestException; while set, handlePolicyResult starts a wipe instead of
     * applying policy codes.
     */
    private static Object[] pendingPayload = null;

    /**
     * Stores the collaborators and builds the shared canvas. The theme is installed before the
     * canvas is created, and the look-and-feel font is rebuilt from the face, style and size of
     * the platform default font. The controller registers for discovery events, and the sync
     * service for device info events.
     */
    private AppController(MIDlet midlet, AirSyncService syncService, ConfigStore appData) {
        this.midlet = midlet;
        display = Display.getDisplay(midlet);
        this.syncService = syncService;
        AppController.appData = appData;

        Theme.install(midlet);

        mainCanvas = new ModalScreen(midlet);

        Font baseFont = Font.getDefaultFont();
        SystemFont sysFont = new SystemFont(baseFont.getFace(), baseFont.getStyle(), baseFont.getSize());
        Theme.getLookAndFeel().setFont(sysFont);

        pendingMessages = new Stack();

        AutoDiscoveryManager.addDiscoveryListener(this);
        DeviceInfo.addListener(syncService);
    }

    /**
     * Creates the singleton and immediately requests state 1, the start-up splash; every static
     * method that reads instance needs this to have run first.
     */
    public static void init(MIDlet midlet, AirSyncService syncService, ConfigStore appData) {
        instance = new AppController(midlet, syncService, appData);
        transition(1, true);
    }

    /**
     * Applies one deletion-pause flag to every registered PimUtil: true while in the foreground
     * (states 1 and 4), false when paused (state 2).
     */
    private void setDeletionPaused(boolean bool) {
        for (int i = 0; i < pimUtils.size(); i++) {
            ((PimUtil) pimUtils.elementAt(i)).setDeletionPaused(bool);
        }
    }

    /**
     * Brings the app back after a pause by requesting state 4, which re-shows the current state.
     * Ignored while currentState is still -1, since start-up has not yet completed a state.
     */
    public static void resume() {
        if (currentState == -1) return;

        transition(4, true);
    }

    /**
     * Blocks the caller until no other thread holds lock, then returns at once; the empty block is
     * only a wait point.
     */
    public static void awaitUnlock() {
        synchronized (lock) {
        }
    }

    /**
     * Sends a diagnostics summary through the remote system log: device model and OS version, the
     * configuration, the MIDlet name and version from the descriptor, free and total heap, whether
     * content encryption is on, the synced collections and the registration state. It reads
     * appData and instance, so init must have run.
     */
    public static void logDiagnostics(MIDlet midlet) {
        AppLog.sendRemoteSystemMessage("model number: " + DeviceInfo.getDeviceModel() + ", OS version: " + DeviceInfo.getOsVersion());
        AppLog.sendRemoteSystemMessage(appData.config.toString());
        AppLog.sendRemoteSystemMessage(midlet.getAppProperty("MIDlet-Name")
        + "\u2122 v" + midlet.getAppProperty("MIDlet-Version"));

        long memFree = Runtime.getRuntime().freeMemory();
        long memTotal = Runtime.getRuntime().totalMemory();
        AppLog.sendRemoteSystemMessage("Free memory: " + memFree);
        AppLog.sendRemoteSystemMessage("Total memory: " + memTotal);
        AppLog.sendRemoteSystemMessage("Content encrypted: " + SecurityManager.getInstance().isCipherEnabled());

        StringBuffer sb = new StringBuffer();
        // collections
        for (int i = 0; i < appData.config.collections.size(); i++) {
            try {
                SyncRecord rec;
                // A null entry adds only the separating comma.
                if ((rec = (SyncRecord) appData.config.collections.elementAt(i)) != null) {
                    if (rec.isActive()) {
                        // Don't append email if inbox not found
                        if (rec.getId() == 0 && instance.syncService.getFolderCollection().getFolderStore().findInbox(2) == null) {
                            sb.append("Email (no inbox)");
                        } else {
                            sb.append(rec.getName());
                        }
                    } else {
                        sb.append("(not syncing " + rec.getName() + ")");
                    }
                }
            } catch (Exception e) {
                sb.append("problem: " + e.getClass().getName() + ", message: " + e.getMessage());
            }
            sb.append(",");
        }

        AppLog.sendRemoteSystemMessage("Syncing: " + sb.toString());

        // registration status
        StringBuffer buffer = new StringBuffer();
        // A registered state with a blank key still reads as unregistered; an expiry date, when
        // present, is formatted as day, short month name and year.
        if (LicenseManager.isRegistered()) {
            String sn = LicenseManager.getLicenseKey();
            if (StringUtil.isBlank(sn)) {
                buffer.append("Unregistered.  ");
            } else {
                buffer.append("Registered ");
                if (sn.compareTo("00000") != 0) {
                    buffer.append(sn);
                }
                buffer.append("  ");
            }

            Date date = LicenseManager.getExpiryDate();
            if (date != null) {
                buffer.append("Expires: " + DateUtil.format(date, "dd MMM yyyy"));
            }
        } else {
            buffer.append("Unregistered.");
        }

        AppLog.sendRemoteSystemMessage(buffer.toString());
        AppLog.sendRemoteSystemMessage(new StringBuffer().toString());
    }

    /**
     * Builds a new ShutdownScreen with a copy of the settings, registers it as panel 18, shows it
     * and adds it to the broadcast listeners. The three flags go to the screen unchanged.
     */
    private static void showShutdownScreen(boolean enableRetry, boolean enableLogout, boolean needsPin) {
        ShutdownScreen screen = new ShutdownScreen(enableRetry, enableLogout, needsPin, appData.config.copy());
        ((GameCanvasHost) mainCanvas).addPanel(screen, 18);
        ((GameCanvasHost) mainCanvas).showPanel(18);
        listeners.addElement(screen);
    }

    /**
     * Synchronized on the class like exit and startWipe, so readers see the flag those methods
     * set.
     */
    public static synchronized boolean isTerminated() {
        return terminated;
    }

    /**
     * Runs at most once, because the flag turns later calls into no-ops. Sync state is saved
     * before shutdown starts, a Timer runs ForceExitTask after 120000 ms (two minutes) as a
     * backstop, and the shutdown work itself runs on ExitThread.
     */
    public static synchronized void exit() {
        if (terminated) return;
        terminated = true;

        instance.syncService.saveState();
        new Timer().schedule(new ForceExitTask(instance.midlet), 120000);
        new ExitThread("Shutdown").start();
    }

    /**
     * Starts a data wipe at most once, sharing the terminated flag with exit, so whichever runs
     * first wins. A record store named wipeInProgress gets a marker record before any data is
     * touched; the record is added only when the store is empty, so repeated runs keep a single
     * record. Failures writing or closing the marker are ignored, and the wipe still proceeds.
     */
    public static synchronized void startWipe(Object[] payload, boolean wipeSilently) {
        if (terminated) return;
        terminated = true;

        RecordStore wipeRecordStore = null;

        // Mark that a wipe is in progress
        try {
            wipeRecordStore = RecordStore.openRecordStore("wipeInProgress", true);
            if (wipeRecordStore.getNumRecords() == 0) {
                byte
                        bytes[] = "Wipe In Progress".getBytes();
                wipeRecordStore.addRecord(bytes, 0, bytes.length);
            }
        } catch (Exception e) {
        } finally {
            try {
                if (wipeRecordStore != null) {
                    wipeRecordStore.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }

        // Sync state is saved before WipeThread starts; wipeSilently and the payload go to the
        // thread unchanged.
        instance.syncService.saveState();
        WipeThread wipeThread = new WipeThread("Shutdown", wipeSilently, payload);
        wipeThread.start();
    }

    /**
     * Returns to the state recorded before the current one, or to the inbox (state 6) when both
     * are equal, for example after the same state was shown twice. It calls doTransition directly,
     * so unlike transition it is not captured while the update prompt is current.
     */
    public static void transitionToPrevious() {
        if (terminated) return;

        MethodTrace trace;
        (trace = new MethodTrace("Controller", "transitionPrevious")).logEntry();
        try {
            if (currentState == previousState) {
                instance.doTransition(6, true);
            } else {
                instance.doTransition(previousState, true);
            }
        } finally {
            trace.exit();
        }
    }

    public static void transitionTo(int state) {
        transition(state, true);
    }

    /**
     * Turns -1 into the inbox state 6, then either shows the state or, while the update prompt
     * (state 12) is current, only records it in previousState so that leaving the prompt can go
     * there. Example: a request for state 21 during the prompt sets previousState to 21 and leaves
     * the screen unchanged.
     */
    private static void transition(int state, boolean checkMessages) {
        if (terminated) {
            return;
        }
        MethodTrace trace;
        // The requested state is logged only when the trace is verbose; entry and exit are logged
        // either way.
        if ((trace = new MethodTrace("Controller", "transition")).isVerbose()) {
            trace.logProperties(new String[]{
                "transitionState", String.valueOf(state)
            });
        }
        trace.logEntry();

        try {
            if (state == -1) {
                state = 6;
            }
            if (currentState == 12) {
                previousState = state;
            } else {
                instance.doTransition(state, checkMessages);
            }
        } finally {
            trace.exit();
        }
    }

    /**
     * Broadcasts a new font description only when TitledFormScreen reports a font change; every
     * listener entry is cast to Callback and receives the same font object.
     */
    private static void notifyFontChanged() {
        if (TitledFormScreen.fontChanged()) {
            AbstractFont info = TitledFormScreen.createFontInfo();
            Enumeration enu = listeners.elements();
            while (enu.hasMoreElements()) {
                ((Callback) enu.nextElement()).onResult(info);
            }
        }
    }

    /**
     * Performs one state change on the shared canvas. The early exits come first, in this order:
     * the canvas may consume the state (except for start-up states 1 and 5), a queued message may
     * be shown instead, or an active confirm dialog may be brought back. States 1, 2, 4 and 5
     * return from inside the switch and never update currentState; every other state, unknown ones
     * included, becomes current, with the old state as previous. Any Throwable is logged, memory
     * is collected and the error appears in a modal alert, with the state variables left
     * unchanged.
     */
    private void doTransition(int state, boolean checkMessages) {
        if (terminated) {
            return;
        }
        MethodTrace trace;
        if ((trace = new MethodTrace("Controller", "doTransition")).isVerbose()) {
            trace.logProperties(new String[]{
                "transitionState", String.valueOf(state)
            });
        }
        trace.logEntry();

        try {
            if (state != 1 && state != 5) {
                // If the canvas handles this state itself, nothing else happens and the state is
                // not recorded.
                if (mainCanvas.handleSoftKey(state)) {
                    return;
                }
            }

            // Check for queued messages.
            if (checkMessages) {
                String messageToShow = null;
                // Only one message, the most recently queued, is popped per transition. Its popup
                // receives the requested state, and the state switch is skipped this time.
                synchronized (pendingMessages) {
                    if (pendingMessages.size() > 0) {
                        messageToShow = (String) pendingMessages.pop();
                    }
                }
                if (messageToShow != null) {
                    int finalState = state;
                    String finalMsg = messageToShow;
                    AppController finalController = this;
                    if (!terminated) {
                        finalController.showMessage(finalMsg, finalState, AlertType.WARNING);
                    }
                    return;
                }
            }

            // While a confirm dialog is active, it comes back for every request except pausing
            // (state 2), so navigation cannot hide an unanswered question.
            if (confirmScreen != null && confirmScreen.isActive && state != 2) {
                ((GameCanvasHost) mainCanvas).show();
                ((GameCanvasHost) mainCanvas).setCurrentPanel(confirmScreen);
                return;
            }

            // The inbox needs collection type 0 to exist and be active, and an inbox folder in the
            // folder store. Without them the sync setup (state 11) is shown, or the app pauses
            // (state 2) when 11 is already current. Example: on a first run with no email
            // collection, a request for 6 becomes 11; a second request for 6 while on 11 pauses.
            if (state == 6) {
                if (appData.config.findCollectionByType(0) == null || !appData.config.findCollectionByType(0).isActive() || syncService.getFolderCollection().getFolderStore().findInbox(2) == null) {
                    // User inbox is not being synchronized
                    if (currentState == 11) {
                        state = 2;
                    } else {
                        state = 11;
                    }
                }
            }

            switch (state) {
                // Start-up: the current PimUtil is registered and paused for deletion before the
                // guard. Only the first caller past initState then configures connections, loads
                // images, shows the splash as panel 1 and queues TransitionStarter with the splash
                // through callSerially, which runs it after pending repaints.
                case 1: {
                    PimUtil util = PimUtil.getInstance();
                    if (instance.pimUtils == null) {
                        instance.pimUtils = new Vector();
                    }
                    instance.pimUtils.addElement(util);
                    instance.setDeletionPaused(true);

                    // Synchronizes on the singleton, so two concurrent start requests cannot both
                    // pass initState 0.
                    synchronized (this) {
                        if (initState != 0) {
                            return;
                        } else {
                            initState = 1;
                        }
                    }

                    // while the app is starting up use the long retries
                    ConnectionManager.getInstance().setLongRetry();
                    ConnectionManager.getInstance().configure(appData.config);

                    TitleScreen.loadImages();
                    FolderItem.loadIcons();
                    ImageCache.instance.loadImages();
                    IconCache.instance2.loadImages();

                    appData.config.copy();
                    TitleScreen splash = new TitleScreen("Loading...");

                    ((GameCanvasHost) mainCanvas).show();
                    display.setCurrent(mainCanvas);

                    ((GameCanvasHost) mainCanvas).addPanel(splash, 1);
                    listeners.addElement(splash);
                    ((GameCanvasHost) mainCanvas).showPanel(1);
                    ((Canvas) mainCanvas).repaint();

                    display.callSerially(new TransitionStarter(this, splash));
                    return;
                }

                // Pause: the display is cleared, PIM deletions are allowed again and the platform
                // is told the MIDlet is paused. currentState keeps the state to return to.
                case 2: {
                    paused = true;
                    display.setCurrent(null);

                    instance.setDeletionPaused(false);
                    midlet.notifyPaused();
                    return;
                }

                // Resume: clears the paused flag, pauses PIM deletion again, lets screens pick up
                // a font changed while away, and re-shows the current state through transition so
                // queued messages appear first.
                case 4: {
                    paused = false;
                    instance.setDeletionPaused(true);

                    notifyFontChanged();

                    transition(currentState, true);
                    return;
                }

                // Ready after start-up. A newly created configuration goes to the setup notices
                // (state 15, whose popup carries 16, which carries 9) instead of the inbox;
                // otherwise a "Loading Inbox..." splash is shown as panel 5 and ReadyStateRunnable
                // is queued behind it.
                case 5: {
                    notifyFontChanged();

                    if (appData.configCreated) {
                        transition(15, true);
                        return;
                    }

                    ((GameCanvasHost) mainCanvas).show();
                    display.setCurrent(mainCanvas);

                    appData.config.copy();
                    TitleScreen titleScreen = new TitleScreen("Loading Inbox...");
                    listeners.addElement(titleScreen);
                    ((GameCanvasHost) mainCanvas).addPanel(titleScreen, 5);
                    ((GameCanvasHost) mainCanvas).showPanel(5);
                    display.callSerially(new ReadyStateRunnable());

                    return;
                }

                case 6: {
                    // Arriving from the first sync screen (state 10) clears the new-configuration
                    // flag.
                    if (currentState == 10) {
                        appData.configCreated = false;
                    }
                    // The inbox panel is built once, on first show, for the current inbox folder;
                    // it is linked to the folder list screen, registered as panel 6, added to the
                    // listeners and handed to the sync service.
                    if (inboxScreen == null) {
                        IdentifiedRecord inboxFolder;
                        inboxFolder = syncService.getFolderCollection().getFolderStore().findInbox(2);
                        inboxScreen = new InboxList(mainCanvas, syncService.getFolderCollection(), inboxFolder, appData.config.copy(), syncService.getContactsHandler());
                        inboxScreen.addListener(contactScreen);
                        ((GameCanvasHost) mainCanvas).addPanel(inboxScreen, 6);
                        listeners.addElement(inboxScreen);

                        syncService.saveEmail(inboxScreen);
                    }

                    ((GameCanvasHost) mainCanvas).show();
                    ((GameCanvasHost) mainCanvas).showPanel(6);

                    // Showing the inbox resets the idle timer of the idle listener, when one
                    // exists.
                    if (DeviceInfo.getIdleListener() != null) {
                        DeviceInfo.getIdleListener().resetIdle();
                    }

                    break;
                }

                case 7: {
                    ((GameCanvasHost) mainCanvas).show();
                    display.setCurrent(mainCanvas);

                    optionsController.show(display, false);
                    break;
                }

                // The log is refreshed before it is shown; panel 37 holds it, and the log screen
                // takes the canvas commands.
                case 8: {
                    logScreen.refresh();
                    ((GameCanvasHost) mainCanvas).show();
                    ((GameCanvasHost) mainCanvas).showPanel(37);

                    mainCanvas.setCommandListener(logScreen);
                    break;
                }

                case 9: {
                    ((GameCanvasHost) mainCanvas).show();
                    display.setCurrent(mainCanvas);

                    optionsController.show(display, true);
                    break;
                }

                // States 10 and 11 share SyncScreen and differ only in the boolean passed to it.
                case 10: {
                    syncScreen.show(display, true, appData.config);
                    break;
                }

                case 11: {
                    syncScreen.show(display, false, appData.config);
                    break;
                }

                // Update prompt: while it is current, transition only records requested states in
                // previousState.
                case 12: {
                    ((GameCanvasHost) mainCanvas).show();
                    ((GameCanvasHost) mainCanvas).showPanel(12);

                    mainCanvas.setCommandListener(updatePrompt);
                    break;
                }

                case 13: {
                    composeView.show(display);
                    break;
                }

                case 14: {
                    ((GameCanvasHost) mainCanvas).show();
                    ((GameCanvasHost) mainCanvas).showPanel(14);

                    break;
                }

                // Setup notice whose popup carries state 16; that notice in turn carries state 9,
                // the options screen variant used while the configuration is new.
                case 15: {
                    showMessage("Please backup your data using the BlackBerry Desktop Manager before using AstraSync. Please turn off desktop synchronization in the BlackBerry Desktop Manager to avoid data duplication.", 16, AlertType.INFO);
                    break;
                }

                case 16: {
                    showMessage("Important: To prevent server data corruption, ensure Content Protection is disabled on the device before proceeding.", 9, AlertType.INFO);
                    break;
                }

                // With logging enabled, the shutdown screen gets no retry option; logout and PIN
                // entry are requested either way.
                case 18: {
                    if (AccountSettings.logEnabled) {
                        showShutdownScreen(false, true, true);
                    } else {
                        showShutdownScreen(true, true, true);
                    }
                    break;
                }

                case 19: {
                    ((GameCanvasHost) mainCanvas).show();
                    ((GameCanvasHost) mainCanvas).showPanel(19);
                    break;
                }
                // The outbox panel is created once; its message list is reloaded from the stored
                // emails every time it is shown.
                case 21: {
                    if (outboxScreen == null) {
                        outboxScreen = new OutboxScreen(mainCanvas, appData.config.copy());
                        ((GameCanvasHost) mainCanvas).addPanel(outboxScreen, 21);
                        listeners.addElement(outboxScreen);

                        syncService.saveEmail(outboxScreen);
                    }
                    outboxScreen.setMessages(syncService.getStoredEmails());

                    ((GameCanvasHost) mainCanvas).show();
                    ((GameCanvasHost) mainCanvas).showPanel(21);
                    break;
                }

                case 22: {
                    draftsScreen.refresh();
                    ((GameCanvasHost) mainCanvas).show();
                    ((GameCanvasHost) mainCanvas).showPanel(22);
                    break;
                }
                case 39: {
                    ((GameCanvasHost) mainCanvas).show();
                    ((GameCanvasHost) mainCanvas).showPanel(39);
                    break;
                }
                case 40: {
                    ((GameCanvasHost) mainCanvas).show();
                    ((GameCanvasHost) mainCanvas).showPanel(40);
                    break;
                }
                case 41: {

                    ((GameCanvasHost) mainCanvas).show();
                    ((GameCanvasHost) mainCanvas).showPanel(41);
                    mainCanvas.setCommandListener(contactSearch);
                    break;

                }

                case 42: {

                    ((GameCanvasHost) mainCanvas).show();
                    ((GameCanvasHost) mainCanvas).showPanel(42);
                    mainCanvas.setCommandListener(contactSearch);
                    break;

                }

                case 43: {

                    ((GameCanvasHost) mainCanvas).show();
                    ((GameCanvasHost) mainCanvas).showPanel(43);

                    break;
                }

                // States 44 and 45 both show contact editor panel 44, in mode 1 and mode 2; only
                // state 44 routes the canvas commands to the contact search controller.
                case 44: {

                    ((GameCanvasHost) mainCanvas).show();
                    contactEditor.setMode(1);
                    ((GameCanvasHost) mainCanvas).showPanel(44);
                    mainCanvas.setCommandListener(contactSearch);
                    break;

                }

                case 45: {

                    ((GameCanvasHost) mainCanvas).show();
                    contactEditor.setMode(2);
                    ((GameCanvasHost) mainCanvas).showPanel(44);
                    break;

                }

                case 47: {
                    meetingRequestForm.show(display);
                    break;
                }

                default:
                    break;
            }

            // Reached only when the switch breaks out, so pause, resume and start-up states never
            // become current or previous.
            previousState = currentState;
            currentState = state;
        } catch (Throwable e) {

            e.printStackTrace();

            AppLog.logErrorWithThrowable("Transitioning from '" + currentState + "' to '" + state + "'", e);
            System.gc();

            Alert alert = new Alert("Unexpected error:\r\n" + e.toString());
            alert.setTimeout(-2);  // -2 for modal dialog
            alert.setType(AlertType.ERROR);
            display.setCurrent(alert);
        } finally {
            trace.exit();
        }
    }

    /**
     * Shows a progress popup with Hide and Cancel on the left and the current panel's commands on
     * the right, then starts a ShutdownRunner thread with the popup. Cancel goes through the popup
     * command listener. The popup is placed at x 20, y 20 and is 40 pixels narrower than the
     * canvas.
     */
    public static void showLookupProgress() {
        String title = "Building contact address lookup.. ";
        PopupDialog progressDialog = new PopupDialog(title);
        progressDialog.setAlertType(AlertType.INFO);
        Command hideCommand = new Command("Hide", Command.SCREEN, 100);
        Command cancelCommand = new Command("Cancel", Command.CANCEL, 200);
        PopupDialog gdl = progressDialog;
        gdl.setLeftCommands(new Command[]{hideCommand, cancelCommand});
        LayerPanel tp2;

        // The right-hand commands are copied from the panel on screen; a null list becomes an
        // empty array.
        Vector recuVector = ((GameCanvasHost) mainCanvas).getCommands((LayerPanel) (tp2 = (LayerPanel) ((GameCanvasHost) mainCanvas).getCurrentPanel()));
        if (recuVector != null) {
            Command[] cmdArray = new Command[recuVector.size()];
            recuVector.copyInto(cmdArray);
            progressDialog.setRightCommands(cmdArray);
        } else {
            progressDialog.setRightCommands(new Command[]{});
        }

        progressDialog.addItem(new ReturnToMainAction("Hide", progressDialog));
        progressDialog.addItem(new LockInactivityCommand("Cancel", progressDialog));
        mainCanvas.setPopUpCommandListener(new LogoutCommandListener(cancelCommand, progressDialog));
        progressDialog.showPopup(tp2, tp2, 20, 20, ((Displayable) mainCanvas).getWidth() - 40, true);
        new Thread(new ShutdownRunner(progressDialog)).start();
    }

    /**
     * Shows msg in a popup over the current panel, with an OK button and OK command on the left
     * and the panel's existing commands on the right. Both the button handler and the popup
     * command listener receive state, the state the caller asked for. On a 240-pixel-wide canvas
     * the popup is 200 pixels wide at x 20, y 20.
     */
    private void showMessage(String msg, int state, AlertType alertType) {
        PopupDialog gdl;
        (gdl = new PopupDialog(msg)).setAlertType(alertType);
        PopupDialog gdl2 = gdl;

        gdl2.setLeftCommands(new Command[]{new Command("OK", Command.OK, 100)});
        LayerPanel tp2;

        Vector recuVector = ((GameCanvasHost) mainCanvas).getCommands((LayerPanel) (tp2 = (LayerPanel) ((GameCanvasHost) mainCanvas).getCurrentPanel()));
        if (recuVector != null) {
            Command[] cmdArray = new Command[recuVector.size()];
            recuVector.copyInto(cmdArray);
            gdl.setRightCommands(cmdArray);
        } else {
            gdl.setRightCommands(new Command[]{});
        }

        gdl.addItem(new HighlightButton("OK", new ResultHandler(gdl, state)));
        mainCanvas.setPopUpCommandListener(new CommandHandler(gdl, state));
        gdl.showPopup(tp2, tp2, 20, 20, ((Displayable) mainCanvas).getWidth() - 40, true);
    }

    /**
     * Fills the shared confirm dialog for a server security policy. Each known code adds one line
     * to the detail text, and unknown codes add nothing. Codes 10 and 11 remove the choice to go
     * back, leaving only OK. With a null exception the detail is empty and Yes and No are offered.
     */
    private void showPolicyDialog(MultiCodeException ex) {
        String detail;
        detail = "";

        boolean showGoBack = true;

        if (ex != null) {
            detail = "User action:\n";
            for (int i = 0, len = ex.codes.length; i < len; i++) {
                switch (ex.codes[i]) {
                    case 0: {
                        detail += "- set a timeout password\n";
                        break;
                    }
                    case 5:
                        detail += "- timeout password has expired\n";
                        break;
                    case 9:
                        detail += "- password must be alpha-numeric\n";
                        break;
                    case 10:
                        if (appData.configCreated) {
                            detail += "- content encryption is required\n";
                        } else {
                            detail += "- content encryption is now required and all collections will be reset\n";
                        }
                        showGoBack = false;
                        break;
                    case 11:
                        detail += "- content encryption is no longer required\n";
                        showGoBack = false;
                        break;
                    default:
                        break;
                }
            }
            confirmScreen.setDetail(detail);
        }
        confirmScreen.refreshItems();
        // The static buttons are replaced on every call; OK and Yes carry the same exception,
        // while No carries only the controller.
        ConfirmDialog.okButton = new DeferredAction(this, "Yes", ex);
        ConfirmDialog.yesButton = new ControllerCommand(this, "Yes", ex);
        ConfirmDialog.noButton = new CancelCommand(this, "No");
        Command[] commands;
        // No is added before Yes, so No comes first in the dialog.
        if (showGoBack) {

            confirmScreen.addButton(ConfirmDialog.noButton);

            commands = new Command[]{ConfirmDialog.yesCommand, ConfirmDialog.noCommand};

            confirmScreen.addButton(ConfirmDialog.yesButton);
        } else {
            commands = new Command[]{ConfirmDialog.okCommand};
            confirmScreen.addButton(ConfirmDialog.okButton);
        }

        showConfirmDialog("Server Security Policy", "Your server requires that security policies must be enforced on your device to continue synchronizing.  Do you want to continue?", detail, commands, new CommandRouter(this, ex));
    }

    /**
     * Keeps the payload for handlePolicyResult, which starts a wipe with it when it runs. When
     * feature 3 is allowed, the user first sees the policy dialog with no codes; otherwise the
     * wipe starts immediately.
     */
    public static void handleRequestException(RequestException ex) {
        pendingPayload = ex.payload;
        if (LicenseManager.isFeature3Allowed()) {
            instance.showPolicyDialog((MultiCodeException) null);
        } else {
            AppController.startWipe(pendingPayload, false);
        }
    }

    public static void handlePolicyException(MultiCodeException ex) {
        instance.showPolicyDialog(ex);
    }

    /**
     * Asks whether to keep syncing a collection that reported a large change set. The current
     * panel's commands are read first and handed to the No action and the dialog listener.
     */
    public static void showLargeChangeConfirm(LargeChangeException ex) {
        SyncRecord
                collec = appData.config.findCollectionByType(ex.collectionType);

        confirmScreen.refreshItems();

        Command[] recuVector = PopupDialog.getCommands(((GameCanvasHost) mainCanvas).getCurrentPanel());

        ConfirmDialog.yesButton = new DialogCommand("Yes", collec);
        ConfirmDialog.noButton = new CommandActionItem("No", collec, recuVector);

        confirmScreen.addButton(ConfirmDialog.yesButton);
        confirmScreen.addButton(ConfirmDialog.noButton);
        Command[] commands = new Command[]{ConfirmDialog.yesCommand, ConfirmDialog.noCommand};
        showConfirmDialog("Confirm Changes",
                "A large number of changes to " + collec.getName() + " was reported by the server. Syncing these changes could take several hours.",
                "Continue syncing " + collec.getName() + "?",
                commands, new DialogCommandListener(collec, recuVector));
    }

    /**
     * Handles removal of a synced folder, only for collection type 0; other types return false at
     * once. If the inbox panel shows the deleted folder, it is reloaded with the current inbox,
     * and a message view (state 14) returns to the inbox. Returns true only when the email
     * collection had the folder as a listener, which is then removed and the configuration saved.
     */
    public static boolean handleFolderDeleted(InvalidCollectionException
                                                      ex) {
        if (ex.type != 0) {
            return false;
        }

        SyncRecord collection = appData.config.findCollectionByType(0);
        IdentifiedRecord folder;
        (folder = new IdentifiedRecord()).id = ex.id;
        if (instance.inboxScreen != null && instance.inboxScreen.getFolder().equals(folder)) {
            try {
                // Load errors are only logged, and the method goes on to the collection check.
                instance.inboxScreen.reloadFolder(instance.syncService.getFolderCollection().getFolderStore().findInbox(2));
            } catch (StoreException e2) {
                AppLog.logError("Error getting folder id for inbox from folder tree. "
                        + e2.toString());
            } catch (SerializationException e2) {
                AppLog.logError("Error getting folder id for inbox from folder tree. "
                        + e2.toString());
            }
            if (currentState == 14) {
                transition(6, true);
            }
        }

        if (!collection.hasListener(folder)) {
            return false;
        }
        collection.removeListener(folder);
        appData.saveConfig();
        return true;
    }

    /**
     * Offers the registration screen after a trial or license expiry, with Yes and No on the
     * shared confirm dialog. The license variant includes the current key, or "Unregistered" when
     * the key is blank.
     */
    public static void showLicenseDialog(boolean expired) {
        confirmScreen.refreshItems();

        ConfirmDialog.yesButton = new ActivityTimeoutTask("Yes");
        ConfirmDialog.noButton = new BackCommand("No");

        confirmScreen.addButton(ConfirmDialog.yesButton);
        confirmScreen.addButton(ConfirmDialog.noButton);
        Command[] commands = new Command[]{ConfirmDialog.yesCommand, ConfirmDialog.noCommand};
        String title, message, detail = null;

        if (expired) {
            title = "Trial Expired";
            message = "Your AstraSync trial has expired. To continue using AstraSync please visit www.syncapp.example to purchase a license. If you have already purchased a license then hit YES below to proceed to the Registration screen.";
        } else {
            String sn = LicenseManager.getLicenseKey();
            if (StringUtil.isBlank(sn)) {
                sn = "Unregistered";
            }
            title = "License Expired";
            message = "Your license key has expired. Please visit www.syncapp.example to renew your existing or purchase a new license key. Current serial number: " + sn;
        }
        detail = "Proceed to registration screen?";

        showConfirmDialog(title, message, detail, commands, new RegistrationPromptListener());
    }

    /**
     * Fills the shared confirm dialog and replaces its commands with cmds. The dialog is shown and
     * marked active only when the unlock form is not the current panel; otherwise it is prepared
     * but stays hidden and inactive, so doTransition will not bring it up.
     */
    private static void showConfirmDialog(String t, String msg, String det, Command[] cmds, CommandListener listener) {
        confirmScreen.setTitle(t);
        confirmScreen.setMessage(msg);
        confirmScreen.setDetail(det);
        confirmScreen.setCommandListener(listener);
        ConfirmDialog cd;

        ((GameCanvasHost) mainCanvas).clearCommands(cd = confirmScreen);
        for (int i = 0, len = cmds.length; i < len; i++) {
            ((GameCanvasHost) mainCanvas).addCommand2(cd, cmds[i]);
        }

        ((LayerPanel) cd).getRootLayer().requestPreferredSize();
        ((LayerPanel) cd).getRootLayer().repaint();

        if (((GameCanvasHost) mainCanvas).getCurrentPanel() != unlockForm) {
            confirmScreen.isActive = true;
            ((GameCanvasHost) mainCanvas).show();
            ((GameCanvasHost) mainCanvas).setCurrentPanel(confirmScreen);
        }
    }

    public static boolean queueCommand(CommandListener listener, Command
            command, Displayable overlay) {
        return mainCanvas.queueCommand(listener, command, overlay);
    }

    /**
     * Syncs only the email collection without a reset, unless the app has terminated.
     */
    private static void syncAfterChange() {
        if (terminated) {
            return;
        }

        AppController.syncAndReset(false, false);
    }

    /**
     * A changed read or follow-up flag: queued as kind 0, saved and sent to the server as a change.
     */
    public static void updateMessage(SyncItem item, IdentifiedRecord folder) {
        instance.syncService.getFolderCollection().queueDelayedRemoval(item, folder);
    }

    /**
     * A deleted message: queued as kind 2, removed from the store and deleted on the server.
     */
    public static void removeMessage(SyncItem item, IdentifiedRecord folder) {
        instance.syncService.getFolderCollection().queueDelayedUpdate(item, folder);
    }

    public static void addMessage(SyncItem item, IdentifiedRecord folder) {
        instance.syncService.getFolderCollection().queueDelayedDeletion(item, folder);
    }

    public static void moveMessage(SyncItem item, IdentifiedRecord source, IdentifiedRecord target) {
        instance.syncService.getFolderCollection().queueMove(item, source, target);
    }

    /**
     * Requests a sync of every collection, or of just the type 0 collection, taking the list from
     * a fresh settings copy; start offset 0 is passed to the service.
     */
    public static void syncCollections(boolean allCollections) {
        if (terminated) {
            return;
        }
        Vector collectionList;
        if (allCollections) {
            AccountSettings settings = appData.config.copy();
            collectionList = settings.collections;
        } else {
            collectionList = new Vector();
            AccountSettings settings = appData.config.copy();
            collectionList.addElement(settings.findCollectionByType(0));
        }
        instance.syncService.syncCollections(collectionList, 0);
    }

    /**
     * The sync request is made before the reset.
     */
    public static void syncAndReset(boolean allCollections, boolean reset) {

        AppController.syncCollections(allCollections);
        if (reset) {
            instance.syncService.resetSync();
        }
    }

    /**
     * Marks contacts as changed, then syncs the email collection.
     */
    public static void syncContacts() {
        instance.syncService.getContactsHandler().markChanged(true);
        AppController.syncAfterChange();
    }

    /**
     * Schedules the inbox refresh on the UI thread through callSerially.
     */
    public final void refreshFolder(IdentifiedRecord folder, boolean forceRefresh) {
        if (terminated) {
            return;
        }
        ((GameCanvasHost) mainCanvas).getDisplay().callSerially(new InboxRefreshTask(this, forceRefresh, folder));
    }

    /**
     * Alerts the user to a new message. If the idle listener reports idle, it is woken instead and
     * no vibration or sound follows. Otherwise alert method 2 vibrates, 3 plays a sound, 4 does
     * both and any other value does neither; each alert is queued with its configured repeat count
     * under numberToPerform.
     */
    public static void notifyNewMessage() {
        if (DeviceInfo.getIdleListener() != null && DeviceInfo.getIdleListener().isIdle()) {
            DeviceInfo.getIdleListener().wakeUp();
            return;
        }

        boolean vibrate = false;
        boolean sound = false;


        if (appData.config.newMessageAlertMethod == 2 || appData.config.newMessageAlertMethod == 4) {
            vibrate = true;
        }

        if (appData.config.newMessageAlertMethod == 3 || appData.config.newMessageAlertMethod == 4) {
            sound = true;
        }

        if (vibrate) {
            SettingsStore actionData;
            (actionData = new SettingsStore()).setInt("numberToPerform", appData.config.vibrateCount);
            TaskQueue.getInstance().enqueue("Controller.vibrate", new VibrateAction(), actionData, (-1000L), 50);
        }

        if (sound) {
            SettingsStore actionData;
            (actionData = new SettingsStore()).setInt("numberToPerform", appData.config.audioCount);
            TaskQueue.getInstance().enqueue("Controller.playSound", new PlaySoundAction(), actionData, (-1000L), 50);
        }
    }

    /**
     * Forwards added messages to whichever of the inbox, folder list and message viewer have been
     * built; missing screens are skipped.
     */
    public final void onMessagesAdded(IdentifiedRecord folder, Vector messages) {
        if (terminated) {
            return;
        }
        if (inboxScreen != null) {
            inboxScreen.onMessagesAdded(folder, messages);
        }
        if (contactScreen != null) {
            contactScreen.folderUpdated(folder);
        }
        if (messageViewer != null) {
            messageViewer.onMessagesUpdated(messages);
        }
    }

    /**
     * Changed messages go to the inbox and the folder list only; the message viewer is not told.
     */
    public final void onMessagesChanged(IdentifiedRecord folder, int[] changed) {
        if (terminated) {
            return;
        }
        if (inboxScreen != null) {
            inboxScreen.onMessagesChanged(folder, changed);
        }
        if (contactScreen != null) {
            contactScreen.folderUpdated(folder);
        }
    }

    /**
     * Replaces the folder list screen's tree with the sync service's current folder store.
     */
    public final void onFolderListChanged() {
        if (terminated) {
            return;
        }
        if (contactScreen != null) {
            contactScreen.setFolderTree(syncService.getFolderCollection().getFolderStore());
        }
    }

    /**
     * Reconfigures the sync service and the idle threshold, then passes the settings to each
     * TitledFormScreen among the listeners; other listeners are skipped.
     */
    public final void settingsChanged(AccountSettings settings) {
        if (terminated) {
            return;
        }
        syncService.reconfigure(settings);
        DeviceInfo.setIdleThreshold(settings.deviceBusyTimeoutMillis);
        Enumeration enu = listeners.elements();
        while (enu.hasMoreElements()) {
            Object listener = enu.nextElement();
            if (listener instanceof TitledFormScreen) {
                ((TitledFormScreen) listener).applySettings(settings);
            }
        }
    }

    /**
     * Ignores a listener already present, unlike the direct additions inside this class.
     */
    public static void addListener(Callback listener) {
        if (!listeners.contains(listener)) {
            listeners.addElement(listener);
        }
    }

    /**
     * Hands the URL to the platform; an unsupported connection type is only logged. Does nothing
     * after termination.
     */
    public static void openUrl(String url) {
        if (terminated) {
            return;
        }
        try {
            instance.midlet.platformRequest(url);
        } catch (ConnectionNotFoundException cnf) {
            AppLog.logWarnWithThrowable("Attempt to open unknown connection type: " + url, cnf);
        }
    }

    /**
     * For the waiting-for-network code, reads a bundled text resource one byte at a time, casting
     * each byte to one char, and shows the text in a popup that carries state 11. Any other code
     * opens a help page whose name comes from ErrorCodes.
     */
    public static void showHelp(Integer errorCode) {
        if (errorCode.equals(ErrorCodes.CODE_WAITING_NETWORK)) {
            AppController controller = instance;
            InputStream is = controller.getClass().getResourceAsStream("/WaitingForNetwork.txt");
            String text;
            // A missing resource or a read error becomes the popup text, so the popup is shown
            // either way; the stream is closed in all read cases.
            if (is == null) {
                text = "Failed to load Waiting For Network Help";
            } else {
                try {
                    StringBuffer out = new StringBuffer();
                    int ch;
                    while ((ch = is.read()) != -1) {
                        out.append((char) ch);
                    }
                    text = out.toString();
                } catch (IOException ioe) {
                    AppLog.logErrorWithThrowable("Loading WaitingForNetwork.txt", ioe);
                    text = "Failed to load Waiting For Network Help: \r\n" + ioe.getMessage();
                } finally {
                    try {
                        is.close();
                    } catch (IOException e) {
                    }
                }
            }
            controller.showMessage(text, 11, AlertType.INFO);
        } else {
            AppController.openUrl("http://wiki.syncapp.example/m/" + ErrorCodes.getHelpName(errorCode) + ".ashx");
        }
    }

    /**
     * Prepares the update prompt with the error and message, gives its form No and Yes buttons
     * plus the Yes and No commands, and queues StartupTask on the UI thread. Skipped after
     * termination or when the update prompt (state 12) is already current.
     */
    public final void notifyFailure(String error, String message) {
        if (terminated) {
            return;
        }
        if (currentState == 12) {
            // Already prompting for update
            return;
        }
        updatePrompt.showUpdatePrompt(error, message);

        ConfirmDialog updateForm = updatePrompt.getUpdateForm();

        updateForm.refreshItems();
        updateForm.setCommandListener(updatePrompt);

        ConfirmDialog.yesButton = new CommandRelay("Yes", updateForm);
        ConfirmDialog.noButton = new DeclineUpdateCommand("No", updateForm);

        updateForm.addButton(ConfirmDialog.noButton);
        Command[] commands = new Command[]{ConfirmDialog.yesCommand, ConfirmDialog.noCommand};

        updateForm.addButton(ConfirmDialog.yesButton);

        ((GameCanvasHost) mainCanvas).clearCommands(updateForm);
        for (int i = 0, len = commands.length; i < len; i++) {
            ((GameCanvasHost) mainCanvas).addCommand2(updateForm, commands[i]);
        }

        ((LayerPanel) updateForm).getRootLayer().requestPreferredSize();
        ((LayerPanel) updateForm).getRootLayer().repaint();

        instance.display.callSerially(new StartupTask());
    }

    public final void notifyUpToDate() {
    }

    /**
     * Version messages are queued and shown at the next transition that checks messages.
     */
    public final void notifyVersion(String message) {
        AppController.queueMessage(message);
    }

    /**
     * Pushes onto the shared stack, so the newest message is shown first.
     */
    public static void queueMessage(String message) {
        synchronized (instance.pendingMessages) {
            instance.pendingMessages.push(message);
        }
    }

    /**
     * Rebuilds the attachments screen with one row per attachment. A suffix is the text after the
     * last dot; when the content handler registry has a handler for it, the row gets Open as its
     * main command and Save as an extra, otherwise only Save. Example: "report.pdf" gives pos 7
     * and suffix "pdf"; "README" has no dot, so pos is 0 and the row gets Save only. An exception
     * ends the loop, and rows already added stay.
     */
    public static void showAttachments(Vector items) {
        instance.attachmentsScreen.clear();
        try {
            Registry registry = Registry.getRegistry("com.melreno.bramble.BrambleMidlet");
            Enumeration enu = items.elements();
            while (enu.hasMoreElements()) {
                FileAttachment item = (FileAttachment) enu.nextElement();
                String name = item.getName();

                boolean openable = false;
                int pos = name.lastIndexOf('.') + 1;
                if (pos > 0) {
                    String suffix = name.substring(pos);
                    openable = (registry.forSuffix(suffix).length > 0);
                }

                if (openable) {
                    instance.attachmentsScreen.showItem(item.getName(), new Command("Open", Command.SCREEN, 100), new Command[]{new Command("Save", Command.SCREEN, 100)}, item);
                } else {
                    instance.attachmentsScreen.showItem(item.getName(), new Command("Save", Command.SCREEN, 100), null, item);
                }
            }
        } catch (Exception e) {
            AppLog.logErrorWithThrowable("Unexpected exception", e);
        }
    }


    /**
     * Stores the attachment through the folder collection, then marks contacts as changed and
     * syncs the email collection.
     */
    public static void storeAttachment(FileAttachment attachment, String type, String file, ValueListener listener, SettingsStore settings) {
        instance.syncService.getFolderCollection().storeAttachment(attachment, type, file, listener, settings);

        instance.syncService.getContactsHandler().markChanged(true);
        AppController.syncAfterChange();
    }


    // getters

    public static Display getDisplay() {
        return instance.display;
    }

    public static InboxList getInboxScreen() {
        return instance.inboxScreen;
    }

    public static FolderListScreen getContactScreen() {
        return instance.contactScreen;
    }

    public static ComposeView getComposeView() {
        return instance.composeView;
    }

    public static ContactEditor getContactEditor() {
        return instance.contactEditor;
    }

    public static MessageViewer getMessageViewer() {
        return instance.messageViewer;
    }

    public static TitledCommandScreen getAttachmentsScreen() {
        return instance.attachmentsScreen;
    }

    public static FolderBrowser getFolderBrowser() {
        return instance.folderBrowser;
    }

    public static OptionsController getOptionsController() {
        return instance.optionsController;
    }

    public static AirSyncService getSyncService() {
        return instance.syncService;
    }

    public static boolean isPaused() {
        return instance.paused;
    }

    public static ContactSearchController getContactSearch() {
        return instance.contactSearch;
    }

    public static DraftsScreen getDraftsScreen() {
        return instance.draftsScreen;
    }

    public static ModalScreen getMainCanvas() {
        return mainCanvas;
    }

    public static MIDlet getMidlet() {
        return instance.midlet;
    }

    public static AccountSettings getSettingsCopy() {
        return appData.config.copy();
    }

    /**
     * Registers every image and icon set the screens draw; initialise calls it before any screen
     * is built.
     */
    public static void loadAllImagesAndIcons() {
        RowBackgrounds.registerBackgrounds();
        FolderItem.loadIcons();
        MessageItem.registerBackgrounds();
        PanelHeader.loadIcons();
        TitleScreen.loadImages();
        MessageRow.registerImages();
        FileBrowser.registerIcons();
        SearchResultsController.registerImage();
        InboxList.loadIcons();
        ImageCache.instance.loadImages();
        IconCache.instance2.loadImages();
    }

    public static void loadAlertTone() {
        boolean errorflag = false;
        if (!StringUtil.isBlank(appData.config.alertTonePath) && appData.config.useCustomAlertTone) {
            alertPlayer = null;
            String alertPath = appData.config.alertTonePath;
            String mediaPath = "file:///" + alertPath;

            try {
                alertPlayer = Manager.createPlayer(mediaPath);
            } catch (MediaException e) {
                errorflag = true;
                AppLog.logError("Invalid media type " + e);
            } catch (IOException e) {
                errorflag = true;
                AppLog.logError("Filesystem error " + e);
            } catch (Throwable t) {
                errorflag = true;
                AppLog.logError("Controlled Access Error, please select a different path for alert file");
            } finally {
                if (errorflag) {
                    appData.config.useCustomAlertTone = false;
                    appData.saveConfig();
                }
            }
        }
    }

    /**
     * Uses the same three checks as state 6. A store or serialization error counts as not synced
     * and also sets currentState to 11 with the sync screen handling commands, without showing
     * that screen.
     */
    public static boolean isInboxSynced() {
        try {
            return (appData.config.findCollectionByType(0) != null && appData.config.findCollectionByType(0).isActive() && instance.syncService.getFolderCollection().getFolderStore().findInbox(2) != null);
        } catch (SerializationException se) {
            AppLog.logWarnWithThrowable("Unable to determine whether inbox is being synced.", se);
            currentState = 11;
            mainCanvas.setCommandListener(instance.syncScreen);
            return false;
        } catch (StoreException se) {
            AppLog.logWarnWithThrowable("Unable to determine whether inbox is being synced.", se);
            currentState = 11;
            mainCanvas.setCommandListener(instance.syncScreen);
            return false;
        }
    }

    /**
     * Only the id "SERVER" is applied and saved; other ids are ignored.
     */
    public static void applyServerSetting(String id, String content) {
        if (id.equals("SERVER")) {
            appData.config.serverUrl = content;
            appData.saveConfig();
        }
    }

    /**
     * Only the id "COLLECTIONS" replaces the collection list and saves it; other ids are ignored.
     */
    public static void applyCollectionsSetting(String id, Vector content) {
        if (id.equals("COLLECTIONS")) {
            appData.config.collections = content;
            appData.saveConfig();
        }
    }

    /**
     * The stop callback starts a non-silent wipe with no payload.
     */
    public final void onStop() {
        AppController.startWipe((Object[]) null, false);
    }

    public final void onStart() {
    }

    /**
     * When the device is busy and the user asked to be warned, offers sync now or later in a popup
     * over the current panel and returns true; otherwise it shows nothing and returns false. A
     * SyncScreen on screen is registered to hear the choice.
     */
    public static boolean checkServerChanges() {
        if (DeviceInfo.getInstance().isBusy() && appData.config.warnUserOfPushedChanges) {
            SyncOptionsScreen dialog;
            (dialog = new SyncOptionsScreen("Changes have been detected on the server.", instance.syncService.getContactsHandler())).setAccount(appData);
            dialog.setAlertType(AlertType.INFO);
            dialog.init();
            dialog.setLeftCommands(new Command[]{dialog.syncNowCommand, dialog.syncLaterCommand});
            LayerPanel tp2 = ((GameCanvasHost) mainCanvas).getCurrentPanel();

            dialog.setRightCommands(PopupDialog.getCommands(tp2));
            mainCanvas.setPopUpCommandListener(dialog);

            if (((GameCanvasHost) mainCanvas).getCurrentPanel() instanceof SyncScreen) {
                dialog.addListener((SyncScreen) ((GameCanvasHost) mainCanvas).getCurrentPanel());
            }
            dialog.showPopup(tp2, tp2, 20, 20, ((Displayable) mainCanvas).getWidth() - 40, true);

            return true;
        }
        return false;
    }

    /**
     * Writes a meeting invite into the calendar list. Attendees are the addresses in the invite's
     * attachment list, times are formatted as UTC and reminder minutes become a string. After
     * commit, the UID assigned by the PIM is stored on the invite, recorded as a pending calendar
     * change, and triggers a sync with reset. Without a UID, or on a config or PIM error, only a
     * log entry is written.
     */
    public static void exportMeeting(MeetingInvite event) {
        CalendarEvent output = new CalendarEvent();

        output.setMeetingStatus(1);
        output.setWriteAttendees(true);
        Vector addresses = new Vector();
        Enumeration em = event.getAttachments().elements();
        while (em.hasMoreElements()) {
            Address attendee = (Address) em.nextElement();
            addresses.addElement(attendee.getAddress());
        }
        output.setAttendees(addresses);
        output.setSubject(event.getSubject());
        output.setLocation(event.getLocation());
        output.setAllDay(event.isAllDay());
        output.setStart(DateUtil.formatUtc(event.getStartDate()));
        output.setEnd(DateUtil.formatUtc(event.getEndDate()));
        output.setFreeBusy(event.getPriority());
        output.setAlarmMinutes(String.valueOf(event.getReminderMinutes()));
        if (event.isCompleted()) {
            output.setClassification(2);
        }
        output.setNote(event.getNotes());
        Event pimItem = instance.eventList.createEvent();

        try {
            output.writeEvent(instance.eventList, pimItem);
            pimItem.commit();

            String uid = null;
            if (pimItem.countValues(Event.UID) >= 1) {
                uid = pimItem.getString(Event.UID, 0);
            }
            if (uid != null) {
                event.setUid(uid);
                instance.syncService.getCalendarCollection().getPendingChanges().addElement(uid);
                AppController.syncAndReset(false, true);

                instance.syncService.getContactsHandler().markChanged(true);
                // Sending waits for the next onIdle callback, which drains this list.
                synchronized (instance.pendingEvents) {
                    instance.pendingEvents.addElement(event);
                }

            } else {
                AppLog.logError("Meeting event " + event.getSubject() + " not created. No UID");
            }
        } catch (ConfigException e) {
            AppLog.logError("Meeting event " + event.getSubject() + " not created: " + e.getMessage() + " " + e.getClass());
        } catch (PIMException e) {
            AppLog.logError("Meeting event " + event.getSubject() + " not created: " + e.getMessage() + " " + e.getClass());
        }
    }

    public final void onMessage(String message) {
    }

    public final void onConnecting() {
    }

    public final void onProgress(String name, int complete, int content) {
    }

    /**
     * Drains pendingEvents under its lock, queuing each invite on the compose view; the list is
     * cleared even when it is empty. When anything was queued, contacts are marked as changed and
     * the email collection is synced.
     */
    public final void onIdle() {
        boolean ok = false;

        synchronized (pendingEvents) {
            if (pendingEvents.size() > 0) {
                ok = true;
                for (int i = 0; i < pendingEvents.size(); i++) {
                    instance.composeView.queueSend((MeetingInvite) pendingEvents.elementAt(i));
                }
            }
            pendingEvents.removeAllElements();
        }
        if (ok) {
            instance.syncService.getContactsHandler().
                    markChanged(true);
            AppController.syncAndReset(false, false);
        }
    }

    public final void onDone() {
    }

    /**
     * Makes a collection start over by deactivating it, saving and syncing, then reactivating it,
     * saving and syncing again. Inactive collections are left untouched.
     */
    public static void resetCollection(SyncRecord current) {
        if (current.isActive()) {
            current.setActive(false);
            appData.saveConfig();
            AppController.syncAndReset(false, false);

            instance.syncService.getContactsHandler().markChanged(true);

            current.setActive(true);
            appData.saveConfig();
            AppController.syncAndReset(false, false);

            instance.syncService.getContactsHandler().markChanged(true);
        }
    }

    /**
     * Applies the same reset to every active collection at once. The active ones are gathered
     * first, so exactly those are switched back on, and collections that were already inactive
     * stay off.
     */
    public static void resetActiveCollections() {
        Vector collections = new Vector();
        for (int i = 0; i < appData.config.collections.size(); i++) {
            if (((SyncRecord) appData.config.collections.elementAt(i)).isActive()) {
                collections.addElement((SyncRecord) appData.config.collections.elementAt(i));
            }
        }
        for (int i = 0; i < collections.size(); i++) {
            ((SyncRecord) collections.elementAt(i)).setActive(false);
        }
        appData.saveConfig();
        AppController.syncAndReset(false, false);

        instance.syncService.getContactsHandler().markChanged(true);

        for (int i = 0; i < collections.size(); i++) {
            ((SyncRecord) collections.elementAt(i)).setActive(true);
        }
        appData.saveConfig();
        AppController.syncAndReset(false, false);

        instance.syncService.getContactsHandler().markChanged(true);

    }

    /**
     * Asks the idle listener to poll, when one is set.
     */
    public static void stopIdlePolling() {
        if (DeviceInfo.getIdleListener() != null) {
            DeviceInfo.getIdleListener().poll();
        }
    }

    static MessageViewer messageViewerOf(AppController controller) {
        return controller.messageViewer;
    }

    static ConfigStore getAppData() {
        return appData;
    }

    static Object getLock() {
        return lock;
    }

    /**
     * Shows the shutdown screen without retry; needsPin is passed as the logout flag, and PIN
     * entry is not requested.
     */
    static void requestShutdown(boolean needsPin) {
        AppController.showShutdownScreen(false, needsPin, false);
    }

    static AppController getInstance() {
        return instance;
    }

    static AirSyncService syncServiceOf(AppController controller) {
        return controller.syncService;
    }

    /**
     * Stops the sync service and closes both PIM lists, ignoring close failures and clearing the
     * fields either way. Then it stops the remote logger when present and polls the idle listener.
     */
    static void closeAll(AppController controller) {
        controller.syncService.stop();

        try {
            controller.eventList.close();
        } catch (Exception e) {
        } finally {
            controller.eventList = null;
        }

        try {
            controller.contactList.close();
        } catch (Exception e) {
        } finally {
            controller.contactList = null;
        }

        if (AppLog.getRemoteLogger() != null) {
            AppLog.getRemoteLogger().stop();
        }

        AppController.stopIdlePolling();
    }

    static MIDlet midletOf(AppController controller) {
        return controller.midlet;
    }

    static EventList eventListOf(AppController controller) {
        return controller.eventList;
    }

    static ContactList contactListOf(AppController controller) {
        return controller.contactList;
    }

    /**
     * Opens the named store without creating it, returning if that fails, then closes it until the
     * store reports it is not open. Record store opens are counted and each close releases one, so
     * the loop releases the open made here and any others still outstanding.
     */
    static void closeStoreFully(String wipeRecordStoreName) {
        RecordStore wipeRecordStore;
        boolean flag = false;
        try {

            wipeRecordStore = RecordStore.openRecordStore(wipeRecordStoreName, false);
        } catch (Exception e) {
            return;
        }
        // close until every open reference to the store is released
        while (!flag) {
            try {
                wipeRecordStore.closeRecordStore();
            } catch (RecordStoreNotOpenException e) {
                flag = true;
            } catch (RecordStoreException e) {
            }

        }
    }

    /**
     * Runs the startup steps in order, updating the splash message as it goes. The images every
     * screen needs are registered first, then the log screen, so AppLog has a logger for every
     * later step. A failure to open the contact list
     * throws ResponseCodeException(1), and any failure in the calendar step throws code 2.
     * showStartupError turns code 1 into a contacts message and every other code into an events
     * message.
     */
    static void initialise(AppController controller, TitleScreen splash4) throws Exception {
        // Both lists start null; the calendar step relies on eventList being null to fall back to
        // the default list.
        controller.contactList = null;
        controller.eventList = null;

        splash4.setMessage("Loading images");
        loadAllImagesAndIcons();

        splash4.setMessage("Initializing log");
        AccountSettings settings = appData.config.copy();
        controller.logScreen = new LogScreen(settings);
        // From here on, log output goes to the log screen.
        AppLog.setLogger(controller.logScreen);

        listeners.addElement(controller.logScreen.getLogList());
        listeners.addElement(controller.logScreen.getOptionsList());

        try {
            splash4.setMessage("Accessing address book");
            // Contacts are opened read-write; any failure becomes code 1.
            controller.contactList = (ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_WRITE);
        } catch (Exception e) {
            throw new ResponseCodeException(1);
        }

        appData.config.extra = controller.midlet.getAppProperty("MIDlet-Version");

        try {
            splash4.setMessage("Accessing calendar");

            // All event list names are stored in AccountSettings before one is opened.
            AccountSettings.calendarNames = PIM.getInstance().listPIMLists(PIM.EVENT_LIST);

            if (!StringUtil.isBlank(appData.config.calendarListSelected)) {
                try {
                    // If the selected calendar cannot be opened, a message is queued for the user,
                    // the selection is cleared, the collection with id 2 is deactivated and the
                    // configuration is saved; the default calendar is then opened below.
                    controller.eventList = (EventList) PIM.getInstance().openPIMList(PIM.EVENT_LIST, PIM.READ_WRITE, appData.config.calendarListSelected);
                } catch (Exception e) {
                    AppLog.logErrorWithThrowable("Exception opening selected calendar PIMList " + appData.config.calendarListSelected, e);
                    AppController.queueMessage("Unable to open selected calendar " + appData.config.calendarListSelected + ". Calendar syncing has been stopped.");

                    appData.config.calendarListSelected = "";

                    Enumeration en = appData.config.collections.elements();
                    while (en.hasMoreElements()) {
                        SyncRecord record;
                        if ((record = (SyncRecord) en.nextElement()).getId() == 2) {
                            // Turn off the calendar sync
                            record.setActive(false);
                            break;
                        }
                    }
                    appData.saveConfig();
                }
            }
            if (controller.eventList == null) {
                controller.eventList = (EventList) PIM.getInstance().openPIMList(PIM.EVENT_LIST, PIM.READ_WRITE);
            }
        } catch (Exception e) {
            // Any calendar failure, including failure to open the default list, becomes code 2.
            throw new ResponseCodeException(2);
        }

        loadAlertTone();

        // determine record store capacity
        try {
            // A negative size means capacity was never measured. A temporary store is created to
            // read the space available, then closed and deleted. More than 500000 bytes sets size
            // class 1, otherwise 0; for example, 800000 free gives 1 and 300000 gives 0. A failure
            // is only logged, and the size stays unmeasured.
            if (appData.config.recordStoreSize < 0) {
                RecordStore rs = RecordStore.openRecordStore("AS424RecordStoreMailsite", true);
                controller.freeStorage = rs.getSizeAvailable();
                rs.closeRecordStore();
                RecordStore.deleteRecordStore("AS424RecordStoreMailsite");
                if (controller.freeStorage > 500000) {
                    appData.config.recordStoreSize = 1;
                } else {
                    appData.config.recordStoreSize = 0;
                }
            }
        } catch (RecordStoreException e) {
            AppLog.logDebug("Controller::determineRecordStoreCapacity "
                    + e.getClass().getName() + ", " + e.getMessage());
        }

        // The sync service gets both opened lists and the start-up configuration before it starts.
        controller.syncService.setContactList(controller.contactList);
        controller.syncService.setEventList(controller.eventList);

        splash4.setMessage("Starting sync service");
        controller.syncService.setStartupConfig(appData.config);
        controller.syncService.start();
        splash4.setMessage("Initializing time zones");
        TimeZoneRepository.init();

        // Device type 0 is replaced using the canvas size. A 360x480 canvas in either orientation
        // gives type 3 with the old-model flag when the platform touchscreen class loads, and type
        // 2 otherwise. A 240x260 canvas gives type 5 and 240x320 gives type 6; other sizes keep
        // type 0.
        if (DeviceInfo.getDeviceType() == 0) {
            if ((((Displayable) mainCanvas).getWidth() == 360 && ((Displayable) mainCanvas).getHeight() == 480) || (((Displayable) mainCanvas).getWidth() == 480 && ((Displayable) mainCanvas).getHeight() == 360)) {

                try {
                    Class.forName("net.rim.device.api.ui.Touchscreen");
                    DeviceInfo.setDeviceType((byte) 3);
                    DeviceInfo.setOldModel(true);
                } catch (ClassNotFoundException e) {
                    DeviceInfo.setDeviceType((byte) 2);
                    DeviceInfo.setOldModel(false);

                }
            } else if ((((Displayable) mainCanvas).getWidth() == 240 && ((Displayable) mainCanvas).getHeight() == 260) || (((Displayable) mainCanvas).getWidth() == 240 && ((Displayable) mainCanvas).getHeight() == 320)) {
                if (((Displayable) mainCanvas).getHeight() == 260) {
                    DeviceInfo.setDeviceType((byte) 5);
                } else {
                    DeviceInfo.setDeviceType((byte) 6);
                }
            }

        }

        // Diagnostics requested for this start: remote logging uses a Wi-Fi connection suffix or
        // the configured cellular parameters, debug flags are applied and the summary is sent. The
        // request flag is then cleared and saved, so this happens on one start only.
        if (appData.config.diagnosticEnableOnStart) {

            splash4.setMessage("Initializing diagnostics");
            String
                    paramString;
            if (appData.config.diagnosticWifi) {

                paramString = ";deviceside=true;interface=wifi";
            } else {
                paramString = appData.config.cellularConnectionParameters;
            }
            AppLog.setRemoteLogger(new NetworkTraceLogger(appData.config.deviceId,
                    appData.config.diagnosticServer,
                    appData.config.diagnosticCaseNumber,
                    appData.config.getQualifiedUsername(),
                    paramString,
                    appData.config.diagnosticTls));
            AppLog.setDebugEnabled(appData.config.diagnosticFlags);
            AppController.logDiagnostics(controller.midlet);
            appData.config.diagnosticEnableOnStart = false;
            appData.saveConfig();
        }

        // Types 5 and 6 load the first key mapping table, every type other than 10 loads the
        // second, and type 10 loads none.
        if (DeviceInfo.getDeviceType() == 5 || DeviceInfo.getDeviceType() == 6) {
            CharacterMap.parseTable("0= 0  =0 1=er1\u00e9 E=1 2=ty2 T=2 3=ui3 U=3 4=df4 D=4 5=gh5 G=5 6=jk6 J=6 7=cv7 C=7 8=bn8 B=8 9=m9 M=9 !=! q=qw ?=? a=as @=@ z=zx .=. o=op ,=, l=l *=-_\\/&;:\"'$\u20ac\u00a3()|[]<>%^+=~{} \u0080=* #=[MODE] \u0089=#");
        } else if (DeviceInfo.getDeviceType() != 10) {
            CharacterMap.parseTable("QWERTY:\u0080=-_\\/&;:\"'$\u20ac\u00a3()|[]<>%^+=~{}");
        }

        // Screens are built only after the PIM lists are open, since the options and contact
        // screens take them.
        controller.optionsController = new OptionsController(controller.midlet, appData, controller.contactList, controller.eventList, controller.syncService.getContactsHandler());

        listeners.addElement(controller.optionsController.getOptionsMenu());


        controller.syncScreen = new SyncScreen(mainCanvas, appData.config.copy(), controller.syncService.getContactsHandler());


        listeners.addElement(controller.syncScreen);
        controller.updatePrompt = new UpdatePrompt();
        listeners.addElement(controller.updatePrompt.getUpdateForm());
        controller.composeView = new ComposeView(appData.config, controller.syncService.getSyncRequest());
        listeners.addElement(controller.composeView);
        controller.contactEditor = new ContactEditor(appData.config.copy(), controller.contactList);
        listeners.addElement(controller.contactEditor);
        controller.meetingRequestForm = new MeetingRequestForm(controller.syncService.getSyncRequest());
        listeners.addElement(controller.meetingRequestForm);

        controller.contactScreen = new FolderListScreen(mainCanvas, appData, controller.syncService.getFolderCollection(), controller.syncService.getFolderCollection().getFolderStore());
        ((GameCanvasHost) mainCanvas).addPanel(controller.contactScreen, 19);
        listeners.addElement(controller.contactScreen);
        controller.messageViewer = new MessageViewer(mainCanvas, appData.config.copy());
        ((GameCanvasHost) mainCanvas).addPanel(controller.messageViewer, 14);
        listeners.addElement(controller.messageViewer);
        // The attachments screen is panel 39 and the confirm dialog is panel 20; the unlock form,
        // panel 17, is laid over the canvas straight away.
        controller.attachmentsScreen = new RequestCommand(mainCanvas, appData.config.copy(), new AttachmentCommandListener(controller), "Attachments");
        ((GameCanvasHost) mainCanvas).addPanel(controller.attachmentsScreen, 39);
        listeners.addElement(controller.attachmentsScreen);
        confirmScreen = new ConfirmDialog(mainCanvas, "Confirm Changes");
        listeners.addElement(confirmScreen);
        ((GameCanvasHost) mainCanvas).addPanel(confirmScreen, 20);
        unlockForm = new UnlockForm(mainCanvas, appData.config.copy());
        ((BaseComponentHolder) unlockForm).setController(controller);
        listeners.addElement(unlockForm);
        ((GameCanvasHost) mainCanvas).addPanel(unlockForm, 17);
        mainCanvas.showOverlay((BaseComponentHolder) unlockForm);

        splash4.setMessage("Initializing file access");
        controller.folderBrowser = new FolderBrowser(1);
        listeners.addElement(controller.folderBrowser);
        ((GameCanvasHost) mainCanvas).addPanel(controller.folderBrowser, 40);
        splash4.setMessage("Initializing global address list");
        controller.contactSearch = new ContactSearchController(controller.display, appData.config.copy(), controller.contactEditor);
        listeners.addElement(controller.contactSearch.getSearchForm());
        listeners.addElement(controller.contactSearch.getResultsForm());
        listeners.addElement(controller.contactSearch.getContactForm().getScreen());

        splash4.setMessage("Initializing drafts folder");
        // The drafts screen works on a local folder record with a fixed id and name, and type 3.
        IdentifiedRecord r2;
        (r2 = new IdentifiedRecord()).name = "Mobile Drafts";
        r2.type = 3;
        r2.id = "ASMobileDrafts";
        controller.draftsScreen = new DraftsScreen(mainCanvas, appData.config.copy(), r2);
        ((GameCanvasHost) mainCanvas).addPanel(controller.draftsScreen, 22);
        listeners.addElement(controller.draftsScreen);

        // Listeners are registered last, so sync, settings and license callbacks reach the
        // controller only after every screen they touch exists.
        splash4.setMessage("Initializing listeners");
        controller.syncService.getFolderCollection().addListener(controller);
        appData.addListener(controller);
        appData.addListener(controller.syncService.getSyncRequest());
        controller.syncService.addStateListener(controller.syncScreen);
        controller.syncService.addStateListener(controller.optionsController);
        controller.syncService.getSettings().addListener(controller.syncScreen);
        controller.syncService.getSettings().addListener(controller.optionsController);
        controller.syncService.getSettings().addListener(controller);
        LicenseManager.addListener(controller);
        splash4.setMessage("Initialization complete");
    }

    /**
     * Returns the value it stores.
     */
    static int setInitState(int set) {
        return initState = set;
    }

    /**
     * Shows a start-up failure in an error popup over the current panel. A ResponseCodeException
     * names the contacts list for code 1 and the events list for any other code; other throwables
     * print their stack trace and show their text. The OK button and the canvas command listener
     * are exit handlers built on the popup.
     */
    static void showStartupError(AppController controller, Throwable e) {
        String msg = null;
        if (e instanceof ResponseCodeException) {
            ResponseCodeException codeException = (ResponseCodeException) e;
            String source = "events";
            if (codeException.code == 1) {
                source = "contacts";
            }
            msg = "Error occurred opening " + source + " PIM collection.  Ensure you answer " + " yes to both security dialogs.  AstraSync will shutdown and must be restarted.";
        } else {
            e.printStackTrace();
            msg = "Error initialising application:\n" + e.toString();
        }
        PopupDialog r4;
        (r4 = new PopupDialog(msg)).setAlertType(AlertType.ERROR);
        r4.setLeftCommands(new Command[]{new Command("OK", Command.OK, 100)});
        LayerPanel tp5;

        Vector cmds = ((GameCanvasHost) mainCanvas).getCommands((LayerPanel) (tp5 = (LayerPanel) ((GameCanvasHost) mainCanvas).getCurrentPanel()));
        if (cmds != null) {
            Command[] cmdArray = new Command[cmds.size()];
            cmds.copyInto(cmdArray);
            r4.setRightCommands(cmdArray);
        } else {
            r4.setRightCommands(new Command[]{});
        }

        r4.addItem(new HighlightButton("OK", new ExitListener(r4)));
        mainCanvas.setCommandListener(new ExitCommandListener(r4));
        r4.showPopup(tp5, tp5, 20, 20, ((Displayable) mainCanvas).getWidth() - 40, true);
    }

    /**
     * First step of the start transition: links to the companion monitor before the screens are
     * built.
     */
    static void prepareTransition() {
        startIpcServer(instance);
    }

    /**
     * Creates and starts an IpcServer as the device idle listener only when none is set, so
     * repeated calls keep the first one.
     */
    static void startIpcServer(AppController param_AC4) {

        MethodTrace trace;
        (trace = new MethodTrace("Controller", "StartIPCServer")).logEntry();

        try {

            if (DeviceInfo.getIdleListener() == null) {
                DeviceInfo.setIdleListener(new IpcServer());
                DeviceInfo.getIdleListener().start(DeviceInfo.getInstance());
            }
        } finally {
            trace.exit();
        }
    }

    static ModalScreen getCanvas() {
        return mainCanvas;
    }

    /**
     * Closes the confirm dialog and hands commands to the options screen. A pending request
     * payload overrides everything and starts a wipe. Otherwise the codes decide: 0 or 5
     * re-broadcast, 9 cancels, and 10 or 11 ask for encryption on or off, with the last of these
     * in the list winning. With no codes, the current state is re-shown.
     */
    static void handlePolicyResult(AppController controller, MultiCodeException ex) {
        confirmScreen.isActive = false;
        confirmScreen.setDetail("");
        ((GameCanvasHost) mainCanvas).clearCommands(confirmScreen);
        mainCanvas.setCommandListener(controller.optionsController);

        if (pendingPayload != null) {
            AppController.startWipe(pendingPayload, false);
        } else {
            if (ex != null && ex.codes.length > 0) {
                boolean cancel = false;
                boolean reBroadcast = false;
                int enableEncryption = -1;
                for (int i = 0, len = ex.codes.length; i < len; i++) {
                    switch (ex.codes[i]) {
                        case 0: {
                            reBroadcast = true;
                            break;
                        }
                        case 5:
                            reBroadcast = true;
                            break;
                        case 9:
                            cancel = true;
                            break;
                        case 10:
                            enableEncryption = 10;
                            break;
                        case 11:
                            enableEncryption = 11;
                            break;
                        default:
                            break;
                    }
                }
                boolean reset = false;
                // Encryption changes only when it differs from the current setting, which marks a
                // reset. Example: codes {10} with encryption off turn it on and set reset; with no
                // cancel or re-broadcast, all active collections are then reset. Codes {0, 10}
                // open the security settings with reset true instead.
                if (enableEncryption == 10 && !CipherUtil.isEnabled()) {
                    CipherUtil.setEnabled(true);
                    reset = true;
                } else if (enableEncryption == 11 && CipherUtil.isEnabled()) {
                    CipherUtil.setEnabled(false);
                    reset = true;
                }
                // Options are shown in the new-configuration variant (9) or the normal one (7),
                // without checking queued messages.
                if (appData.configCreated) {
                    transition(9, false);
                } else {
                    transition(7, false);
                }
                if (cancel || reBroadcast) {
                    controller.optionsController.showSecuritySettings(reset);
                } else if (reset) {
                    AppController.resetActiveCollections();
                }

            } else {
                AppController.transition(currentState, true);
            }
        }
        // The detail and command listener are set again after the transition.
        confirmScreen.setDetail("");
        mainCanvas.setCommandListener(controller.optionsController);
    }

    /**
     * Closes the confirm dialog. On a sync screen (state 10 or 11), that screen is re-shown and
     * takes commands; elsewhere the options screen does, in variant 9 or 7 as in
     * handlePolicyResult.
     */
    static void restoreAfterDialog(AppController controller) {
        confirmScreen.isActive = false;
        confirmScreen.setDetail("");
        ((GameCanvasHost) mainCanvas).clearCommands(confirmScreen);
        if (currentState == 11 || currentState == 10) {
            AppController.transition(currentState, true);
            mainCanvas.setCommandListener(controller.syncScreen);
        } else {
            if (appData.configCreated) {
                transition(9, false);
            } else {
                transition(7, false);
            }
            mainCanvas.setCommandListener(controller.optionsController);
        }
    }

    /**
     * Re-syncs one collection: a copy of the configured collection with the matching id is marked
     * finished and synced on its own, then the current state is re-shown.
     */
    static void resyncFolder(SyncRecord record) {
        confirmScreen.isActive = false;
        SyncRecord
                collection = appData.config.findCollectionByType(record.getId()).copy();

        collection.markFinished();
        Vector vector;
        (vector = new Vector(1)).addElement(collection);
        instance.syncService.syncCollections(vector, 0);
        AppController.transition(currentState, true);
    }

    /**
     * Closes the confirm dialog, re-shows the current state and then shows a warning popup
     * carrying a DeleteItemsAction for the collection, with the saved commands on the right. The
     * popup is inset 25 pixels and is 50 pixels narrower than the canvas, and the platform warning
     * sound plays.
     */
    static void showDesktopManagerWarning(SyncRecord collection, Command[] savedRight) {
        CommandScreen r4;
        (r4 = new CommandScreen(null, null, "\r\nYou must disconnect your device from the BlackBerry Desktop Manager before proceeding or you will lose data. \r\n\r\nPlease ensure your device is disconnected.")).setAction(new DeleteItemsAction(r4, collection));

        mainCanvas.setPopUpCommandListener(r4);

        r4.setRightCommands(savedRight);
        confirmScreen.isActive = false;
        AppController.transition(currentState, true);
        r4.showPopup(((GameCanvasHost) mainCanvas).getCurrentPanel(), ((GameCanvasHost) mainCanvas).getCurrentPanel(), 25, 25, ((Displayable) mainCanvas).getWidth() - 50, true);
        AlertType.WARNING.playSound(instance.display);
    }

    static ConfirmDialog getConfirmScreen() {
        return confirmScreen;
    }

    static OptionsController optionsOf(AppController controller) {
        return controller.optionsController;
    }

    static InboxList inboxOf(AppController controller) {
        return controller.inboxScreen;
    }

    static FolderListScreen contactScreenOf(AppController controller) {
        return controller.contactScreen;
    }

    static Player getAlertPlayer() {
        return alertPlayer;
    }

    /**
     * Passes the flag to each registered PimUtil as its deletion pause. ExitThread sets it;
     * WipeThread clears it before deleting the PIM items.
     */
    static void setExitFlag(boolean paused) {
        instance.setDeletionPaused(paused);
    }

    // The names callers use for the canvas, the state switch and a few getters above.
    static ModalScreen getCanvasHost() { return mainCanvas; }
    static ModalScreen getCurrent() { return mainCanvas; }
    static ModalScreen getCurrentDisplay() { return mainCanvas; }
    static ModalScreen getCurrentDisplayable() { return mainCanvas; }
    static ModalScreen getCurrentScreen() { return mainCanvas; }
    static ModalScreen getHost() { return mainCanvas; }
    static ModalScreen getScreen() { return mainCanvas; }
    static void showScreen(int state) { transition(state, true); }
    static void setState(int state) { transition(state, true); }
    static void navigate(int state) { transition(state, true); }
    static void navigateTo(int state) { transition(state, true); }
    static void showView(int state) { transition(state, true); }
    static AirSyncService getService() { return instance.syncService; }
    static Player getPlayer() { return alertPlayer; }
    static MIDlet getDisplayHandle() { return instance.midlet; }
    static void showError(String message) { queueMessage(message); }
    static VerifyCredentialsForm getVerifyForm() { return (VerifyCredentialsForm) OptionsController.getCurrentForm(instance.optionsController); }

}
