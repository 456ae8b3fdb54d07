/*
 * Runs the settings menu and the first-time setup wizard, both on one shared game canvas. Each
 * settings form is built from a copy of the configuration and given commands plus matching
 * on-screen buttons. Button presses are turned into the same Command objects, so every input goes
 * through commandAction, which picks a branch from the type of panel on screen. Saving writes the
 * form into the shared configuration and stores it. When a change to which PIM lists sync would
 * touch items already on the device, the user first passes through a confirmation popup and a
 * disconnect warning, and a background thread then deletes the items. Package-level static
 * accessors let the helper classes read and change the controller's state.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.EventList;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMList;

/**
 * This screen controls the menu which launches dialogs for various settings.
 */
public final class OptionsController implements CommandListener, Callback,
        ActionListener, StatusListener, UpdateObserver, SoftKeyListener {

    /**
     * Warning text shown before items are deleted or the server changes.
     */
    private static final String WARNING_TEXT =
            "\r\nYou must disconnect your device from the BlackBerry Desktop Manager before proceeding or you will lose data. \r\n\r\nPlease ensure your device is disconnected.";
    /**
     * Settings.
     */
    private ConfigStore session;
    /**
     * Options menu.
     */
    private OptionsScreen optionsMenu;
    /** Confirmation for saving changes, displayed as a dialog over current form. */
    private MessageDialog saveConfirm;
    /** Confirmation for canceling changes, displayed as a dialog over current form. */
    private MessageDialog changesConfirm;
    /**
     * Current BaseScreen.
     */
    private BaseScreen currentForm;
    /**
     * Default Screen
     */
    private LayerPanel pendingScreen;
    /**
     * License screen.
     */
    private LicenseScreen licenseScreen;
    /**
     * Warning dialog.
     */
    private PopupDialog warningDialog;
    /**
     * Alert dialog.
     */
    private PopupDialog alertDialog;
    /**
     * Select command.
     */
    private Command selectCommand;
    /**
     * Status screen menu command.
     */
    private Command statusCommand;
    /** Close command. */
    private Command closeCommand;
    /** Close action. Used by the about screen to close out. */
    private HighlightButton closeAction;
    /**
     * Next wizard command.
     */
    public Command wizardNextCommand;
    /**
     * Back wizard command.
     */
    public Command wizardBackCommand;
    /**
     * Ignore command.
     */
    private Command ignoreCommand;
    /**
     * Next wizard action.
     */
    public HighlightButton wizardNextAction;
    /**
     * Back wizard action.
     */
    public HighlightButton wizardBackAction;
    /**
     * Ignore action.
     */
    private HighlightButton ignoreAction;
    /**
     * Refresh command.
     */
    private Command refreshCommand;
    /**
     * On-screen counterpart of refreshCommand. actionPerformed maps a press back to
     * refreshCommand. Sync settings forms get it both from openSelectedOption and from the wizard
     * steps.
     */
    private HighlightButton refreshAction;
    /**
     * Save command.
     */
    private Command saveCommand;
    /**
     * Cancel command.
     */
    private Command cancelCommand;
    /**
     * Save action.
     */
    private HighlightButton saveAction;
    /**
     * Cancel action.
     */
    private HighlightButton cancelAction;
    /**
     * Register command.
     */
    private Command registerCommand;
    /**
     * Register action.
     */
    private HighlightButton registerAction;
    /**
     * Continue command (used during save warning).
     */
    private Command forceSaveCommand;
    /** Delete items command (used during save warning). */
    private Command deleteItemsCommand;
    /** Cancel save command (used during save warning). */
    private Command cancelSaveCommand;
    /** Continue action (used during save warning). */
    private HighlightButton forceSaveAction;
    /**
     * Button forms of the delete-items and cancel-save commands. confirmSyncChange adds them to
     * the save confirmation popup, and actionPerformed turns presses into deleteItemsCommand and
     * cancelSaveCommand.
     */
    private HighlightButton deleteItemsAction;
    private HighlightButton cancelSaveAction;
    /**
     * Network detection commands. In commandAction, validateCommand marks the network screen
     * configured and re-runs its setup, and cancelValidateCommand calls onPause on it.
     */
    private Command validateCommand;
    private Command cancelValidateCommand;
    /**
     * Buttons for network detection. When the license is accepted again after the first run, only
     * validateAction is added back to the network screen; on the first run, setup receives both
     * buttons.
     */
    private HighlightButton validateAction;
    private HighlightButton cancelValidateAction;
    /** License agreement accept command. */
    private Command licenseAcceptCommand;
    /** License agreement decline command. */
    private Command licenseDeclineCommand;
    /** License agreement accept action. */
    private HighlightButton licenseAcceptAction;
    /** License agreement decline action. */
    private HighlightButton licenseDeclineAction;
    /** Yes action used in confirmation dialog. */
    private HighlightButton yesAction;
    /** No action used in confirmation dialog. */
    private HighlightButton noAction;
    /**
     * OK button of the alert dialog, set and read through the static accessors. When pressed,
     * actionPerformed hides alertDialog, clears it and returns to the menu without going through
     * commandAction.
     */
    private HighlightButton okAction;
    /**
     * Buttons of the "save your changes?" popup. The No button maps to discardCommand and the Yes
     * button maps to saveChangesCommand.
     */
    private HighlightButton discardAction;
    private HighlightButton saveChangesAction;
    /**
     * No command used in confirmation dialog.
     */
    private Command discardCommand;
    /** Yes command used in confirmation dialog. */
    private Command saveChangesCommand;
    /**
     * Errors dialog.
     */
    private PopupDialog errorScreen;
    /**
     * Ok action.
     */
    private HighlightButton errorOkAction;
    /**
     * Ok command.
     */
    private Command errorOkCommand;
    /**
     * Failure-path commands handed to ServerConfigScreen.startAutodiscovery. Retry runs
     * showServerScreen again on the same form. Cancel calls onCancel on the form and shows it
     * again.
     */
    private Command cancelValidateFailureCommand;
    private HighlightButton cancelValidateFailureAction;
    private Command retryValidateCommand;
    private HighlightButton retryValidateAction;

    /**
     * Midlet.
     */
    private MIDlet midlet;
    /**
     * Contacts.
     */
    private ContactList contacts;
    /**
     * Events.
     */
    private EventList events;
    /**
     * Items.
     */
    private Vector pendingItems = new Vector();
    /**
     * Deleting.
     */
    private boolean deleting = false;
    /**
     * Confirmed.
     */
    private boolean confirmed = false;
    /**
     * Wizard mode (first-time configuration).
     */
    private boolean wizardMode = false;
    /**
     * First run.
     */
    private boolean firstRun = true;
    /**
     * SyncController.
     */
    private SyncController syncController;
    /**
     * Display.
     */
    private Display display;

    /**
     * Constructor.
     *
     * @param m Midlet
     * @param s Settings
     * @param c Contacts
     * @param e Events
     * @param engine Sync engine
     */
    public OptionsController(MIDlet m, ConfigStore s, ContactList c,
            EventList e, SyncController engine) {
        // Collaborators are stored first because every screen built later reads session.config and
        // the contacts and events lists.
        midlet = m;
        session = s;
        contacts = c;
        events = e;
        syncController = engine;
        // openSelectedOption matches the selected label against these exact strings, ignoring
        // case. Renaming an entry here without changing that method leaves the entry with no
        // action apart from re-showing the current form.
        String[] items = new String[]{"Register", "Server configuration",
                    "Network settings", "Security settings", "Sync settings",
                    "Sync schedule", "Email settings", "Calendar settings",
                    "Alert settings", "Diagnostics settings",
                    "Performance settings", "Shut Down", "About"};
        optionsMenu = new OptionsScreen(this, items);
        currentForm = null;
        saveConfirm = new MessageDialog("Confirm Save");
        changesConfirm = new MessageDialog("Confirm Changes");
        // commandAction dispatches on object identity, so each Command is created once here and
        // reused everywhere. Two commands with the same label, such as cancelCommand and
        // cancelValidateFailureCommand, still take different branches.
        discardCommand = new Command("No", Command.SCREEN, 100);
        saveChangesCommand = new Command("Yes", Command.SCREEN, 100);
        forceSaveCommand = new Command("Continue Anyway", Command.SCREEN, 100);
        deleteItemsCommand = new Command("Delete Device Items", Command.SCREEN, 300);
        cancelSaveCommand = new Command("Cancel Save", Command.EXIT, 200);
        registerCommand = new Command("Register", Command.SCREEN, 100);
        selectCommand = new Command("Select", Command.OK, 100);
        statusCommand = new Command("Sync Status", Command.SCREEN, 150);
        closeCommand = new Command("Close", Command.EXIT, 200);
        wizardNextCommand = new Command("Next", Command.SCREEN, 100);
        wizardBackCommand = new Command("Back", Command.SCREEN, 105);
        ignoreCommand = new Command("Ignore", Command.SCREEN, 110);
        saveCommand = new Command("Save", Command.SCREEN, 100);
        cancelCommand = new Command("Cancel", Command.EXIT, 200);
        refreshCommand = new Command("Refresh List", Command.SCREEN, 102);
        validateCommand = new Command("Detect Network", Command.SCREEN, 80);
        cancelValidateCommand = new Command("Cancel Network Test", Command.SCREEN, 80);
        licenseAcceptCommand = new Command("Accept", Command.OK, 100);
        licenseDeclineCommand = new Command("Decline", Command.EXIT, 100);
        cancelValidateFailureCommand = new Command("Cancel",  Command.SCREEN, 80);
        retryValidateCommand = new Command("Retry",  Command.SCREEN, 80);
        // The buttons must exist before any screen is built, because showForm and the license
        // screen read these fields. The canvas command listener is then set to this controller,
        // and the controller registers itself with AppController.
        createButtons();
        AppController.getMainCanvas().setCommandListener(this);
        AppController.addListener(this);
    }

    /**
     * Get options screen.
     *
     * @return screen
     */
    public OptionsScreen getOptionsMenu() {
        return optionsMenu;
    }

    /**
     * Show Screen.
     *
     * @param display Display
     * @param wiz Wiz
     */
    public void show(Display display, boolean wiz) {
        // The display is kept so commandAction can play the warning sound when the disconnect
        // warning appears.
        this.display = display;
        wizardMode = wiz;
        // While items are being deleted, showing the options again only puts back the form that
        // owns the delete progress popup. No screen is rebuilt and the wiz flag has no further
        // effect.
        if (deleting) {
            ((GameCanvasHost) AppController.getMainCanvas()).setCurrentPanel(currentForm);
            AppController.getMainCanvas().setCommandListener(this);
            return;
        }

        // In wizard mode the last wizard screen, if there is one, is resumed. Only when there is
        // none does the wizard start again from the license screen.
        if (wiz) {
            if (pendingScreen != null) {
                // The pending screen can be the license screen, which is not a form, so
                // currentForm is only updated when the pending screen is a form.
                if (pendingScreen instanceof BaseScreen) {
                    currentForm = ((BaseScreen) pendingScreen);
                }
                ((GameCanvasHost) AppController.getMainCanvas()).setCurrentPanel(pendingScreen);
                AppController.getMainCanvas().setCommandListener(this);
                return;
            }
            // A fresh license screen is built each time the wizard starts. showScreen records it
            // as the pending screen so a later show resumes it.
            licenseScreen = new LicenseScreen();
            licenseScreen.buildScreen(licenseAcceptCommand, licenseDeclineCommand,
                    licenseAcceptAction, licenseDeclineAction);
            showScreen(licenseScreen);
        } else {
            ((GameCanvasHost) AppController.getMainCanvas()).addCommand2(optionsMenu,
                    selectCommand);
            ((GameCanvasHost) AppController.getMainCanvas()).addCommand2(optionsMenu,
                    statusCommand);
            ((GameCanvasHost) AppController.getMainCanvas()).addCommand2(optionsMenu,
                    closeCommand);
            // Outside the wizard, the select, status and close commands are attached to the menu
            // on every call. The canvas is then made visible, given the menu as its panel, and set
            // as the current displayable.
            optionsMenu.setVisible(true);
            ((GameCanvasHost) AppController.getMainCanvas()).show();
            ((GameCanvasHost) AppController.getMainCanvas()).setCurrentPanel(optionsMenu);
            AppController.getMainCanvas().setCommandListener(this);
            AppController.getDisplay().setCurrent(AppController.getMainCanvas());
        }
    }

    /**
     * Show Screen.
     *
     * @param d Drawable
     */
    private void showScreen(LayerPanel d) {
        // pendingScreen remembers the screen shown last so show() can resume the wizard there. The
        // command listener is set again because a popup may have installed its own.
        pendingScreen = d;
        pendingScreen.setVisible(true);
        ((GameCanvasHost) AppController.getMainCanvas()).setCurrentPanel(pendingScreen);
        AppController.getMainCanvas().setCommandListener(this);
    }

    /**
     * Show Error.
     *
     * @param d Error screen
     */
    private void showErrors(LayerPanel d) {
        // The panel must be a form, because the cast fails otherwise. Errors "A" and "B" produce
        // "Please correct these errors:\r\n\r\n- A\r\n- B\r\n".
        currentForm = (BaseScreen) d;
        String error = "Please correct these errors:\r\n\r\n";
        String[] errs = currentForm.getErrors();
        for (int i = 0; i < errs.length; i++) {
            error = error + "- " + errs[i];
            error = error + "\r\n";
        }
        // The error popup is built once. Its right-hand commands are taken from whichever panel
        // was current at that moment; later calls only replace the text.
        if (errorScreen == null) {
            errorScreen = new PopupDialog(error);
            errorScreen.setAlertType(AlertType.WARNING);
            errorOkAction = new HighlightButton("OK", this);
            errorScreen.addItem(errorOkAction);
            errorOkCommand = new Command("OK", Command.EXIT, 100);
            Command[] left = new Command[]{errorOkCommand};
            errorScreen.setLeftCommands(left);
            Vector screenCommands =
                    ((GameCanvasHost) AppController.getMainCanvas()).getCommands(((GameCanvasHost) AppController.getMainCanvas()).getCurrentPanel());
            if (screenCommands != null) {
                Command[] commands = new Command[screenCommands.size()];
                screenCommands.copyInto(commands);
                errorScreen.setRightCommands(commands);
            } else {
                errorScreen.setRightCommands(new Command[]{});
            }
        } else {
            errorScreen.setText(error);
        }
        // The popup sits 25 pixels in from the top-left corner, and its width is the canvas width
        // minus 50. On a 320-pixel-wide canvas that is 270 pixels.
        errorScreen.showPopup(currentForm, currentForm, 25, 25,
                ((Displayable) (AppController.getMainCanvas())).getWidth() - 50, true);
    }

    /**
     * Open selected action.
     */
    public void openSelectedOption() {
        // Each form edits a copy of the configuration, and showForm fills it from the live one.
        // Nothing reaches session.config until a save path calls save. If no label matches,
        // currentForm keeps its old value and is shown again.
        String selected = optionsMenu.getString(optionsMenu.getSelectedIndex());
        if (selected.equalsIgnoreCase("Server configuration")) {
            // The server form is also filled with populateForm, using the live configuration and
            // false, after showForm has run populate.
            currentForm = showForm(new ServerConfigScreen(session.config.copy(), true),
                    new Command[]{saveCommand, cancelCommand},
                    new HighlightButton[]{saveAction, cancelAction});
            ((ServerConfigScreen) currentForm).populateForm(session.config, false);
        } else if (selected.equalsIgnoreCase("Network settings")) {
            currentForm = showForm(new NetworkConfigScreen(false,
                    session.config.copy()),
                    new Command[]{validateCommand, saveCommand, cancelCommand},
                    new HighlightButton[]{validateAction, saveAction,
                        cancelAction});
        } else if (selected.equalsIgnoreCase("Security settings")) {
            currentForm = showForm(new SecuritySettingsScreen(session.config.copy(), false),
                    new Command[]{saveCommand, cancelCommand},
                    new HighlightButton[]{saveAction, cancelAction});
        } else if (selected.equalsIgnoreCase("Sync settings")) {
            // The sync settings form has four slots for commands. Save goes into the reset slot
            // and refresh into the done slot. The ok and cancel slots are cleared with nulls.
            currentForm = showForm(new SyncSettingsForm(session.config.copy()),
                    new Command[]{saveCommand, cancelCommand, refreshCommand},
                    new HighlightButton[]{saveAction, refreshAction, cancelAction});
            ((SyncSettingsForm) currentForm).setResetCommand(saveCommand, saveAction);
            ((SyncSettingsForm) currentForm).setOkCommand(null, null);
            ((SyncSettingsForm) currentForm).setCancelCommand(null, null);
            ((SyncSettingsForm) currentForm).setDoneCommand(refreshCommand, refreshAction);
        } else if (selected.equalsIgnoreCase("Sync schedule")) {
            currentForm = showForm(new SyncScheduleScreen(session.config.copy()),
                    new Command[]{saveCommand, cancelCommand},
                    new HighlightButton[]{saveAction, cancelAction});
        } else if (selected.equalsIgnoreCase("Email settings")) {
            currentForm = showForm(new EmailSettingsScreen(session.config.copy()),
                    new Command[]{saveCommand, cancelCommand},
                    new HighlightButton[]{saveAction, cancelAction});
        } else if (selected.equalsIgnoreCase("Calendar settings")) {
            currentForm = showForm(new CalendarSyncSettings(session.config.copy()),
                    new Command[]{saveCommand, cancelCommand},
                    new HighlightButton[]{saveAction, cancelAction});
        } else if (selected.equalsIgnoreCase("Alert settings")) {
            // When the device idle listener exists and is enabled, alert settings open with Cancel
            // only, so that form cannot be saved from here.
            if ((((DeviceInfo.getIdleListener()) != null) && ((DeviceInfo.getIdleListener().isEnabled())))) {
                currentForm = showForm(new AlertOptionsScreen(session.config.copy()),
                        new Command[]{cancelCommand},
                        new HighlightButton[]{cancelAction});
            } else {
                currentForm = showForm(new AlertOptionsScreen(session.config.copy()),
                        new Command[]{saveCommand, cancelCommand},
                        new HighlightButton[]{saveAction, cancelAction});
            }
        } else if (selected.equalsIgnoreCase("Diagnostics settings")) {
            currentForm = showForm(new DiagnosticsScreen(midlet, session.config.copy()),
                    new Command[]{saveCommand, cancelCommand},
                    new HighlightButton[]{saveAction, cancelAction});
        } else if (selected.equalsIgnoreCase("Performance settings")) {
            currentForm = showForm(new PerformanceSettingsScreen(midlet, session.config.copy()),
                    new Command[]{saveCommand, cancelCommand},
                    new HighlightButton[]{saveAction, cancelAction});
        } else if (selected.equalsIgnoreCase("About")) {
            currentForm = showForm(new AboutForm(midlet, session.config.copy()),
                    new Command[]{closeCommand},
                    new HighlightButton[]{closeAction});
        } else if (selected.equalsIgnoreCase("Register")) {
            currentForm = showForm(new RegistrationScreen(session.config.copy()),
                    new Command[]{registerCommand, cancelCommand},
                    new HighlightButton[]{registerAction, cancelAction});
            ((RegistrationScreen) currentForm).setBackCommand(registerCommand,
                    registerAction);
            ((RegistrationScreen) currentForm).setNextCommand(closeCommand,
                    closeAction);
            ((RegistrationScreen) currentForm).setRetryCommand(cancelCommand,
                    cancelAction);
        } else if (selected.equalsIgnoreCase("Shut Down")) {
			// Shut Down leaves through a state transition and returns at once, so the final
			// setCurrentPanel is skipped.
			AppController.transitionTo(18);
            return;
        }
        ((GameCanvasHost) AppController.getMainCanvas()).setCurrentPanel(currentForm);
    }

    /**
     * Show form and add specified commands; have the form populate itself.
     *
     * @param d Drawable to show
     * @param commands Commands to add
     * @param actions Actions to add
     * @return The drawable being shown
     */
    private BaseScreen showForm(BaseScreen d, Command[] commands,
            HighlightButton[] actions) {
        // Commands are attached in the order of the commands array, but buttons are added in the
        // order of the actions array. For sync settings that means commands Save, Cancel, Refresh
        // and buttons Save, Refresh, Cancel. Every button is placed at position 200.
        for (int j = 0; j < commands.length; j++) {
            ((GameCanvasHost) AppController.getMainCanvas()).addCommand2(d, commands[j]);
        }
        for (int i = 0; i < actions.length; i++) {
            actions[i].setPosition(200);
        }
        for (int i2 = 0; i2 < actions.length; i2++) {
            d.addButton(actions[i2]);
        }
        // The form is filled from the live configuration after its buttons are attached. The copy
        // passed to its constructor is what the user then edits.
        d.populate(session.config);
        return d;
    }

    /**
     * Confirm sync change.
     *
     * @param existingContacts Existing contacts
     * @param existingCalendar Existing Calendar
     */
    private void confirmSyncChange(boolean existingContacts,
            boolean existingCalendar) throws CalendarException {
        // The message is built from parts. existingContacts adds the sentence about duplicated
        // data and the Continue Anyway option. existingCalendar adds the sentence about items
        // being deleted.
        String confirmation;
        StringBuffer buf = new StringBuffer();

        buf.append(
                "You have changed your synchronization settings and have existing items on your device. ");
        if (existingContacts) {
            buf.append(
                    "When selecting a collection to sync, AstraSync will upload the device items to your server account and this may result in data duplication. ");
        }

        if (existingCalendar) {
            buf.append(
                    "When deselecting a collection, AstraSync will delete these items from your device. ");
        }
        // hasManyEvents can throw CalendarException, which passes through to the caller.
        // handleWizardStep shows the message as a form error, and handleSave queues it and leaves
        // the screen.
        if (hasManyEvents()) {
            buf.append("Deleting a large number of calendar events may take hours. ");

        }

        buf.append("Please choose an option.");

        confirmation = buf.toString();
        saveConfirm.setText(confirmation);
        // The popup is refreshed before its buttons are added, and the buttons are added again on
        // every call. Delete and Cancel Save are always offered; Continue Anyway only when
        // existingContacts is true.
        saveConfirm.refresh();
        if (existingContacts) {
            saveConfirm.addItem(forceSaveAction);
        }
        saveConfirm.addItem(deleteItemsAction);
        saveConfirm.addItem(cancelSaveAction);
        Command[] commands = null;
        if (existingContacts) {
            commands = new Command[]{forceSaveCommand, deleteItemsCommand,
                        cancelSaveCommand};
        } else {
            commands = new Command[]{deleteItemsCommand, cancelSaveCommand};
        }
        // The left commands mirror the buttons. Refresh is placed on the right so the folder list
        // can still be reloaded while the popup is open.
        saveConfirm.setLeftCommands(commands);
        saveConfirm.setRightCommands(new Command[]{refreshCommand});
        // The form's own Next/Back, or Save/Cancel outside the wizard, are taken off while the
        // popup is up. The cancelSaveCommand branch of commandAction puts the same pair back.
        if (wizardMode) {
            ((GameCanvasHost) AppController.getMainCanvas()).removeCommand2(currentForm,
                    wizardNextCommand);
            ((GameCanvasHost) AppController.getMainCanvas()).removeCommand2(currentForm,
                    wizardBackCommand);
        } else {
            ((GameCanvasHost) AppController.getMainCanvas()).removeCommand2(currentForm,
                    saveCommand);
            ((GameCanvasHost) AppController.getMainCanvas()).removeCommand2(currentForm,
                    cancelCommand);
        }
        // The popup is placed over the current panel, 20 pixels in, with a width of the canvas
        // width minus 40. The form is then repainted beneath it.
        saveConfirm.showPopup(((GameCanvasHost) AppController.getMainCanvas()).getCurrentPanel(),
                ((GameCanvasHost) AppController.getMainCanvas()).getCurrentPanel(),
                20, 20,
                ((Displayable) (AppController.getMainCanvas())).getWidth() - 40, true);
        currentForm.repaint();
    }

    /**
     * Returns true if user has more than 250 events on calendar.
     *
     * @return boolean indicating many events
     */
    public boolean hasManyEvents() throws CalendarException {
        // Every event is counted by walking the full enumeration, with no early stop at the limit.
        // For example, 251 events give true and exactly 250 give false.
        boolean manyEvents = false;

        int count = 0;

        // If the events list has no existing items, nothing is enumerated and the result is false.
        if ((PimUtil.hasExistingItems(events))) {
            try {
                Enumeration e = ((PIMList) events).items();
                while (e.hasMoreElements()) {
                    // Count every event.
                    e.nextElement();
                    count++;
                }
            } catch (PIMException ex) {
                // A PIMException is only logged. The count reached so far is still compared with
                // the limit, so a list that fails early reports few events.
                AppLog.logErrorWithThrowable(
                        "initConfirmExistingPIMItems on eventList", ex);
            } catch (IllegalArgumentException iae) {
                // An IllegalArgumentException raised while reading events is turned into a
                // CalendarException. confirmSyncChange and its callers then take their error path.
                throw new CalendarException(
                        "Yearly relative recurring event has caused this method to fail.");
            }
            if (count > 250) {
                manyEvents = true;
            }
        }
        return manyEvents;
    }

    /**
     * Handles validation via Wizard.
     *
     * @param c Command
     * @param currentScreen Forms
     */
    private void handleWizardStep(Command c, LayerPanel currentScreen) {
        // The wizard runs license, network, server, then either sync settings directly or
        // credential verification followed by sync settings, and finally a transition out. The
        // diagnostics and security screens also lead into this chain.
        BaseScreen current = (BaseScreen) currentScreen;
        // Ignore the command while the screen is busy.
        if (current.isBusy()) {
            return;
        }
        // From diagnostics, the form is saved into the live configuration and the wizard moves to
        // the server screen with Back and Next.
        if (current instanceof DiagnosticsScreen) {
            current.save(session.config);
            currentForm = showForm(new ServerConfigScreen(session.config.copy(),
                    false), new Command[]{wizardBackCommand, wizardNextCommand},
                    new HighlightButton[]{wizardBackAction, wizardNextAction});
            showScreen(currentForm);
        } else if (current instanceof NetworkConfigScreen) {
            current.save(session.config);
            // After the network form is saved, the connection manager is reconfigured with the new
            // settings so the next screens connect with them.
            ConnectionManager.getInstance().configure(session.config);
            // go next
            currentForm = showForm(new ServerConfigScreen(session.config.copy(),
                    false), new Command[]{wizardBackCommand, wizardNextCommand},
                    new HighlightButton[]{wizardBackAction, wizardNextAction});
            showScreen(currentForm);
        } else if (current instanceof ServerConfigScreen) {
            current.save(session.config);
            // When SSL is in use, the configuration is stored right away and credential
            // verification is skipped. The sync settings form loads its folders from a copy, with
            // both flags true.
            if (((ServerConfigScreen) current).isUseSsl()) {
                session.saveConfig();
                currentForm = showForm(new SyncSettingsForm(session.config.copy()),
                        new Command[]{wizardBackCommand, wizardNextCommand,
                            refreshCommand},
                        new HighlightButton[]{wizardBackAction, refreshAction,
                            wizardNextAction});
                ((SyncSettingsForm) currentForm).setOkCommand(wizardBackCommand,
                        wizardBackAction);
                ((SyncSettingsForm) currentForm).setCancelCommand(wizardNextCommand,
                        wizardNextAction);
                ((SyncSettingsForm) currentForm).setResetCommand(null, null);
                ((SyncSettingsForm) currentForm).setDoneCommand(refreshCommand,
                        refreshAction);

                ((SyncSettingsForm) currentForm).loadFolders(session.config.copy(),
                        true,
                        true);

                showScreen(currentForm);
            } else {
                // go to verify credentials
                currentForm = showForm(new VerifyCredentialsForm(session.config.copy()),
                        new Command[]{wizardBackCommand},
                        new HighlightButton[]{wizardBackAction});
                ((VerifyCredentialsForm) currentForm).setNextCommand(wizardNextCommand,
                        wizardNextAction);
                ((VerifyCredentialsForm) currentForm).setBackCommand(wizardBackCommand,
                        wizardBackAction);
                ((VerifyCredentialsForm) currentForm).setIgnoreCommand(ignoreCommand,
                        ignoreAction);
                showScreen(currentForm);
                ((VerifyCredentialsForm) currentForm).startVerification();

            }
        } else if ((current instanceof VerifyCredentialsForm)
                || (current instanceof SecuritySettingsScreen)) {
            // When the security form needs a reset, the active collections are reset and
            // saveConfig is not called here. Every other case stores the configuration before
            // moving to sync settings.
            current.save(session.config);
            if (((current instanceof SecuritySettingsScreen))
                    && ((((SecuritySettingsScreen) current).isResetRequired()))) {
                ((SecuritySettingsScreen) current).clearResetRequired();
                AppController.resetActiveCollections();
            } else {
                session.saveConfig();
            }
            // go next
            currentForm = showForm(new SyncSettingsForm(session.config.copy()),
                    new Command[]{wizardBackCommand, wizardNextCommand,
                        refreshCommand},
                    new HighlightButton[]{wizardBackAction, refreshAction,
                        wizardNextAction});
            // add or remove commands as needed
            ((SyncSettingsForm) currentForm).setOkCommand(wizardBackCommand,
                    wizardBackAction);
            ((SyncSettingsForm) currentForm).setCancelCommand(wizardNextCommand,
                    wizardNextAction);
            ((SyncSettingsForm) currentForm).setResetCommand(null, null);
            ((SyncSettingsForm) currentForm).setDoneCommand(refreshCommand,
                    refreshAction);

            ((SyncSettingsForm) currentForm).loadFolders(session.config.copy(),
                    true,
                    true);
            showScreen(currentForm);
        } else if (current instanceof SyncSettingsForm) {
            // pendingItems is rebuilt on each call. A list is queued only when the form resets it
            // and the list already holds items: index 1 pairs with the contacts list and index 2
            // with the events list.
            pendingItems.removeAllElements();
            boolean existingItems = false;
            SyncSettingsForm f = ((SyncSettingsForm) current);
            if (f.isResetting(1)) {
                if (PimUtil.hasExistingItems(contacts)) {
                    // contacts has existing items
                    pendingItems.addElement(contacts);
                    existingItems = true;
                }
            }
            if (f.isResetting(2)) {
                if (PimUtil.hasExistingItems(events)) {
                    // events have existing items
                    pendingItems.addElement(events);
                    existingItems = true;
                }
            }
            // Only Next can raise the confirmation. Ignore, and Continue Anyway in the wizard,
            // skip it and save directly even when items were queued.
            if (c == wizardNextCommand) {
                //check for existing items
                if (pendingItems.size() > 0) {
                    currentForm = current;
                    try {
                        confirmSyncChange(existingItems, false);
                    } catch (CalendarException e) {
                        f.setErrors(new String[]{e.getMessage()});
                        showErrors(current);
                    }
                    return;

                }
            }
            // Finishing the wizard clears both screen references, so a later show(display, true)
            // starts again from the license screen.
            current.save(session.config);
            session.saveConfig();
            currentForm = null;
            pendingScreen = null;
            AppController.transitionTo(10);
        }
    }

    /**
     * Handles save.
     *
     * @param c Command
     * @param currentScreen Screen
     */
    private void handleSave(Command c, LayerPanel currentScreen) {
        // Save can arrive with a panel that is not a form; the last form shown is used instead. If
        // that is also null, the busy check fails with a NullPointerException.
        BaseScreen current;

        if (currentScreen instanceof BaseScreen) {
            current = (BaseScreen) currentScreen;
        } else {
            current = currentForm;
        }

        // Ignore the command while the screen is busy.
        if (current.isBusy()) {
            return;
        }
        // Check to see if user has chosen to discard existing items when
        // selecting collections.
        if ((c == saveCommand) || (c == saveChangesCommand)) {
            if (current instanceof SyncSettingsForm) {
                pendingItems.removeAllElements();
                boolean existingContacts = false;
                boolean existingCalendar = false;
                SyncSettingsForm f = ((SyncSettingsForm) current);

                if (PimUtil.hasExistingItems(contacts)) {
                    // if contacts has existing items
                    if (f.isEnabling(1)) {
                        existingContacts = true;
                        pendingItems.addElement(contacts);
                    }
                    if (f.isResetting(1)) {
                        existingCalendar = true;
                        pendingItems.addElement(contacts);
                    }
                }

                if (PimUtil.hasExistingItems(events)) {
                    if (f.isEnabling(2)) {
                        existingContacts = true;
                        pendingItems.addElement(events);
                    }
                    if (f.isResetting(2)) {
                        existingCalendar = true;
                        pendingItems.addElement(events);
                    }
                }

                if (pendingItems.size() > 0) {
                    currentForm = current;

                    try {
                        confirmSyncChange(existingContacts, existingCalendar);

                    } catch (CalendarException e) {
                        // If counting events fails, the save is abandoned. The message is queued
                        // and the app moves to state 7, the same state goBack uses.
                        AppController.queueMessage(e.getMessage());
                        AppController.transitionTo(7);
                    }
                    return;
                }
            }
        }

        // Warnings only interrupt dirty forms. Saving then waits for YES_COMMAND, which
        // commandAction handles by saving the form and going back.
        String[] warnings = current.getWarnings();
        if ((current.isDirty()) && (warnings.length > 0)) {
            // Warnings {"A","B"} give "A\r\nB\r\n\r\nAre you sure?".
            String confirmation = new String("");
            for (int i = 0; i < warnings.length; i++) {
                confirmation = confirmation + warnings[i];
                confirmation = confirmation + "\r\n";
            }
            confirmation = confirmation + "\r\nAre you sure?";
            saveConfirm.setText(confirmation);
            currentForm = current;
            if (wizardMode) {
                saveConfirm.setRightCommands(new Command[]{wizardNextCommand,
                            wizardBackCommand});
            } else {
                saveConfirm.setRightCommands(new Command[]{saveCommand,
                            cancelCommand});
            }
            saveConfirm.setLeftCommands(new Command[]{MessageDialog.YES_COMMAND,
                        MessageDialog.NO_COMMAND});
            saveConfirm.refresh();
            saveConfirm.addItem(yesAction);
            saveConfirm.addItem(noAction);
            saveConfirm.showPopup(((GameCanvasHost) AppController.getMainCanvas()).getCurrentPanel(),
                    ((GameCanvasHost) AppController.getMainCanvas()).getCurrentPanel(),
                    20, 20,
                    ((Displayable) (AppController.getMainCanvas())).getWidth() - 40, true);
            currentForm.repaint();
            return;
        }

        // save the values if the form changed
        if (current.isDirty()) {
            current.save(session.config);
            if (current instanceof ServerConfigScreen) {
                ((AirSyncService) AppController.getSyncService()).getSettings().getStore().wipe();
            }
            if ((current instanceof SecuritySettingsScreen)
                    && (((SecuritySettingsScreen) current).isResetRequired())) {
                ((SecuritySettingsScreen) current).clearResetRequired();
                AppController.resetActiveCollections();
            } else {
                session.saveConfig();
                syncController.setIdleRequired(true);
            }
        }
        // A security form in wizard mode continues the wizard; every other save returns to the
        // menu.
        if ((current instanceof SecuritySettingsScreen) && (wizardMode)) {
            handleWizardStep(c, current);
        } else {
            goBack();
        }

        // When logging is enabled, a further transition to state 18 follows the one goBack made.
        // Shut Down uses the same state.
        if (AccountSettings.logEnabled) {
			AppController.transitionTo(18);
        }
    }

    /**
     * Handles cancel.
     *
     * @param currentScreen Screen
     */
    private void handleCancelConfirm(LayerPanel currentScreen) {
        // Busy forms ignore cancel. An open save popup is hidden. The form then returns to the
        // menu unless the changes popup was the one open, in which case only that popup closes.
        if ((currentScreen instanceof BaseScreen)
                && ((BaseScreen) currentScreen).isBusy()) {
            return;
        }

        if (saveConfirm.isShown()) {
            saveConfirm.hide();
            currentForm.repaint();
        }
        if (changesConfirm.isShown()) {
            changesConfirm.hide();
            currentForm.repaint();
        } else {
            goBack();
        }
    }

    /**
     * About and Registration return to the menu. Any other panel, including the menu itself, moves
     * to state 6 and forgets the current form.
     */
    private void handleClose(LayerPanel currentScreen) {
        if (currentScreen instanceof AboutForm) {
            goBack();
        } else if (currentScreen instanceof RegistrationScreen) {
            goBack();
        } else {
            AppController.transitionTo(6);
            currentForm = null;
        }
    }

    /**
     * Show security settings.
     *
     * @param reset Reset yes/no
     */
    public void showSecuritySettings(boolean reset) {
        // The reset flag is passed to the screen. handleSave and handleWizardStep later read it
        // back through isResetRequired to choose between resetting collections and a plain store.
        if (wizardMode) {
            currentForm = showForm(new SecuritySettingsScreen(session.config.copy(), reset),
                    new Command[]{wizardBackCommand, wizardNextCommand},
                    new HighlightButton[]{wizardBackAction, wizardNextAction});
        } else {
            currentForm = showForm(new SecuritySettingsScreen(session.config.copy(),
                    reset),
                    new Command[]{saveCommand, cancelCommand},
                    new HighlightButton[]{saveAction, cancelAction});
        }
        ((GameCanvasHost) AppController.getMainCanvas()).setCurrentPanel(currentForm);
    }

    /**
     * Show register form.
     */
    public void showRegister() {
        // This builds the same form as the menu's Register entry. The back slot is given Register,
        // the next slot Close, and the retry slot Cancel.
        currentForm = showForm(new RegistrationScreen(session.config.copy()),
                new Command[]{registerCommand, cancelCommand},
                new HighlightButton[]{registerAction, cancelAction});
        ((RegistrationScreen) currentForm).setBackCommand(registerCommand,
                registerAction);
        ((RegistrationScreen) currentForm).setNextCommand(closeCommand, closeAction);
        ((RegistrationScreen) currentForm).setRetryCommand(cancelCommand,
                cancelAction);
        ((GameCanvasHost) AppController.getMainCanvas()).setCurrentPanel(currentForm);
    }

    /**
     * Handle command.
     *
     * @param c Command
     * @param dp Displayable
     */
    public void commandAction(Command c, Displayable dp) {
        // Button presses arrive here with a null displayable, so they skip this log line. Later
        // log lines call c.getLabel() without a null check.
        if ((dp != null) && (c != null)) {
            AppLog.sendRemoteSystemMessage(
                    "Options commandAction " + dp.getTitle() + ":" + c.getLabel());
        }
        // There are a variety of screens which could be the active screen,
        // so depending on the screen we do something different.
        if (((GameCanvasHost) AppController.getMainCanvas()).getCurrentPanel() instanceof LicenseScreen) {
            AppLog.sendRemoteSystemMessage(
                    "Options commandAction LicenseAgreementScreen:" + c.getLabel());
            if (c == licenseAcceptCommand) {
                // Accepting the license starts the wizard on a network screen. Full detection
                // setup runs only on the first accept in this controller's lifetime; later accepts
                // just add the Detect button back.
                currentForm = showForm(new NetworkConfigScreen(firstRun,
                        session.config.copy()),
                        new Command[]{wizardNextCommand, cancelValidateCommand},
                        new HighlightButton[]{wizardNextAction});
                if (firstRun) {
                    ((NetworkConfigScreen) currentForm).setup(validateCommand,
                            cancelValidateCommand, wizardNextCommand,
                            validateAction, cancelValidateAction,
                            wizardNextAction, pendingScreen != null);
                    firstRun = false;
                } else {
                    validateAction.setPosition(200);
                    ((BaseScreen) currentForm).addButton(validateAction);
                }
                showScreen(currentForm);
                // The license screen reference is dropped after acceptance. Decline exits the
                // application.
                licenseScreen = null;
            } else if (c == licenseDeclineCommand) {
                AppController.exit();
            }
        } else if (((GameCanvasHost) AppController.getMainCanvas()).getCurrentPanel() instanceof ServerConfigScreen
                && (c == wizardNextCommand)
                && (((ServerConfigScreen) currentForm).isEditMode() == false)) {
            AppLog.sendRemoteSystemMessage(
                    "Options commandAction ServerOptionsConfigScreen:" + c.getLabel());
            // Next on a server screen that is not in edit mode starts server validation and
            // autodiscovery instead of a wizard step.
            showServerScreen((ServerConfigScreen) currentForm);
        } else if (((GameCanvasHost) AppController.getMainCanvas()).getCurrentPanel() instanceof OptionsScreen) {
            AppLog.sendRemoteSystemMessage(
                    "Options commandAction OptionsScreen:" + c.getLabel());
            if (c == selectCommand) {
                openSelectedOption();
            } else if (c == statusCommand) {
                currentForm = null;
				AppController.transitionTo(11);
            } else if (c == closeCommand) {
                handleClose(((GameCanvasHost) AppController.getMainCanvas()).getCurrentPanel());
            }
        } else if (((GameCanvasHost) AppController.getMainCanvas()).getCurrentPanel() instanceof BaseScreen) {
            // Let the screen handle its own commands first.
            if (((BaseScreen) ((GameCanvasHost) AppController.getMainCanvas()).getCurrentPanel()).handleCommand(c)) {
                return;
            }
            BaseScreen current = (BaseScreen) ((GameCanvasHost) AppController.getMainCanvas()).getCurrentPanel();
            AppLog.sendRemoteSystemMessage("Options commandAction "
                    + current.getClass().getName() + ":" + c.getLabel());
            // Try to validate the screen if it is from a save, next or register.
            if ((c == saveCommand) || (c == wizardNextCommand)
                    || (c == registerCommand)) {
                if (!current.isValid()) {
                    saveConfirm.hide();
                    showErrors(current);
                    return;
                }
            }

            // Back rebuilds the previous wizard screen from a fresh copy of the configuration, so
            // unsaved edits on the current screen are lost. A screen type not listed here is
            // simply shown again.
            if (c == wizardBackCommand) {
                if (current.isBusy()) {
                    return;
                }
                if (current instanceof DiagnosticsScreen) {
                    currentForm = showForm(new NetworkConfigScreen(false,
                            session.config.copy()),
                            new Command[]{validateCommand, wizardNextCommand},
                            new HighlightButton[]{validateAction,
                                wizardNextAction});
                } else if (current instanceof ServerConfigScreen) {
                    currentForm = showForm(new NetworkConfigScreen(false,
                            session.config.copy()),
                            new Command[]{validateCommand, wizardNextCommand},
                            new HighlightButton[]{validateAction,
                                wizardNextAction});

                } else if (current instanceof VerifyCredentialsForm) {
                    // show server screen with back button
                    currentForm = showForm(new ServerConfigScreen(session.config.copy(),
                            true),
                            new Command[]{wizardBackCommand, wizardNextCommand},
                            new HighlightButton[]{wizardBackAction,
                                wizardNextAction});


                    ((ServerConfigScreen) currentForm).populateForm(session.config, true);
                } else if (current instanceof SyncSettingsForm) {
                    // go from sync settings back to the server screen
                    currentForm = showForm(new ServerConfigScreen(session.config.copy(),
                            true),
                            new Command[]{wizardBackCommand, wizardNextCommand},
                            new HighlightButton[]{wizardBackAction,
                                wizardNextAction});
                } else if (current instanceof SecuritySettingsScreen) {
                    currentForm = showForm(new SyncSettingsForm(session.config.copy()),
                            new Command[]{wizardBackCommand, wizardNextCommand},
                            new HighlightButton[]{wizardBackAction,
                                wizardNextAction});
                    ((SyncSettingsForm) currentForm).setOkCommand(wizardBackCommand,
                            wizardBackAction);
                    ((SyncSettingsForm) currentForm).setCancelCommand(wizardNextCommand,
                            wizardNextAction);
                    ((SyncSettingsForm) currentForm).setResetCommand(null, null);
                    ((SyncSettingsForm) currentForm).setDoneCommand(refreshCommand,
                            refreshAction);
                    ((SyncSettingsForm) currentForm).loadFolders(session.config.copy(),
                            true,
                            false);
                }
                // showScreen records the rebuilt screen as pending, so leaving and re-entering the
                // wizard returns to it.
                showScreen(currentForm);
            } else if ((c == ignoreCommand) || (c == wizardNextCommand)
                    || (wizardMode && (c == forceSaveCommand))) {
                saveConfirm.hide();
                handleWizardStep(c, current);
            } else if ((c == saveCommand) || (!wizardMode && (c == forceSaveCommand))) {
                saveConfirm.hide();
                handleSave(c, current);
            } else if (c == MessageDialog.YES_COMMAND) {
                if (current instanceof SyncSettingsForm) {
                    if (((SyncSettingsForm) current).isEnabling(0)) {
                        if (DeviceInfo.getIdleListener() != null) {
                            DeviceInfo.getIdleListener().resetIdle();
                        }
                    }
                 }

                // The email collection, type 0, is first disabled, stored and synced. Only then
                // are the new settings saved, after which the collection is enabled, stored and
                // synced again, so the order of these calls matters.
                if ((current instanceof EmailSettingsScreen)
                        && (((EmailSettingsScreen) current).isReloadRequired())) {
                    // Disable the collection, apply the changes, then enable it again.
                    session.config.findCollectionByType(0).setEnabled(false);
                    session.saveConfig();
                    syncController.setIdleRequired(true);
                    AppController.syncAndReset(false, false);
                    current.save(session.config);

                    session.config.findCollectionByType(0).setEnabled(true);
                    session.saveConfig();
                    syncController.setIdleRequired(true);
                    AppController.syncAndReset(false, false);



                } else if ((current instanceof CalendarSyncSettings)
                        && (((CalendarSyncSettings) current).isResyncRequired())) {
                    // Disable the calendar, apply the changes, then enable it again.
                    session.config.findCollectionByType(2).setEnabled(false);
                    session.saveConfig();
                    syncController.setIdleRequired(true);
                    AppController.syncAndReset(false, false);
                    current.save(session.config);

                    session.config.findCollectionByType(2).setEnabled(true);
                    session.saveConfig();
                    syncController.setIdleRequired(true);
                    AppController.syncAndReset(false, false);


                } else if (current instanceof ServerConfigScreen) {
                    saveConfirm.hide();
                    Vector screenCommands =
                            ((GameCanvasHost) AppController.getMainCanvas()).getCommands(((GameCanvasHost) AppController.getMainCanvas()).getCurrentPanel());
                    Command[] warningCommands = new Command[0];
                    if (screenCommands != null) {
                        warningCommands = new Command[screenCommands.size()];
                        screenCommands.copyInto(warningCommands);
                    }
                    warningDialog = new CommandScreen(this, warningCommands,
                            WARNING_TEXT);
                    AppController.getMainCanvas().setPopUpCommandListener((CommandListener) warningDialog);
                    warningDialog.showPopup(current, current, 25, 25,
                            ((Displayable) (AppController.getMainCanvas())).getWidth() - 50,
                            true);
                    AlertType.WARNING.playSound(display);

                } else {
                    current.save(session.config);
                    session.saveConfig();
                    syncController.setIdleRequired(true);
                }
                // Every case except the server form closes the popup, resets the shared scroll and
                // returns to the menu. The server form stays under its warning.
                if (!(current instanceof ServerConfigScreen)) {
                    saveConfirm.hide();
                    PopupDialog.resetScroll();
                    goBack();
                }
            } else if (c == cancelCommand) {
                // Cancel on a dirty form asks whether to save. The right-hand commands copy the
                // screen's extra command for network, email and alert screens, so those stay
                // reachable from the popup.
                if ((((GameCanvasHost) AppController.getMainCanvas()).getCurrentPanel() instanceof BaseScreen)
                        && (((BaseScreen) ((GameCanvasHost) AppController.getMainCanvas()).getCurrentPanel()).isDirty())) {
                    changesConfirm.setText(
                            "Do you wish to save the changes you have made?");
                    changesConfirm.refresh();
                    changesConfirm.addItem(saveChangesAction);
                    changesConfirm.addItem(discardAction);
                    changesConfirm.setLeftCommands(new Command[]{discardCommand,
                                saveChangesCommand});
                    if ((BaseScreen) ((GameCanvasHost) AppController.getMainCanvas()).getCurrentPanel() instanceof NetworkConfigScreen) {
                        changesConfirm.setRightCommands(new Command[]{
                                    saveCommand,
                                    cancelCommand, validateCommand
                                });
                    } else if ((BaseScreen) ((GameCanvasHost) AppController.getMainCanvas()).getCurrentPanel() instanceof EmailSettingsScreen) {
                        changesConfirm.setRightCommands(new Command[]{
                                    saveCommand,
                                    cancelCommand,
                                    ((EmailSettingsScreen) (BaseScreen) ((GameCanvasHost) AppController.getMainCanvas()).getCurrentPanel()).setDownloadPathCommand
                                });
                    } else if ((BaseScreen) ((GameCanvasHost) AppController.getMainCanvas()).getCurrentPanel() instanceof AlertOptionsScreen) {
                        changesConfirm.setRightCommands(new Command[]{
                                    saveCommand,
                                    cancelCommand,
                                    ((AlertOptionsScreen) (BaseScreen) ((GameCanvasHost) AppController.getMainCanvas()).getCurrentPanel()).changeToneCommand
                                });
                    } else {
                        changesConfirm.setRightCommands(new Command[]{
                                    saveCommand,
                                    cancelCommand
                                });
                    }
                    changesConfirm.showPopup(((GameCanvasHost) AppController.getMainCanvas()).getCurrentPanel(),
                            ((GameCanvasHost) AppController.getMainCanvas()).getCurrentPanel(),
                            20, 20,
                            ((Displayable) (AppController.getMainCanvas())).getWidth() - 40,
                            true);
                } else {
                    // A clean form is cancelled directly, without asking.
                    changesConfirm.hide();
                    handleCancelConfirm(current);
                }
            } else if (c == discardCommand) {
                changesConfirm.hide();
                handleCancelConfirm(current);
            } else if (c == saveChangesCommand) {
                // Yes in the changes popup runs the same handleSave path as Save, including the
                // sync settings item check and the warnings popup.
                changesConfirm.hide();
                handleSave(c, current);
            } else if (c == MessageDialog.NO_COMMAND) {
                saveConfirm.hide();
                handleCancelConfirm(current);
            } else if (c == cancelSaveCommand) {
                if (wizardMode) {
                    ((GameCanvasHost) AppController.getMainCanvas()).addCommand2(current,
                            wizardNextCommand);
                    ((GameCanvasHost) AppController.getMainCanvas()).addCommand2(current,
                            wizardBackCommand);
                } else {
                    ((GameCanvasHost) AppController.getMainCanvas()).addCommand2(current,
                            saveCommand);
                    ((GameCanvasHost) AppController.getMainCanvas()).addCommand2(current,
                            cancelCommand);
                }
                handleCancelConfirm(current);
            } else if (c == closeCommand) {
                handleClose(current);
            } else if (c == deleteItemsCommand) {
                // Delete Device Items replaces the save popup with the disconnect warning. The
                // warning carries the form's usual commands plus Refresh.
                saveConfirm.hide();
                Command[] warningCommands =
                        new Command[]{wizardNextCommand, wizardBackCommand,
                            refreshCommand};
                if (!wizardMode) {
                    warningCommands =
                            new Command[]{saveCommand, cancelCommand, refreshCommand};
                }
                warningDialog = new CommandScreen(this, warningCommands, WARNING_TEXT);
                // The dialog's listener is installed here; the dialog removes it again before it
                // calls onWarningNo or onWarningYes, which then pop the screen.
                AppController.getMainCanvas().setPopUpCommandListener((CommandListener) warningDialog);
                warningDialog.showPopup((BaseScreen) currentForm,
                        (BaseScreen) currentForm, 25, 25,
                        ((Displayable) (AppController.getMainCanvas())).getWidth() - 50,
                        true);
                AlertType.WARNING.playSound(display);
            } else if (c == validateCommand) {
                ((NetworkConfigScreen) current).markConfigured();
                ((NetworkConfigScreen) current).setup(validateCommand,
                        cancelValidateCommand, wizardNextCommand, validateAction,
                        cancelValidateAction, wizardNextAction, pendingScreen != null);
                ((GameCanvasHost) AppController.getMainCanvas()).setCurrentPanel(current);
            } else if (c == cancelValidateCommand) {
                ((NetworkConfigScreen) current).onPause();
                ((GameCanvasHost) AppController.getMainCanvas()).setCurrentPanel(current);
            } else if (c == registerCommand) {
                // A registration already in progress ignores further presses. After submitting,
                // the form is recorded as pending through showScreen.
                if (((RegistrationScreen) current).isBusy()) {
                    return;
                }
                ((RegistrationScreen) current).submitRegistration();
                showScreen(current);
            } else if (c == errorOkCommand) {
                // The error popup is only hidden, not rebuilt; showErrors reuses it with new text
                // next time.
                errorScreen.hide();
                PopupDialog.resetScroll();
            } else if (c == retryValidateCommand) {
                // Retry runs the whole showServerScreen sequence again: save, conditional store,
                // validation, autodiscovery.
                ServerConfigScreen f = ((ServerConfigScreen) current);
                showServerScreen(f);
                ((GameCanvasHost) AppController.getMainCanvas()).setCurrentPanel(f);
            } else if (c == cancelValidateFailureCommand) {
                ServerConfigScreen f = ((ServerConfigScreen) current);
                ((ServerConfigScreen) current).onCancel();
                ((GameCanvasHost) AppController.getMainCanvas()).setCurrentPanel(f);
            } else if (c == refreshCommand) {
                ((SyncSettingsForm) current).loadFolders(session.config,
                        true, false);
                        showScreen(current);
            }
        } else {
            // Reached when the current panel is none of the known kinds; the command is only
            // logged.
            AppLog.logWarn("Couldn't handle the command: " + c.getLabel() + ", in Options.");
        }
    }

    /**
     * The form is always saved into the live configuration, but stored only when both the form and
     * the session report valid. When validate returns true, the errors are shown and autodiscovery
     * does not start.
     */
    private void showServerScreen(ServerConfigScreen f) {
        f.save(session.config);
        if (f.isValid() && session.isValid()) {
            session.saveConfig();
        }
        if (f.validate()) {
            showErrors(f);
            return;
        }
        // now, attempt to validate
        f.startAutodiscovery(session.config.copy(),
                cancelValidateFailureCommand, cancelValidateFailureAction,
                retryValidateCommand, retryValidateAction,
                wizardBackCommand, wizardBackAction,
                wizardNextCommand, wizardNextAction);
    }

    /**
     * Helper that goes back to the options menu.
     */
    public void goBack() {
        // Clearing currentForm here is what stops onConnecting, onError and onMessage2 from
        // updating a form that is no longer shown.
        currentForm = null;
        AppController.transitionTo(7);
    }

    /**
     * Each button is mapped to its command and dispatched with a null displayable, so the current
     * panel alone decides what happens. For example, cancelAction always acts as cancelCommand.
     */
    public void actionPerformed(HighlightButton b) {
        if (b == discardAction) {
            commandAction(discardCommand, null);
        } else if (b == saveChangesAction) {
            commandAction(saveChangesCommand, null);
        } else if (b == yesAction) {
            commandAction(MessageDialog.YES_COMMAND, null);
        } else if (b == noAction) {
            commandAction(MessageDialog.NO_COMMAND, null);
        } else if (b == forceSaveAction) {
            commandAction(forceSaveCommand, null);
        } else if (b == deleteItemsAction) {
            commandAction(deleteItemsCommand, null);
        } else if (b == cancelSaveAction) {
            commandAction(cancelSaveCommand, null);
        } else if (b == okAction) {
            alertDialog.hide();
            alertDialog = null;
            goBack();
        } else if (b == errorOkAction) {
            commandAction(errorOkCommand, null);
        } else if (b == saveAction) {
            commandAction(saveCommand, null);
        } else if (b == cancelAction) {
            commandAction(cancelCommand, null);
        } else if (b == wizardNextAction) {
            commandAction(wizardNextCommand, null);
        } else if (b == wizardBackAction) {
            commandAction(wizardBackCommand, null);
        } else if (b == ignoreAction) {
            commandAction(ignoreCommand, null);
        } else if (b == registerAction) {
            commandAction(registerCommand, null);
        } else if (b == validateAction) {
            commandAction(validateCommand, null);
        } else if (b == cancelValidateAction) {
            commandAction(cancelValidateCommand, null);
        } else if (b == closeAction) {
            commandAction(closeCommand, null);
        } else if (b == licenseAcceptAction) {
            commandAction(licenseAcceptCommand, null);
        } else if (b == licenseDeclineAction) {
            commandAction(licenseDeclineCommand, null);
        } else if (b == retryValidateAction) {
            commandAction(retryValidateCommand, null);
        } else if (b == cancelValidateFailureAction) {
            commandAction(cancelValidateFailureCommand, null);
        } else if (b == refreshAction) {
            commandAction(refreshCommand, null);
        }
    }

    /**
     * Recreates the buttons after the font changed.
     *
     * @param oldFont previous font
     */
    public void onResult(AbstractFont oldFont) {
        // Only the button fields are rebuilt. Forms built later get the new buttons through
        // showForm, while forms already on screen keep the ones added to them.
        createButtons();
    }

    private void createButtons() {
        closeAction = new HighlightButton("Close", this);
        registerAction = new HighlightButton("Register", this);
        saveAction = new HighlightButton("Save", this);
        cancelAction = new HighlightButton("Cancel", this);
        wizardBackAction = new HighlightButton("< Back", this);
        wizardNextAction = new HighlightButton("Next >", this);
        ignoreAction = new HighlightButton("Ignore", this);
        yesAction = new HighlightButton("Yes", this);
        noAction = new HighlightButton("No", this);
        discardAction = new HighlightButton("No", this);
        saveChangesAction = new HighlightButton("Yes", this);
        forceSaveAction = new HighlightButton("Continue Anyway", this);
        deleteItemsAction = new HighlightButton("Delete Device Items", this);
        cancelSaveAction = new HighlightButton("Cancel Save", this);
        validateAction = new HighlightButton("Detect Network", this);
        cancelValidateAction = new HighlightButton("Cancel Network Test", this);
        licenseAcceptAction = new HighlightButton("Accept", this);
        licenseDeclineAction = new HighlightButton("Decline", this);
        cancelValidateFailureAction = new HighlightButton("Cancel", this);
        retryValidateAction = new HighlightButton("Retry", this);
        // okAction is replaced only when it has already been set through setDismissAction;
        // otherwise it stays null.
        if (okAction != null) {
            okAction = new HighlightButton("OK", this);
        }
        refreshAction = new HighlightButton("Refresh", this);

    }

    /**
     * Not used.
     *
     * @param str message
     */
    public void onMessage(String str) {
    }

    /**
     * Lets the sync settings form check again.
     */
    public void onConnecting() {
        // Connection attempts only matter to a sync settings form, which is asked to check again;
        // other forms ignore them.
        if (currentForm instanceof SyncSettingsForm) {
            ((SyncSettingsForm) currentForm).retryCheck();
        }
    }

    /**
     * Not used.
     *
     * @param k key
     * @param tot total
     * @param status status
     */
    public void onProgress(String k, int tot, int status) {
    }

    /**
     * Not used.
     */
    public void onIdle() {
    }

    /**
     * Not used.
     */
    public void onDone() {
    }

    /**
     * Not used.
     *
     * @param status status
     */
    public void onStatus(int status) {
    }

    /**
     * Handle an exception.
     *
     * @param e Exception to handle
     */
    public void onError(Exception e) {
        // Sync errors are shown as a failure message on a sync settings form; with any other form
        // the exception is dropped.
        if (currentForm instanceof SyncSettingsForm) {
            String newText = e.getMessage();
            ((SyncSettingsForm) currentForm).showFailure(newText);
        }
    }

    /**
     * Loading server config forms.
     *
     * @param msg String message
     */
    public void onMessage2(String msg) {
        // Show errors and autodiscovery messages on the sync settings form.
        if ((msg.indexOf("Error: ") >= 0)
                || (msg.indexOf("Attempting autodiscovery") >= 0)) {
            // Only messages containing "Error: " or "Attempting autodiscovery" reach the sync
            // settings form; others are ignored.
            if (currentForm instanceof SyncSettingsForm) {
                ((SyncSettingsForm) currentForm).showFailure(msg);
            }
        }
    }

    /**
     * UpdateObserver Question interface. no
     */
    public void onWarningNo() {
        // The warning is closed and the screen it pushed is popped. The rest then runs as if No
        // had been chosen in the changes popup, which cancels through handleCancelConfirm.
        warningDialog.hide();
        AppController.getMainCanvas().popScreen();
        warningDialog = null;
        commandAction(discardCommand, null);
    }

    /**
     * UpdateObserver Question interface. yes
     */
    public void onWarningYes() {
        // The popup is closed and its screen popped before currentForm is examined, because later
        // steps draw over that form.
        warningDialog.hide();
        AppController.getMainCanvas().popScreen();
        warningDialog = null;
        // Disconnected so we can delete PIM items now.
        if (currentForm instanceof SyncSettingsForm) {
            // Setting deleting makes show() only restore this form until resetDeleting clears the
            // flag.
            deleting = true;
            PopupDialog deletingScreen =
                    new PopupDialog(
                    "Deleting items.\nPlease do not close the application.");
            deletingScreen.setAlertType(AlertType.INFO);
            ProgressBar progress =
                    new ProgressBar(
                    ((Displayable) (AppController.getMainCanvas())).getWidth(),
                    ProgressBar.STYLE_ANIMATED);
            progress.setFocusable(false);
            progress.setColors(11656703, 0);
            deletingScreen.setCustomContent(progress);

            deletingScreen.showPopup(currentForm, currentForm, 25, 25,
                    ((Displayable) (AppController.getMainCanvas())).getWidth() - 50, true);
            // The delete thread gets the controller twice and the progress popup. It is created
            // before the commands are swapped but started only after the UI and listener are in
            // place.
            Thread t = new PimDeleteThread(this,
                    deletingScreen,
                    this);
            // remove commands and add close/cancel
            currentForm.getCanvas().removeCommand2(
                    currentForm.getManager(),
                    saveCommand);
            currentForm.getCanvas().removeCommand2(
                    currentForm.getManager(),
                    wizardNextCommand);
            currentForm.getCanvas().removeCommand2(
                    currentForm.getManager(),
                    wizardBackCommand);
            currentForm.getCanvas().addCommand2(
                    currentForm.getManager(),
                    cancelCommand);
            currentForm.getCanvas().addCommand2(
                    currentForm.getManager(),
                    closeCommand);
            // Commands on the form now go to the delete handler instead of this controller. Save,
            // Next and Back are removed; Cancel and Close are added.
            currentForm.getCanvas().setCommandListener(new PimDeleteCommandHandler(this));

            t.start();
        }

        // For a server form, confirming the warning starts a wipe with null and true.
        if (currentForm instanceof ServerConfigScreen) {
            AppController.startWipe((Object[]) null, true);
        }

    }

    // Static access for PimDeleteThread and the other helper classes of this controller.

    static BaseScreen getCurrentForm(OptionsController controller) {
        // Returns the live field, not a copy, so helpers see every change commandAction makes.
        return controller.currentForm;
    }

    static void clearCurrentForm(OptionsController controller) {
        controller.currentForm = null;
    }

    static void clearPendingScreen(OptionsController controller) {
        controller.pendingScreen = null;
    }

    /**
     * Returns the shared vector itself, filled by handleSave or handleWizardStep. The delete
     * thread therefore works on exactly the lists queued there, duplicates included.
     */
    static Vector getPendingItems(OptionsController controller) {
        return controller.pendingItems;
    }

    static ConfigStore getSession(OptionsController controller) {
        return controller.session;
    }

    static SyncController getSyncController(OptionsController controller) {
        return controller.syncController;
    }

    static boolean isWizardMode(OptionsController controller) {
        return controller.wizardMode;
    }

    /**
     * In this class confirmed is never read or changed except through these two accessors.
     */
    static boolean isConfirmed(OptionsController controller) {
        return controller.confirmed;
    }

    static void setConfirmed(OptionsController controller, boolean confirmed) {
        controller.confirmed = confirmed;
    }

    /**
     * This is the only place the deleting flag is cleared; until it is, show() keeps restoring the
     * delete form.
     */
    static void resetDeleting(OptionsController controller) {
        controller.deleting = false;
    }

    static PopupDialog getAlertDialog(OptionsController controller) {
        return controller.alertDialog;
    }

    /**
     * Whatever dialog is stored here is the one the OK button hides and clears in actionPerformed.
     */
    static void setAlertDialog(OptionsController controller, PopupDialog dialog) {
        controller.alertDialog = dialog;
    }

    /**
     * The alert dialog's OK button; actionPerformed closes the dialog and goes back with it.
     */
    static HighlightButton getDismissAction(OptionsController controller) {
        return controller.okAction;
    }

    static void setDismissAction(OptionsController controller, HighlightButton action) {
        controller.okAction = action;
    }

    /**
     * Helpers receive the same Command instances that are attached to the forms, so identity
     * checks against them still match.
     */
    static Command getCloseCommand(OptionsController controller) {
        return controller.closeCommand;
    }

    static Command getCancelCommand(OptionsController controller) {
        return controller.cancelCommand;
    }

    static Command getSaveCommand(OptionsController controller) {
        return controller.saveCommand;
    }
}
