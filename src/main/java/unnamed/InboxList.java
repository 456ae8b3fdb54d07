/*
 * Shows the messages of one mail folder as a list on a canvas screen. It turns menu commands,
 * toolbar taps, mapped keys and popup buttons into actions on the focused message or on a
 * multi-selected set. Most paths go through commandAction into performAction, which either acts at
 * once or asks the message store for full content; that content or a failure comes back through
 * onValueChanged or onTextChanged and ends in performMessageAction or an error popup. Store events
 * rebuild or refresh the list only for the displayed folder, and refreshCounts then pushes the
 * unread count to the title, to every registered FolderListScreen and to an active idle listener.
 * The selectionMode field decides whether actions target one message or all checked items, and
 * which commands updateCommandStates offers.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
  * the InboxList is used to list messages for an inbox folder, from which the user
  * can select a message and open it, delete it, or reply to it.
  */
public final class InboxList extends TitledFormScreen implements CommandListener,
        MembershipListener, ValueListener, MessageListener, ComponentListener, ActionListener, ItemActionListener
{

    /* icons */
    public static final Integer ICON_FOLDER_TOUCH = new Integer(900);
    /**
     * Integer keys under which loadIcons registers PNG resources in ImageCache; the constructor
     * fetches the same keys when it builds the toolbar buttons on old device models.
     */
    public static final Integer ICON_ARROW_UP = new Integer(901);
    public static final Integer ICON_ARROW_DOWN = new Integer(902);
    public static final Integer ICON_DELETE = new Integer(903);
    private static Integer ICON_EMAIL_COMPOSE = new Integer(904);
    public static final Integer ICON_EMAIL_GO = new Integer(905);
    private static Integer ICON_SYNC = new Integer(906);
    public static final Integer ICON_MOVE_TO_FOLDER = new Integer(907);
    public static final Integer ICON_TOOLBAR_BACKGROUND = new Integer(908);
    public static final Integer ICON_EMAIL_GO_DISABLED = new Integer(909);
    private static Integer ICON_MOVE_TO_FOLDER_DISABLED = new Integer(910);
    public static final Integer ICON_DELETE_DISABLED = new Integer(911);
    
    /* The underlying message store */
    private EmailSyncCollection messageStore;

    /* The folder being displayed. */
    private IdentifiedRecord folder;
    
    /* Downloads the user cancelled; their results are ignored when they arrive */
    private Vector pendingActions = new Vector();
    
    /* List of other components which need to track this one for updates */
    private Vector listeners2 = new Vector();
    
    /**
      * The folder the last messages were moved to
      */
    public IdentifiedRecord pendingFolder;

    
    /* Commands */
    private Command composeCommand = new Command("Compose Email", Command.SCREEN, 205);
    /**
     * Each menu command is matched by object identity in commandAction. The third argument is the
     * MIDP priority that orders the menu, so commands sharing a value, such as Mark Read and Mark
     * Unread, rank alike.
     */
    private Command replyCommand = new Command("Reply", Command.SCREEN, 201);
    private Command replyAllCommand = new Command("Reply All", Command.SCREEN, 202);
    private Command forwardCommand = new Command("Forward", Command.SCREEN, 203);
    private Command markReadCommand = new Command("Mark Read", Command.SCREEN, 200);
    private Command markUnreadCommand = new Command("Mark Unread", Command.SCREEN, 200);
    private Command deleteCommand = new Command("Delete", Command.ITEM, 204);
    private Command moveCommand = new Command("Move", Command.ITEM, 205);
    private Command closeCommand = new Command("Close", Command.EXIT, 500);
    private Command optionsCommand = new Command("Options", Command.SCREEN, 255);
    private Command openCommand = new Command("Open", Command.OK, 100);
    private Command debugLogCommand = new Command("Debug Log", Command.SCREEN, 470);
    private Command syncStatusCommand = new Command("Sync Status", Command.SCREEN, 301);
    private Command syncNowCommand = new Command("Sync Now", Command.SCREEN, 300);
    private Command checkUpdateCommand = new Command("Check for Update", Command.SCREEN, 450);
    private Command referFriendCommand = new Command("Refer a Friend", Command.SCREEN, 460);
    private Command wipeDeviceCommand = new Command("Wipe Device", Command.SCREEN, 560);
    private Command searchCommand = new Command("Search",Command.SCREEN,240);
    private Command hideSearchCommand = new Command("Hide Search",Command.SCREEN,240);
    private Command foldersCommand = new Command("Folders",Command.SCREEN,225);
    private Command companyDirectoryCommand = new Command("Company Directory",Command.SCREEN,250);
    /**
     * updateCommandStates swaps these two so that only the one matching the current selectionMode
     * is on the menu.
     */
    private Command multiSelectOnCommand = new Command("Multi-Select On",Command.SCREEN,260);
    private Command multiSelectOffCommand = new Command("Multi-Select Off",Command.SCREEN,260);    
    /* 0 = off, 2 = read/unread selection, 3 = follow-up flag selection */
    private int selectionMode = 0;
    /**
     * The bulk commands are added only while a multi-select mode is active. Mark All Read and Mark
     * All Unread use the same action codes 5 and 6 as the single forms, and performAction picks
     * one or many messages from selectionMode.
     */
    private Command markAllReadCommand = new Command("Mark All Read",Command.SCREEN,200);
    private Command markAllUnreadCommand = new Command("Mark All Unread",Command.SCREEN,201);
    private Command deleteAllCommand = new Command("Delete All",Command.SCREEN,202);
    private Command moveAllCommand = new Command("Move All",Command.SCREEN,203);
    /**
     * These are public and are added or removed for the focused message by
     * MessageViewer.updateFlagCommands. In commandAction all three run action 7, which cycles the
     * follow-up flag rather than setting a fixed value.
     */
    public Command setFlagCommand = new Command("Set Flag",Command.SCREEN,210);
    public Command completeFlagCommand = new Command("Complete Flag",Command.SCREEN,210);
    public Command clearFlagCommand = new Command("Clear Flag",Command.SCREEN,210);
    private Command helpCommand = new Command("Help", Command.HELP, 600);
    private Command meetingRequestCommand = new Command("Meeting Request",Command.SCREEN,245);

    /**
     * Chooser shown above the list only in multi-select modes. setSelectionMode puts it at index 0
     * for mode 2 and index 1 for mode 3, and hides it again when selection is turned off.
     */
    private SelectModeItem flagChoiceList;

    /**
     * Created in the constructor and registered with AppController; every later method relies on
     * it being non-null.
     */
    private MessageListView messageList = null;
    /**
     * Read once when the object is created. Its protocolVersion, together with the calendar
     * collection, decides whether Meeting Request is offered, both in the constructor and in
     * applySettings.
     */
    private ProtocolInfo mailSettings = ((AirSyncService) AppController.getService()).getSettings().getProtocolInfo();

    /**
     * Toolbar buttons are created only when DeviceInfo.isOldModel() is true and stay null
     * otherwise, which is why every use checks for null first.
     */
    private ImageBarItem syncButton = null;
    private ImageBarItem composeButton = null;
    private ImageBarItem actionButton = null;
    private ImageBarItem deleteButton = null;
    private ImageBarItem moveButton = null;
    private ImageBarItem foldersButton = null;
    
    /**
     * Delete confirmation popup with its commands and buttons; the first confirmDelete call builds
     * them all, and later calls reuse them with new text.
     */
    private MessageDialog confirmPrompt = null;
    private Command yesCommand = null;
    private Command noCommand = null;
    private HighlightButton yesItem = null;
    private HighlightButton noItem = null;
    
    /**
     * Wait popup built by the first performAction that has to queue a download. Both its Cancel
     * button and its command end in commandAction, which records pendingParams in pendingActions.
     */
    private PopupDialog downloadDialog = null;
    private Command cancelDownloadCommand = null;
    private HighlightButton cancelDownloadItem = null;

    /**
     * Reply/forward chooser opened by the action toolbar button. handleButtonPress builds it
     * lazily and refills its items on every use, because Reply All is offered only for some
     * messages.
     */
    private PopupDialog actionDialog = null;
    private Command cancelActionCommand = null;
    private HighlightButton replyItem = null;
    private HighlightButton replyAllItem = null;
    private HighlightButton forwardItem = null;
    private HighlightButton cancelItem = null;
    /**
     * Holds the action code and a title for the latest content request. It is passed to
     * getOrQueueMessage and comes back as the params of onValueChanged or onTextChanged; the
     * cancel path records this object so that the matching result is skipped.
     */
    private SettingsStore pendingParams = null;

    /**
     * Error popup built by the first failure in onTextChanged and reused afterwards with new text.
     */
    private PopupDialog errorDialog = null;
    private HighlightButton okItem = null;

    /* Controller for sync.  Used to initiate a sync when the user requests it. */
    private SyncController syncController;

    /* Used to show status messages in the title. */
    private TaskHandler titleRunnable = new TitleUpdater(this);

    /**
     * Sole constructor
     * @param messageStore The message store containing the messages.
     * @param folder The folder to list messages for.
    */
    public InboxList(GameCanvasHost canvas, EmailSyncCollection messageStore,
            IdentifiedRecord folder, AccountSettings settings, SyncController syncController)
    {
        // The superclass gets the canvas and account settings first; the this.canvas and
        // super.settings read below are its state.
        super(canvas, settings);

        this.syncController = syncController;
        this.messageStore = messageStore;
        this.folder = folder;
        
        // add commands
        this.canvas.addCommand(this, composeCommand);
        // Message-specific commands registered here are later added or removed by
        // updateCommandStates to match the list contents and the selection mode.
        this.canvas.addCommand(this, replyCommand);
        this.canvas.addCommand(this, replyAllCommand);
        this.canvas.addCommand(this, forwardCommand);
        this.canvas.addCommand(this, closeCommand);
        this.canvas.addCommand(this, moveCommand);
        this.canvas.addCommand(this, foldersCommand);
        this.canvas.addCommand(this, optionsCommand);
        this.canvas.addCommand(this, debugLogCommand);
        this.canvas.addCommand(this, syncStatusCommand);
        this.canvas.addCommand(this, syncNowCommand);
        this.canvas.addCommand(this, checkUpdateCommand);
        this.canvas.addCommand(this, referFriendCommand);
        this.canvas.addCommand(this, searchCommand);
        this.canvas.addCommand(this, hideSearchCommand);
        if (((AirSyncService) AppController.getService()).getSettings().getProtocolInfo().containsServer
           ("Search"))
        {
            // Company Directory is offered only when the protocol information lists a server named
            // Search.
            this.canvas.addCommand(this, companyDirectoryCommand);
        };
        this.canvas.addCommand(this, multiSelectOnCommand);

        this.canvas.addCommand(this, helpCommand);

        // calendar collection
        if (super.settings.findCollectionByType(2) != null
             &&
            super.settings.findCollectionByType
               (2).isEnabled()
             &&
            mailSettings.protocolVersion > 1)
        {
            // Needs a collection of type 2 that exists and is enabled, plus a protocol version
            // above 1; applySettings checks the same conditions again when settings change.
            this.canvas.addCommand(this, meetingRequestCommand);
        };

        // set format
        MessageListView.setTimeFormat(timeFormat(super.settings.twentyFourHourDisplay));
        // The time format is set statically before the view is built, so all MessageListView
        // instances share it. isDisplayable combines the row display setting with the canvas width
        // to give the details flag the view starts with.
        messageList = new MessageListView(MessageListView.isDisplayable(super.settings.messageRowDisplay,
                                          this.canvas.getWidth()), this);
        messageList.addActionListener(this);
        AppController.addListener(messageList);
        // On old models six image buttons are attached through updatePreview. Action, delete and
        // move also get disabled images, because updateCommandStates enables them only while the
        // list has messages.
        if (DeviceInfo.isOldModel()) {
            composeButton = new ImageBarItem(ImageCache.instance.getImage(ICON_EMAIL_COMPOSE),this);
            messageList.updatePreview(composeButton, false);
            actionButton = new ImageBarItem(ImageCache.instance.getImage(ICON_EMAIL_GO),
                           ImageCache.instance.getImage(ICON_EMAIL_GO_DISABLED),this);
            messageList.updatePreview(actionButton, false);
            deleteButton = new ImageBarItem(ImageCache.instance.getImage(ICON_DELETE),
                           ImageCache.instance.getImage(ICON_DELETE_DISABLED),this);
            messageList.updatePreview(deleteButton, false);
            moveButton = new ImageBarItem(ImageCache.instance.getImage(ICON_MOVE_TO_FOLDER),
                           ImageCache.instance.getImage(ICON_MOVE_TO_FOLDER_DISABLED),this);
            messageList.updatePreview(moveButton, false);
            foldersButton = new ImageBarItem(ImageCache.instance.getImage(ICON_FOLDER_TOUCH),this);
            messageList.updatePreview(foldersButton, false);
            syncButton = new ImageBarItem(ImageCache.instance.getImage(ICON_SYNC),this);
            messageList.updatePreview(syncButton, true);
        };
        // The chooser starts hidden and not interactive, and setSelectionMode turns both on. It
        // goes into the root layer before the list, which is placed with addAt.
        flagChoiceList = new SelectModeItem(this);
        flagChoiceList.setVisible(false);
        flagChoiceList.setInteractive(false);
        Component rootLayer = this.getRootLayer();

        rootLayer.add(flagChoiceList);

        rootLayer.addAt(messageList, 100);

        // populate list
        try {
            // A null folder leaves the list empty. A store failure is only logged, so construction
            // still completes with whatever the list holds.
            if (folder != null) {
                // The second argument is true only for folders of type 5, and the screen passes
                // itself as the third.
                messageList.populateList(messageStore.getMessages(folder),folder.type==5, this);
            }
        }
        catch (MessageStoreException e) {
            AppLog.logError
                ("Unexpected exception populating message list.\r\n" +
                 e.getMessage());
        };
        // Neither refreshCounts nor updateCommandStates checks titleShown, so both can run here
        // before it becomes true.
        refreshCounts();
        
        updateCommandStates();
        // Set last. Until then setReadFlags, setFollowUpFlags, single-mode performAction,
        // removeMessage, moveMessageTo, showStatusTitle and the message-event callbacks either
        // throw or return early.
        titleShown = true;
    } // end constructor

    /**
     * Load the images used by this component
     */
    public static void loadIcons() {
        // Registers each icon resource under its Integer key. The constructor looks these keys up
        // with getImage when it builds the old-model toolbar, so this is expected to run before
        // such a screen is created.
        ImageCache.instance.addImage
            (new ImageItem3(ICON_FOLDER_TOUCH, "/folder_touch.png"));
        ImageCache.instance.addImage
            (new ImageItem3(ICON_ARROW_UP, "/arrow_up.png"));
        ImageCache.instance.addImage
            (new ImageItem3(ICON_ARROW_DOWN, "/arrow_down.png"));
        ImageCache.instance.addImage
            (new ImageItem3(ICON_DELETE, "/delete.png"));
        ImageCache.instance.addImage
            (new ImageItem3(ICON_EMAIL_COMPOSE, "/email_compose.png"));
        ImageCache.instance.addImage
            (new ImageItem3(ICON_EMAIL_GO, "/email_go.png"));
        ImageCache.instance.addImage
            (new ImageItem3(ICON_SYNC, "/sync.png"));
        ImageCache.instance.addImage
            (new ImageItem3(ICON_MOVE_TO_FOLDER, "/move_to_folder.png"));
        ImageCache.instance.addImage
            (new ImageItem3(ICON_TOOLBAR_BACKGROUND, "/toolbar_background.png"));
            
        ImageCache.instance.addImage
            (new ImageItem3(ICON_EMAIL_GO_DISABLED, "/email_go_disabled.png"));
        ImageCache.instance.addImage
            (new ImageItem3(ICON_MOVE_TO_FOLDER_DISABLED, "/move_to_folder_disabled.png"));
        ImageCache.instance.addImage
            (new ImageItem3(ICON_DELETE_DISABLED,
                            "/delete_disabled.png"));
    };
    
    /**
     * The title is always the fixed text Inbox, whichever folder is displayed.
     */
    protected final String getTitle() {
        return "Inbox";
    };
    
    protected final boolean showsTitle() {
        return true;
    };
    
    public final void addListener
           (FolderListScreen listener)
    {
        // Listeners are kept in the order they were added, with no duplicate check, so a screen
        // added twice receives each updateFolder call twice.
        listeners2.addElement(listener);
    };

    /**
     * Sends the displayed folder and its unread count to every registered FolderListScreen. The
     * device idle listener also gets the count, but only if one exists and reports itself active.
     */
    private void notifyListeners(int count) {
        Enumeration enumeration = listeners2.elements();
        while (enumeration.hasMoreElements()) {
            FolderListScreen f =
                (FolderListScreen) enumeration.nextElement();
            f.updateFolder(folder, count);
        };
        if (DeviceInfo.getIdleListener() != null &&
            DeviceInfo.getIdleListener().isActive())
        {
            DeviceInfo.getIdleListener().updateUnreadCount(count);
        };
    };
    
    /**
     * Gets the folder currently being viewed.
     * @return The folder.
     */
    public final IdentifiedRecord getFolder() {
        return folder;
    };

    /**
     * Reloads the currently displayed folder. Use after returning to this folder
     * from another folder to trigger a refresh.
     */
    public final void reloadFolder(IdentifiedRecord folder)
           
    {
        // The list is not repopulated inline. An InboxPopulateTask for the given folder is queued
        // through callSerially and runs later on the display's event thread, while this method
        // returns at once.
        canvas.getDisplay().callSerially(new InboxPopulateTask(this,folder));
    };

    /**
     * Each check below compares the current super.settings with the incoming settings, and
     * super.applySettings is called only at the end, after all comparisons. The repaint flag
     * gathers every change that needs a redraw, so the redraw happens once.
     */
    public final void applySettings(AccountSettings settings) {
        boolean repaint = false;

        // Was the message row display changed?
        if (super.settings.messageRowDisplay != settings.messageRowDisplay ||
            super.settings.twentyFourHourDisplay != settings.twentyFourHourDisplay)
        {
            // The time format and details flag are reapplied when either the row display setting
            // or the 24-hour setting changed.
            MessageListView.setTimeFormat(timeFormat(settings.twentyFourHourDisplay));
            messageList.setShowDetails(MessageListView.isDisplayable(settings.messageRowDisplay,
                                       canvas.getWidth()));
            repaint = true;
        };

        // Was download of messages disabled?
        if (super.settings.findCollectionByType(0)
            != null &&
            settings.findCollectionByType(0) != null
            &&
            super.settings.findCollectionByType
                 (0).isEnabled()
               == true
               &&
               settings.findCollectionByType
                 (0).isEnabled()
               == false)
        {
            // clear the list
            messageList.populateList(new Vector(),false, this);
            // Reached only when both old and new settings have a type 0 collection and it went
            // from enabled to disabled. The list was just emptied, so counts and commands are
            // recomputed from the empty list. Turning the collection back on does not repopulate
            // the list here.
            refreshCounts();
            updateCommandStates();
            repaint = true;
        };

        // Meeting Request is toggled only when the type 2 collection exists in both settings, its
        // enabled state differs between them, and the protocol version is above 1. When the state
        // is unchanged, nothing is added or removed.
        if (settings.findCollectionByType(2) != null
            &&
            super.settings.findCollectionByType(2) != null
            &&
            settings.findCollectionByType
                (2).isEnabled()
            !=
            super.settings.findCollectionByType
                (2).isEnabled()
            &&
            mailSettings.protocolVersion > 1)
        {
            if (settings.findCollectionByType
                (2).isEnabled()) {
                canvas.addCommand(this, meetingRequestCommand);
            }
            else {
                canvas.removeCommand(this, meetingRequestCommand);
            }
        };

        // One repaint covers the row display change and the download change; after that the
        // superclass is given the new settings.
        if (repaint) this.repaint();
        super.applySettings(settings);
    };

    /**
     * Rebuilds the menu for one of three states. A non-empty list in single mode gets the
     * per-message commands, and the read and reply choices are then handed to
     * updateMessageCommands. A non-empty list in a multi-select mode gets the bulk commands
     * instead. An empty list loses almost every message, search and multi-select command, and its
     * toolbar buttons are disabled.
     */
    private void updateCommandStates() {
        if (!messageList.isEmpty()) {
            if (actionButton != null) actionButton.setEnabled(true);
            if (deleteButton != null) deleteButton.setEnabled(true);
            if (moveButton != null) moveButton.setEnabled(true);
            if (this.selectionMode == 0) {
                canvas.addCommand(this, openCommand);
                canvas.addCommand(this, replyCommand);
                if (actionButton != null) actionButton.setEnabled(true);
                canvas.addCommand(this, replyAllCommand);
                canvas.addCommand(this, forwardCommand);
                canvas.addCommand(this, deleteCommand);
                canvas.addCommand(this, moveCommand);
                canvas.addCommand(this, markReadCommand);
                canvas.addCommand(this, multiSelectOnCommand);
                // Remove special multi-select commands
                canvas.removeCommand(this, multiSelectOffCommand);
                canvas.removeCommand(this, markAllReadCommand);
                canvas.removeCommand(this, markAllUnreadCommand);
                canvas.removeCommand(this, deleteAllCommand);
                canvas.removeCommand(this, moveAllCommand);
                // Passing null makes updateMessageCommands use the list's currently selected
                // message.
                updateMessageCommands(null);
            }
            else {
                // Reply, forward and open need a single message, so they are removed and the
                // action button is disabled. The delete and move buttons stay enabled and are
                // routed to the bulk commands by handleButtonPress.
                canvas.removeCommand(this, openCommand);
                canvas.removeCommand(this, replyCommand);
                if (actionButton != null) actionButton.setEnabled(false);
                canvas.removeCommand(this, replyAllCommand);
                canvas.removeCommand(this, forwardCommand);
                canvas.removeCommand(this, deleteCommand);
                canvas.removeCommand(this, moveCommand);
                canvas.removeCommand(this, markReadCommand);
                canvas.removeCommand(this, markUnreadCommand);
                // Change commands
                canvas.addCommand(this, markAllReadCommand);
                canvas.addCommand(this, markAllUnreadCommand);
                canvas.addCommand(this, deleteAllCommand);
                canvas.addCommand(this, moveAllCommand);
                canvas.addCommand(this, multiSelectOffCommand);
                canvas.removeCommand(this, multiSelectOnCommand);
                canvas.removeCommand(this, setFlagCommand);
                canvas.removeCommand(this, completeFlagCommand);
                canvas.removeCommand(this, clearFlagCommand);
            }
        }
        else {
            // Can't do anything on an empty list.
            canvas.removeCommand(this, openCommand);
            canvas.removeCommand(this, replyCommand);
            if (actionButton != null) actionButton.setEnabled(false);
            canvas.removeCommand(this, replyAllCommand);
            canvas.removeCommand(this, forwardCommand);
            canvas.removeCommand(this, deleteCommand);
            if (deleteButton != null) deleteButton.setEnabled(false);
            canvas.removeCommand(this, moveCommand);
            if (moveButton != null) moveButton.setEnabled(false);
            canvas.removeCommand(this, markReadCommand);
            canvas.removeCommand(this, markUnreadCommand);
            canvas.removeCommand(this, markAllReadCommand);
            canvas.removeCommand(this, markAllUnreadCommand);
            canvas.removeCommand(this, deleteAllCommand);
            canvas.removeCommand(this, moveAllCommand);

            canvas.removeCommand(this, setFlagCommand);
            canvas.removeCommand(this, completeFlagCommand);
            canvas.removeCommand(this, clearFlagCommand);

            // Search is removed for an empty list, and the block below adds it back only when the
            // list has messages.
            canvas.removeCommand(this, searchCommand);
            canvas.removeCommand(this, multiSelectOnCommand);
            canvas.removeCommand(this, multiSelectOffCommand);
        };

        // With search active, only Hide Search is offered. With search inactive and an empty list,
        // neither search command is touched.
        if (messageList.isSearchActive()) {
            canvas.removeCommand(this, searchCommand);
            canvas.addCommand(this, hideSearchCommand);
        }
        else {
            if (!messageList.isEmpty()) {
                canvas.addCommand(this, searchCommand);
                canvas.removeCommand(this, hideSearchCommand);
            };
        };
    };


    /**
     * Applies a newly delivered font to the title, the list and the flag chooser together, so all
     * three render with it.
     */
    public final void onResult(AbstractFont font)
    {
        titleItem.setFont(font);
        messageList.setFont(font);
        flagChoiceList.setFont(font);
    };

    /**
     * Dispatches by command identity in two separate if-chains. A command handled in the first
     * chain, which covers compose through sync status, is tested again in the second but matches
     * nothing there. The codes passed to performAction are: 1 Open or select, 2 Reply, 3 Reply
     * All, 4 Forward, 5 mark read, 6 mark unread, 7 any flag command.
     */
    public final void commandAction(Command command, Displayable displayable) {
        // compose a new message
        if (command == composeCommand) {
            // A blank message is prepared in the compose view before the switch to screen 13.
            AppController.getComposeView().composeBlank();
            AppController.showScreen(13);
        }
        // reply to the the selected message
        else if (command == replyCommand) {
            performAction(2);
        }
        else if (command == replyAllCommand) {
            performAction(3);
        }
        else if (command == forwardCommand) {
            performAction(4);
        }
        else if (command == markReadCommand
                 ||
                 command == markAllReadCommand)
        {
            performAction(5);
        }
        else if (command == markUnreadCommand
                 ||
                 command == markAllUnreadCommand)
        {
            performAction(6);
        }
        // view sync status
        else if (command == syncStatusCommand) {
            AppController.showScreen(11);
        };

        // open the selected message
        if (command == List.SELECT_COMMAND || command == openCommand) {
            // List.SELECT_COMMAND is accepted along with Open, so the platform's default select
            // action also opens the focused message.
            performAction(1);
        }
        else if (command == deleteCommand) {
            // Nothing selected
            if (messageList.getSelectedMessage() == null) return;
            // The prompt shows at most the first 20 characters of the subject: a 31-character
            // subject shows its first 20, a 5-character one shows all 5. The message is deleted
            // only when Yes arrives; without confirmDeletions it is deleted at once.
            if (this.settings.confirmDeletions) {
                String subject = messageList.getSelectedMessage().getSubject();
                int max = Math.min(20, subject.length());
                confirmDelete
                    ("Are you sure you want to delete '" +
                     subject.substring(0,max) + "'?");
            }
            else {
                deleteSelected();
            };
            return;
        }
        else if (command == deleteAllCommand) {
            // In single mode Delete All prompts for the focused message just like Delete. In
            // multi-select it counts the checked items that are MessageItems with a non-null
            // message, so three checked messages give the prompt 'delete these 3 messages?'. Other
            // items do not raise the count.
            if (this.settings.confirmDeletions) {
                String prompt = "";
                if (selectionMode == 0) {
                    // Nothing selected
                    if (messageList.getSelectedMessage() == null) return;
                    String subject = messageList.getSelectedMessage().getSubject();
                    int max = Math.min(20, subject.length());
                    prompt =
                        "Are you sure you want to delete '" +
                        subject.substring(0,max) + "'?";
                }
                else {
                    FlaggedComponent[] items = this.messageList.getItemList().getSelectedItems();
                    int count = 0;
                    for (int i = 0; i < items.length; i++) {
                        if (items[i] instanceof MessageItem) {
                            MessageItem item = (MessageItem) items[i];
                            if (item != null
                                     &&
                                item.getMessage() != null)
                            {
                                count =
                                    count + 1;
                            }
                        }
                    };
                    prompt = "Are you sure you want to delete these " + count + " messages?";
                };
                confirmDelete(prompt);
                return;
            }
            else {
                // Without confirmation, deleteSelected removes either the focused message or every
                // checked one, depending on selectionMode.
                deleteSelected();
            };
        }
        else if (command == moveCommand || command == moveAllCommand) {
            // Nothing selected
            if (messageList.getSelectedMessage() == null) return;
            // select a target folder
            AppController.getContactScreen().startSelection(new MessageListAdapter(this));
            // Move and Move All both return early when getSelectedMessage is null, even in
            // multi-select, and then start a selection on screen 19 with a MessageListAdapter. If
            // an earlier move set pendingFolder, the picker is told about that folder through
            // folderChanged.
            if (pendingFolder != null) {
                AppController.getContactScreen().folderChanged(pendingFolder);
            };
            AppController.showScreen(19);
        }
        else if (command == foldersCommand) {
            // Folders shows the same screen 19, but calls resetMode first instead of starting a
            // selection with an adapter as Move does.
            AppController.getContactScreen().resetMode();
            AppController.showScreen(19);
        }
        else if (command == optionsCommand) {
            // show the options
            AppController.showScreen(7);
        }
        else if (command == checkUpdateCommand) {
            // Constructing the UpdateAlert is the whole action; the instance is not kept.
            new UpdateAlert("Checking for updates..",true);
        }
        else if (command == closeCommand) {
            // hide this screen
            AppController.showScreen(2);
        }
        else if (command == debugLogCommand) {
            // View the debug log
            AppController.showScreen(8);            
        }
        else if (command == syncNowCommand) {
            // Sets idle required on the sync controller, resumes the background service, and then
            // asks AppController to sync and reset.
            syncController.setIdleRequired(true);
            AppController.getService().resume();
            AppController.syncAndReset(true, true);
        }
        else if (command == referFriendCommand) {
            // Start a message and make it an email.
            AppController.getComposeView().fillMessage
                ("OrbitMail",
                 "Dear Friend,\r\n\r\n"+
                 "I'm using OrbitMail to synchronize my email, calendar, and contacts "+
                 "over-the-air between my BlackBerry and my server.  It's working really "+
                 "well for me and it may be a good solution for you too.\r\n\r\n"+
                 "You can download your own copy from http://www.orbitmail.example"+
                 "\r\n\r\n"+
                 "Enjoy!");
            AppController.showScreen(13);
        }
        else if (command == wipeDeviceCommand) {
            AppController.startWipe((Object[]) null,false);
        }
        else if (command == searchCommand) {
            // Does nothing on an empty list. Otherwise the search opens, and updateCommandStates
            // swaps Search for Hide Search.
            if (messageList.isEmpty()) return;
            messageList.showSearch();
            updateCommandStates();
        }
        else if (command == hideSearchCommand) {
            messageList.hideSearch();
            updateCommandStates();
        }
        else if (command == companyDirectoryCommand) {
            AppController.getContactSearch().show
                (new EmptyListener(),false,false,"");
        }
        else if (command == multiSelectOnCommand) {
            // Menu commands only ever enter mode 2; mode 3 is reached through key code 17 in
            // itemAdded.
            setSelectionMode(2);
        }
        else if (command == multiSelectOffCommand) {
            setSelectionMode(0);
        }
        else if (command == setFlagCommand) {
            performAction(7);
        }
        else if (command == completeFlagCommand) {
            performAction(7);
        }
        else if (command == clearFlagCommand) {
            performAction(7);
        }
        else if (command == helpCommand) {
            AppController.showHelp(ErrorCodes.CODE_MESSAGE_LIST);
        }
        else if (command == yesCommand) {
            // Yes deletes first and hides the prompt afterwards, so deleteSelected acts on the
            // selection as it stood when the prompt was shown.
            deleteSelected();
            confirmPrompt.hide();
            PopupDialog.resetScroll();
        }
        else if (command == noCommand) {
            confirmPrompt.hide();
            PopupDialog.resetScroll();
        }
        else if (command == cancelDownloadCommand) {
            // Cancel does not stop the download. It records the current pendingParams so that
            // onValueChanged drops the result when it arrives, and then closes the wait popup.
            // Both this path and onValueChanged lock pendingActions.
            synchronized(pendingActions) {
                pendingActions.addElement(pendingParams);
            };
            downloadDialog.hide();
            PopupDialog.resetScroll();
        }
        else if (command == cancelActionCommand) {
            actionDialog.hide();
            PopupDialog.resetScroll();
        }
        else if (command == PopupDialog.okCommand) {
            errorDialog.hide();
            PopupDialog.resetScroll();
        }
        else if (command == meetingRequestCommand) {
            AppController.showScreen(47);
        }
    };

    /**
     * Confirm the user's desire to delete an email
     */
    private void confirmDelete(String message) {
        // Builds the Yes/No popup only on first use. Later calls replace the text, capture the
        // current screen as the background, and show the popup at 20,20 with a width of the canvas
        // width minus 40, which is 200 on a 240-wide canvas.
        if (confirmPrompt == null) {
            yesCommand = new Command("Yes", Command.SCREEN, 100);
            noCommand = new Command("No", Command.EXIT, 105);
            yesItem = new HighlightButton("Yes", this);
            noItem = new HighlightButton("No", this);
            confirmPrompt = new ConfirmDeleteDialog(this, yesCommand);
            confirmPrompt.setCommands(new Command[] {yesCommand, noCommand});
            confirmPrompt.clearItems();
            confirmPrompt.addItem(yesItem);
            confirmPrompt.addItem(noItem);
        };

        confirmPrompt.setText(message);
        confirmPrompt.setBackground(PopupDialog.captureBackground(this));
        confirmPrompt.show(this,this, 20, 20, AppController.getCanvas().getWidth() -
                          40, true);
    };

    /**
     * Ignored when the list is empty or when mode already equals selectionMode. Modes 2 and 3 set
     * the list's selection mode and show the chooser at index 0 or 1; any other value turns
     * selection off, and checked items are cleared before the list's mode is reset. selectionMode
     * is assigned before updateCommandStates runs, because that method reads it.
     */
    public final void setSelectionMode(int mode) {
        if (messageList.isEmpty()) return;
        if (selectionMode != mode) {
            if (mode == 2) {
                this.selectionMode = 2;
                messageList.getItemList().setSelectionMode
                    (2);
                updateCommandStates();
                flagChoiceList.setSelectedIndex(0);
                flagChoiceList.setVisible(true);
                flagChoiceList.setInteractive(true);
            }
            else if (mode == 3) {
                this.selectionMode = 3;
                messageList.getItemList().setSelectionMode
                    (3);
                updateCommandStates();
                flagChoiceList.setSelectedIndex(1);
                flagChoiceList.setVisible(true);
                flagChoiceList.setInteractive(true);
            }
            else {
                // Off
                this.selectionMode = 0;
                messageList.getItemList().clearSelection();
                messageList.getItemList().setSelectionMode
                    (0);
                updateCommandStates();
                flagChoiceList.setVisible(false);
                flagChoiceList.setInteractive(false);
            };
            
            // Each layer is re-measured, laid out and repainted, working outward from the chooser
            // to the list, the root layer and the screen, since the chooser's visibility may just
            // have changed.
            flagChoiceList.requestPreferredSize();
            flagChoiceList.relayout();
            flagChoiceList.repaint();
            messageList.requestPreferredSize();
            messageList.relayout();
            messageList.repaint();
            this.getRootLayer().requestPreferredSize();
            this.getRootLayer().relayout();
            this.getRootLayer().repaint();
            this.requestPreferredSize();
            this.relayout();
            this.repaint();
        };
    };

    /**
     * Sets the "read" flag for the given message, marking it as read
     * or unread.
     * @param read Whether the message is to be read.
     */
    public final void setReadFlag
                          (SyncItem message, boolean read)
    {
        // A null message, or one already in the requested state, is ignored. Otherwise it is
        // wrapped in a one-element Vector and sent through setReadFlags, so the store, title and
        // listeners are updated exactly as for bulk changes.
        if (message == null) return;
        if (read != message.isSet(1)) {
            Vector unread = new Vector(1);
            unread.addElement(message);
            setReadFlags(unread, read);
        };
    };

    /**
     * Sets the "read" flag for the specified messages, marking them as
     * read or unread.
     * @param read Whether the messages are to be read.
     */
    private void setReadFlags(Vector messages,boolean read)
                          
    {
        // Throws if called before construction finishes. For each non-null message whose flag 1
        // differs from the target, the flag is set, the store and the list row are updated, and
        // the title count moves by one: down when marking read, up when marking unread. For
        // example, marking three messages read when two are unread lowers the count by 2.
        if (!titleShown) {
            throw new IllegalStateException(
                "Illegal to call setReadFlag prior to initialising object.");
        };
        SyncItem lastMessage = null;
        for (int i = 0; i < messages.size(); i++) {
            SyncItem message = (SyncItem) messages.elementAt(i);
            if (message == null) continue;
            boolean markRead = read;
            SyncItem msg = message;
            InboxList screen = this;

            if (msg.isSet(1) != markRead) {
                msg.setFlag(1,markRead);
                AppController.updateMessage(msg,screen.folder);
                screen.messageList.updateMessage(msg);
                if (markRead) {
                    screen.titleItem.decrementUnread();
                }
                else {
                    screen.titleItem.incrementUnread();
                };
                screen.titleItem.repaint();            };
            // Every non-null message becomes lastMessage, even one left unchanged, and the state
            // of the last one drives updateMessageCommands. Listeners are notified once after the
            // loop, even if nothing changed.
            lastMessage = message;
        };
        if (lastMessage != null) updateMessageCommands(lastMessage);
        this.notifyListeners(titleItem.getUnreadCount());
    };

    /**
     * Throws if called before construction finishes. Each non-null message's flags value is cycled
     * 0 to 2, 2 to 1 and 1 to 0, so three calls bring a 0 back to 0; any other value is kept but
     * still written to the store and list. Unlike setReadFlags, the title count and listeners are
     * not touched.
     */
    private void setFollowUpFlags(Vector messages) {
        if (!titleShown) {
            throw new IllegalStateException
                ("Illegal to call setFollowUpFlags prior to initialising object.");
        };
        SyncItem lastMessage = null;
        for (int i = 0; i < messages.size(); i++) {
            SyncItem message = (SyncItem) messages.elementAt(i);
            if (message == null) continue;
            SyncItem msg = message;
            InboxList screen = this;
            // cycle the follow-up flag
            switch (msg.getFlags())
            {
                case 0:
                    msg.setFlags((short) 2);
                    break;
                case 1:
                    msg.setFlags((short) 0);
                    break;
                case 2:
                    msg.setFlags((short) 1);
                    break;
                default:
                    break;
            };
            AppController.updateMessage(msg,screen.folder);
            screen.messageList.updateMessage(msg);
            lastMessage = message;
        };
        if (lastMessage != null) updateMessageCommands(lastMessage);
    };

    /**
     * selects the previous message in the list if possible
     * @return TRUE if the previous message was successfully selected; otherwise FALSE
     */
    public final boolean hasPreviousMessage() {
        // Delegates to the list, which moves the selection. The name reads like a query, but the
        // call changes which message is selected.
        return messageList.selectPrevious();
    };

    /**
     * selects the next message in the list if possible
     * @return TRUE if the next message was successfully selected; otherwise FALSE
     */
    public final boolean hasNextMessage() {
        return messageList.selectNext();
    };

    /**
     * Open the selected message as per the specified action
     * @param actionCode the requested action (e.g. open, reply, reply all, forward)
     */
    public final void performAction(int actionCode) {
        // Single mode uses only the focused message and does nothing when none is focused. Every
        // request gets a fresh pendingParams holding the action code and the title 'Downloading
        // message'. getOrQueueMessage either returns the content, looked up by the message's
        // getRecurrence id, or returns null after queueing a download.
        if (this.selectionMode == 0) {
            SyncItem message = messageList.getSelectedMessage();
            int action = actionCode;
            SyncItem msg = message;
            InboxList screen = this;
            MethodTrace method = new MethodTrace(
                    "InboxList", "performActionOnSelectedMessage");
            method.logEntry();
            try {
                if (!screen.titleShown) {
                    throw new IllegalStateException("Illegal to call openSelectedMessage prior to initialising object.");
                };
        
                if (msg != null) {
                    screen.pendingParams = new SettingsStore();
                    screen.pendingParams.setInt("action",action);
                    screen.pendingParams.setString("title",
                                                   "Downloading message");
                            
                    // request contents
                    try {
                        BaseMessage content =
                            screen.messageStore.getOrQueueMessage
                                             (screen.folder,
                                              msg.getRecurrence(),
                                              true, screen,
                                              screen.pendingParams);
                        // Null means the download was queued. The wait popup is built once, with
                        // an animated bar 20 narrower than the popup, and then shown; the sync
                        // service is resumed and idle is required. Content that is already present
                        // goes through onValueChanged, the same path a late arrival takes, so both
                        // cases hide any popup and run performMessageAction.
                        if (content == null) {
                            // We've queued the message download, display a pop-up telling the user to wait
                            if (screen.downloadDialog == null) {
                                screen.downloadDialog = new PopupDialog
                                    ("Downloading message, please wait...");
                                int newwidth = AppController.getCanvas().getWidth() - 40;
                                ProgressBar gauge = new ProgressBar
                                    (newwidth - 20, ProgressBar.STYLE_ANIMATED);
                                gauge.setColors
                                    (11656703,0);
                                screen.downloadDialog.setCustomContent(gauge);
                                screen.downloadDialog.setAlertType
                                    (AlertType.INFO);
                                screen.cancelDownloadCommand = new Command("Cancel Download", Command.SCREEN, 100);
                                screen.downloadDialog.setCommands(new Command[] {screen.cancelDownloadCommand});
                                screen.cancelDownloadItem = new HighlightButton
                                  ("Cancel Download",screen);
                                screen.downloadDialog.addItem(screen.cancelDownloadItem);
                            };
                            screen.downloadDialog.setBackground(PopupDialog.captureBackground(screen));
                            screen.downloadDialog.show(screen,
                                screen, 20, 20, AppController.getCanvas().getWidth() -
                                                40, true);
                            AppController.getSyncService().resume();
        
                            screen.syncController.setIdleRequired(true);
                        }
                        else {
                            // Perform action immediately
                            screen.onValueChanged
                                (screen.pendingParams, content);
                        };
                    }
                    catch (MessageStoreException me) {
                        // A store failure is logged and reported through onTextChanged, producing
                        // the text 'Downloading message failed: ' followed by the exception
                        // message.
                        AppLog.logErrorWithThrowable("Perform Action on Selected Message", me);
                        screen.onTextChanged(screen.pendingParams, me.getMessage());
                    };
                };
            }
            finally {
                // Exited in finally, so the trace closes even when the titleShown check throws.
                method.exit();
            };
        }
        else {
            // Multi-select collects the message of each checked MessageItem. Actions 5, 6 and 7
            // apply to all collected messages. Any other code needs exactly one, so Open with two
            // checked items throws IllegalArgumentException. An empty collection does nothing.
            FlaggedComponent[] items = this.messageList.getItemList().getSelectedItems();
            Vector recipients = new Vector();
            MessageItem item = null;
            SyncItem msg = null;
            for (int i = 0; i < items.length; i++) {
                if (items[i] instanceof MessageItem) {
                    item = (MessageItem) items[i];
                    if (item != null) {
                        msg = item.getMessage();
                        if (msg != null) {
                            recipients.addElement(msg);
                        };
                    };
                };
            };
            int action = actionCode;
            Vector messages = recipients;
            InboxList screen = this;
            if (messages.size() != 0) {
                switch (action) {
                    case 7:
                        screen.setFollowUpFlags(messages);
                        break;
                    case 5:
                        screen.setReadFlags(messages,true);
                        break;
                    case 6:
                        screen.setReadFlags(messages,false);
                        break;
                    default:
                        BaseMessage content = null;
                        if (messages.size() != 1) {
                            throw new IllegalArgumentException
                                ("Action: " + action +
                                 ", can only be performed on one " +
                                 "message");
                        };
                        if (!(messages.elementAt(0) instanceof SyncItem)) {
                            throw new IllegalArgumentException
                                ("Action: " + action +
                                 ", can only be performed on a " +
                                 "Message");
                        };
                        // This path fetches content the same way single mode does, but shows no
                        // wait popup. When the content is not ready, nothing happens here and the
                        // later onValueChanged call carries out the action; store failures are
                        // only logged.
                        screen.pendingParams = new SettingsStore();
                        screen.pendingParams.setInt("action",action);
                        screen.pendingParams.setString("title",
                                                       "Downloading message");
                        try {
                            content = screen.messageStore.getOrQueueMessage
                                                  (screen.folder, ((SyncItem) messages.elementAt(0)).getRecurrence(), true, screen,screen.pendingParams);
                        }
                        catch (MessageStoreException e) {
                            AppLog.logErrorWithThrowable("Perform Action on Selected Messages",e);
                        };
                        if (content != null) screen.performMessageAction(content, action);
                        break;
                };
            };
        };
        // Both branches end by refreshing the idle listener, when one exists, whether or not
        // anything changed.
        if (DeviceInfo.getIdleListener() != null) DeviceInfo.getIdleListener().refresh();
    };

    /**
     * Ignored before construction completes. The store removal comes first. If the message was
     * unread, the title count drops by one and listeners get the new count; then the row is
     * removed from the list.
     */
    public final void removeMessage(SyncItem message) {
        if (!titleShown) return;
        AppController.removeMessage(message, folder);
        if (!message.isSet(1)) {
            titleItem.decrementUnread();
            notifyListeners(titleItem.getUnreadCount());
            titleItem.repaint();
        };        

        // Remove the entry from the list
        messageList.removeMessage(message);

    };
    
    /**
     * Deletes the selected message
     */
    private void deleteSelected() {
        // Single mode removes the focused message, or nothing when none is focused. Multi-select
        // removes every checked message one at a time, so each unread one lowers the count and
        // notifies listeners separately.
        if (this.selectionMode == 0) {
            SyncItem message = messageList.getSelectedMessage();
            if (messageList.getSelectedMessage() == null) return;
            removeMessage(message);
        }
        else {
            FlaggedComponent[] items = this.messageList.getItemList().getSelectedItems();
            MessageItem item = null;
            for (int i = 0; i < items.length; i++) {
                if (items[i] instanceof MessageItem) {
                    item = (MessageItem) items[i];
                    if (item != null) {
                        SyncItem msg = item.getMessage();
                        if (msg != null) {
                            removeMessage(msg);
                        };
                    };
                };
            };
        };

        if (DeviceInfo.getIdleListener() != null) DeviceInfo.getIdleListener().refresh();
    };

    /**
     * Moves the selected message to a new folder
     * @param targetFolder the target folder for the selected message
     */
    public final void setTargetFolder(IdentifiedRecord targetFolder) {
        // Choosing the folder already displayed does nothing, and pendingFolder stays unchanged
        // too. Otherwise the focused or checked messages are moved, and the target is kept in
        // pendingFolder for the next Move to pass to the folder picker.
        if (!folder.equals(targetFolder)) {
            if (this.selectionMode == 0) {
                moveMessageTo(messageList.getSelectedMessage(), targetFolder);
            }
            else {
                FlaggedComponent[] items = this.messageList.getItemList().getSelectedItems();
                MessageItem item = null;
                for (int i = 0; i < items.length; i++) {
                    if (items[i] instanceof MessageItem) {
                        item = (MessageItem) items[i];
                        if (item != null) {
                            SyncItem msg = item.getMessage();
                            if (msg != null) {
                                moveMessageTo(msg, targetFolder);
                            };
                        };
                    };
                };
            };
            pendingFolder = targetFolder;
        };
    };

    private void moveMessageTo(SyncItem message,
                               IdentifiedRecord targetFolder)
    {
        // Same unread bookkeeping as removeMessage, but the row is refreshed by the message's
        // getRecurrence id instead of being removed here.
        if (!titleShown) return;
        AppController.moveMessage(message, folder, targetFolder);
        if (!message.isSet(1)) {
            titleItem.decrementUnread();
            notifyListeners(titleItem.getUnreadCount());
            titleItem.repaint();
        };
        messageList.refreshByIds(new int[] {message.getRecurrence()});
    };
    
    /**
     * Recomputes the unread count from the list contents instead of adjusting it by one, then
     * gives it to the title and to all listeners.
     */
    private void refreshCounts() {
        int unreadCount = messageList.countUnread();
        titleItem.setUnreadCount(unreadCount);
        notifyListeners(unreadCount);
        titleItem.repaint();
    };
    
    /**
     * Events for another folder, or arriving while no folder is shown, return without touching
     * counts or commands. For the displayed folder, the list is rebuilt from the store. If that
     * throws, the error is logged and counts and commands are still refreshed from whatever the
     * list holds.
     */
    public final void onFolderUpdated(IdentifiedRecord folder)
            
    {
        try {
            if (this.folder != null &&
                this.folder.equals(folder))
            {
                messageList.populateList(messageStore.getMessages(folder),folder.type==5, this);
            }
            else return;
        }
        catch (MessageStoreException e) {
            AppLog.logError
                ("Unexpected exception populating message list.\r\n" +
                 e.getMessage());
        };
                
        refreshCounts();
        updateCommandStates();
    };

    /**
     * Adds or updates rows for the given messages and recomputes the unread count; unlike
     * onMessagesChanged, it does not rebuild the commands.
     */
    public final void onMessagesAdded
           (IdentifiedRecord folder, Vector messages)
    {
        if (!titleShown) return;
        if (this.folder == null ||
            !this.folder.equals(folder)) return;
        messageList.updateItems(messages);
        refreshCounts();
    };
    
    /**
     * Refreshes only the rows with the given ids, then recomputes the counts and the command
     * states.
     */
    public final void onMessagesChanged
           (IdentifiedRecord folder, int[] ids)
    {
        if (!titleShown) return;
        if (this.folder == null ||
            !this.folder.equals(folder)) return;
        messageList.refreshByIds(ids);
        refreshCounts();
        updateCommandStates();
    };
    
    /**
     * Puts the status text into the title at once and queues titleRunnable under the name
     * InboxList.showMessageInTitle. Both steps happen while holding titleRunnable's lock.
     */
    public final void showStatusTitle(String status) {
        if (!titleShown) return;
        synchronized (titleRunnable) {
            titleItem.setTitle(status);
            titleItem.repaint();
            TaskQueue.getInstance().enqueue
                ("InboxList.showMessageInTitle",
                 titleRunnable, null, -10000L, 500);
        };
    };

    // Implement MessageListener by updating title; a sent message leaves the drafts
    public final void messageAdded(SyncItem message) {
        AppController.getDraftsScreen().remove(message.getUid());
        showStatusTitle("Message sent: " + message.getSubject());
    };
    
    /**
     * Only the title status changes here; the drafts screen is left as it is.
     */
    public final void messageChanged(SyncItem message) {
        showStatusTitle("Message send failed: " + message.getSubject());
    };
    
    public final void itemRemoved(InputEvent event) {
    };

    /**
     * Maps a key event to an application key code and runs the matching action. The reply, reply
     * all, forward, toggle read, open and flag keys act only in single mode; delete and move pick
     * the single or bulk command by selectionMode. Codes 16 and 17 switch between off and mode 2
     * or 3, so pressing 17 in mode 2 moves straight to mode 3. Codes not listed are ignored.
     */
    public final void itemAdded(InputEvent event) {
        int code = KeyCodeMapper.mapKeyToCode(event);
        switch (code) {
            case 1: // page up
                messageList.pageUp();
                break;
            case 2: // page down
                messageList.pageDown();
                break;
            case 3: // jump to top
                messageList.scrollToTop();
                break;
            case 4: // jump to bottom
                messageList.scrollToBottom();
                break;
            case 5: // compose
                AppController.getComposeView().composeBlank();
                AppController.showScreen(13);
                break;
            case 6: // reply
                if (this.selectionMode == 0) {
                    performAction(2);
                };
                break;
            case 7: // reply all
                if (this.selectionMode == 0) {
                    performAction(3);
                };
                break;
            case 8: // forward
                if (this.selectionMode == 0) {
                    performAction(4);
                };
                break;
            case 9: // toggle read
                if (this.selectionMode == 0) {
                    SyncItem message = messageList.getSelectedMessage();
                    if (message == null) break;
                    // The action chosen is the opposite of the current read flag: a read message
                    // gets action 6, an unread one gets action 5.
                    if (message.isSet(1)) {
                        performAction(6);
                    }
                    else {
                        performAction(5);
                    };
                };
                break;
            case 10: // open
                if (this.selectionMode == 0) {
                    // open the selected message
                    performAction(1);
                };
                break;
            case 11: // delete
                if (this.selectionMode == 0) {
                    // Going through commandAction reuses its confirmation prompt and its
                    // empty-selection checks.
                    commandAction(deleteCommand, canvas);
                }
                else {
                    commandAction(deleteAllCommand,canvas);
                };
                break;
            case 14: // search
                if (!messageList.isSearchActive())
                    commandAction(searchCommand,canvas);
                else
                    commandAction(hideSearchCommand,canvas);
                break;
            case 15: // move
                if (this.selectionMode == 0) {
                    commandAction(moveCommand,canvas);
                }
                else {
                    commandAction(moveAllCommand,canvas);
                };
                break;
            case 16: // toggle read/unread multi-select
                if (this.selectionMode ==
                    2)
                {
                    setSelectionMode(0);
                }
                else {
                    setSelectionMode
                        (2);
                };
                break;
            case 17: // toggle follow-up flag multi-select
                if (this.selectionMode ==
                    3)
                {
                    setSelectionMode(0);
                }
                else {
                    setSelectionMode
                        (3);
                };
                break;
            case 19: // follow-up flag
                if (this.selectionMode == 0) {
                    performAction(7);
                };
                break;
            case 20: // folders
                commandAction(foldersCommand,canvas);
                break;
            case 21: // sync
                commandAction(syncNowCommand, canvas);
                break;
        };
    };

    /**
     * Returns true for every toolbar button. In single mode any other component also returns true
     * and opens the focused message. It returns false only in a multi-select mode for a component
     * that is not a toolbar button.
     */
    public final boolean handleButtonPress
                            (Component component)
    {
        if (component == composeButton) {
            commandAction(composeCommand, null);
            return true;
        };
        if (component == actionButton) {
            // The chooser appears only in single mode; in multi-select the press is still reported
            // as handled but nothing is shown.
            if (this.selectionMode == 0) {
                if (actionDialog == null) {
                    actionDialog = new PopupDialog
                                    ("Please choose an action", true, "Select Action");
                    actionDialog.setAlertType(AlertType.CONFIRMATION);
                    replyItem = new HighlightButton
                                  ("Reply",this);
                    replyAllItem = new HighlightButton
                                     ("Reply All",this);
                    forwardItem = new HighlightButton
                                    ("Forward",this);
                    cancelItem = new HighlightButton
                                   ("Cancel",this);
                    cancelActionCommand = new Command
                                            ("Cancel",Command.CANCEL,204);
                };
                // The defaults are Reply, Forward and Cancel. Reply All is added only for a
                // BaseMessage that has more than one To recipient or any entry in
                // getRecipients(1). So a mail to two To recipients offers all four choices, while
                // a non-BaseMessage selection never gets Reply All.
                Command[] commands =
                    new Command[] {
                                      replyCommand,
                                      forwardCommand, cancelActionCommand
                                  };
                SyncItem selectedItem = messageList.getSelectedMessage();
                actionDialog.clearItems();
                actionDialog.addItem(replyItem);

                if (selectedItem instanceof BaseMessage) {
                    BaseMessage message = (BaseMessage) selectedItem;
                    if (message.getToRecipients().size() > 1 ||
                           message.getRecipients(1).size() > 0)
                    {
                        actionDialog.addItem(replyAllItem);
                        commands = new Command[] {
                            replyCommand, replyAllCommand,
                            forwardCommand, cancelActionCommand };
                    };
                };
                actionDialog.addItem(forwardItem);
                actionDialog.addItem(cancelItem);
                actionDialog.setCommands(commands);
                actionDialog.setBackground(PopupDialog.captureBackground(this));
                actionDialog.show(this,
                                                this, 40, 40, AppController.getCanvas().getWidth() -
                                                40, true);
            };
            return true;
        };
        if (component == deleteButton) {
            if (this.selectionMode == 0) {
                commandAction(deleteCommand, null);
            }
            else {
                commandAction(deleteAllCommand, null);
            };
            return true;
        };
        if (component == moveButton) {
            if (this.selectionMode == 0) {
                commandAction(moveCommand, null);
            }
            else {
                commandAction(moveAllCommand, null);
            };
            return true;
        };
        if (component == foldersButton) {
            commandAction(foldersCommand, null);
            return true;
        };
        if (component == syncButton) {
            commandAction(syncNowCommand, null);
            return true;
        };
        if (this.selectionMode == 0) {
            // open the selected message
            performAction(1);
            return true;
        };
        return false;
    };

    /**
     * All three capabilities are always reported as unavailable for this screen.
     */
    public final boolean canShowMenu() {
        return false;
    };
    
    public final boolean canRefresh() {
        return false;
    };
    
    public final boolean canOpenMessage() {
        return false;
    };

    public final void onRemoved(SettingsStore settings) {
        settings.hasSetting("movedMessage");
    };
    
    /**
     * Completion callback for a content request. If params is in pendingActions, the user
     * cancelled: the entry is removed and the result dropped. Otherwise the wait popup is hidden
     * if it exists, and when content is a BaseMessage the action stored under 'action' runs; any
     * other content is ignored.
     */
    public final void onValueChanged
                          (SettingsStore params, Object content)
    {
        MethodTrace method = new MethodTrace("InboxList","complete");
        method.logEntry();
        try {
            synchronized(pendingActions) {
                if (pendingActions.contains(params)) {
                    pendingActions.removeElement(params);
                    return;
                };
            };
            if (downloadDialog != null) {
                downloadDialog.hide();
                PopupDialog.resetScroll();
            };
            if (content instanceof BaseMessage) {
                performMessageAction((BaseMessage) content, params.getInt("action"));
            };
            return;
        }
        finally {
            method.exit();
        }
    };

    /**
      * Performs the specified action on the specified message
      */
    private void performMessageAction
                     (BaseMessage content, int action)
    {
        // Action 1 hands the message to the viewer and shows screen 14. Actions 2, 3 and 4 are
        // skipped for messages of type 6; otherwise they fill the compose view with editDraft
        // false, editDraft true or replyMessage respectively, and show screen 13. Actions 5, 6 and
        // 7 wrap the message for the flag helpers, and unknown codes do nothing.
        switch (action) {
            case 1: {
                AppController.getMessageViewer().setMessage(content);
                AppController.showScreen(14);
                break;
            }
            case 2: {
                if (content.getType() == 6) {
                    break;
                }
                else {
                    AppController.getComposeView().editDraft(content, false);
                    AppController.showScreen(13);
                    break;
                }
            }
            case 3: {
                if (content.getType() == 6) {
                    break;
                }
                else {
                    AppController.getComposeView().editDraft(content,true);
                    AppController.showScreen(13);
                    break;
                }
            }
            case 4: {
                if (content.getType() == 6) {
                    break;
                }
                else {
                    AppController.getComposeView().replyMessage(content);
                    AppController.showScreen(13);
                    break;
                }
            }
            case 5: {
                Vector recipients = new Vector(1);
                recipients.addElement(content);
                setReadFlags(recipients,true);
                break;
            }
            case 6: {
                Vector recipients = new Vector(1);
                recipients.addElement(content);
                setReadFlags(recipients,false);
                break;
            }
            case 7: {
                Vector recipients = new Vector(1);
                recipients.addElement(content);
                setFollowUpFlags(recipients);
                break;
            }
        }
    };


    /**
     * The error text is the params title plus ' failed: ' and the given value, or just the value
     * when no title is set. For example, title 'Downloading message' with value 'timeout' gives
     * 'Downloading message failed: timeout'. The popup is created with that text the first time,
     * and later calls only replace the text.
     */
    public final void onTextChanged
                          (SettingsStore params, String value)
    {
        String message = "";
        if (params.hasSetting("title")) {
            message = message +
                      params.getString("title","Action") +
                      " failed: ";
        };
        message = message + value;
        if (errorDialog == null) {
            errorDialog = new PopupDialog(message);
            errorDialog.setAlertType(AlertType.ERROR);
            errorDialog.setCommands(new Command[] {PopupDialog.okCommand});
            okItem = new HighlightButton
                          ("OK",this);
            errorDialog.addItem(okItem);
        }
        else {
            errorDialog.setText(message);
        };
        errorDialog.setBackground(PopupDialog.captureBackground(this));
        errorDialog.show(this,this, 20, 20,
                          AppController.getCanvas().getWidth() - 40, true);
    };

    /**
      * Ensures that those message-specific commands are in the correct state for
      * a single message selection
      */
    private void updateMessageCommands(SyncItem message) {
        // A null argument falls back to the focused message. In single mode the offered read
        // command is the opposite of the message's flag 1, and type 6 messages lose reply, forward
        // and the action button; MessageViewer.updateFlagCommands then sets the flag commands. In
        // multi-select the per-message read and flag commands give way to the bulk read commands.
        if (message == null)
          message = messageList.getSelectedMessage();
        if (this.selectionMode == 0) {
            // Read or  unread ?
            if (message.isSet(1)) {
                canvas.addCommand(this, markUnreadCommand);
                canvas.removeCommand(this, markReadCommand);
            }
            else {
                canvas.addCommand(this, markReadCommand);
                canvas.removeCommand(this, markUnreadCommand);
            };
            if (message.getType() == 6) {
                canvas.removeCommand(this, replyCommand);
                canvas.removeCommand(this, replyAllCommand);
                canvas.removeCommand(this, forwardCommand);
                if (actionButton != null) actionButton.setEnabled(false);
            }
            else {
                canvas.addCommand(this, replyCommand);
                canvas.addCommand(this, replyAllCommand);
                canvas.addCommand(this, forwardCommand);
                if (actionButton != null) actionButton.setEnabled(true);
            };
            MessageViewer.updateFlagCommands
                (this.canvas, this, message);

        }
        else {
            canvas.removeCommand(this, markReadCommand);
            canvas.removeCommand(this, markUnreadCommand);
            canvas.addCommand(markAllReadCommand);
            canvas.addCommand(markAllUnreadCommand);
            canvas.removeCommand(this, setFlagCommand);
            canvas.removeCommand(this, completeFlagCommand);
            canvas.removeCommand(this, clearFlagCommand);
        };
    };

    /**
     * Each focus change re-evaluates the commands for the newly focused message; focusing a
     * non-message item leaves the commands as they were.
     */
    public final void onItemFocused(Component item) {
        if (item instanceof MessageItem) {
            updateMessageCommands(((MessageItem) item).getMessage());
        };
    };

    /**
     * No action needed.
     */
    public final void onSelectionChanged(Component source) {
    };

    /**
     * Translates popup buttons into the matching commands, so buttons and soft keys share one
     * path. Reply, Reply All and Forward also hide the action chooser afterwards, because their
     * commands do not close it. Cancel goes through cancelActionCommand, which hides the chooser
     * inside commandAction.
     */
    public final void actionPerformed(HighlightButton button) {
        if (button == yesItem) {
            commandAction(yesCommand, null);
            return;
        };
        if (button == noItem) {
            commandAction(noCommand, null);
            return;
        };
        if (button == cancelDownloadItem) {
            commandAction(cancelDownloadCommand, null);
            return;
        };
        if (button == okItem) {
            commandAction(PopupDialog.okCommand, null);
            return;
        };
        if (button == replyItem) {
            commandAction(replyCommand, null);
        actionDialog.hide();
        PopupDialog.resetScroll();
            return;
        };
        if (button == replyAllItem) {
            commandAction(replyAllCommand, null);
        actionDialog.hide();
        PopupDialog.resetScroll();
            return;
        };
        if (button == forwardItem) {
            commandAction(forwardCommand, null);
        actionDialog.hide();
        PopupDialog.resetScroll();
            return;
        };
        if (button == cancelItem) {
            commandAction(cancelActionCommand, null);
            return;
        };
    };

    /**
     * Static accessors that let other classes in the package read or change this screen's private
     * store, list and folder, and run its count and command refreshes.
     */
    static EmailSyncCollection getMessageStore(InboxList list) {
        return list.messageStore;
    };

    static MessageListView getMessageList(InboxList list) {
        return list.messageList;
    };

    /**
     * Changes only the folder field and returns it; the list, counts and commands are left as they
     * are.
     */
    static IdentifiedRecord setFolderOf
                            (InboxList list, IdentifiedRecord folder)
    {
        list.folder = folder;
        return folder;
    };

    static void refreshCountsOf(InboxList list) {
        list.refreshCounts();
    };

    static void updateCommandStatesOf(InboxList list) {
        list.updateCommandStates();
    };

    static IdentifiedRecord folderOf(InboxList list) {
        return list.folder;
    };

}
