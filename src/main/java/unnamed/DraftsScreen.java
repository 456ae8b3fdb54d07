/*
 * Shows the messages of one drafts folder in a list and lets the user open, delete or leave them.
 * Each store access borrows the folder's MessageStore from MessageStoreManager and hands it back
 * in a finally block. Soft-key commands, touch buttons, mapped key codes and the confirmation
 * dialog's Yes and No buttons all lead into commandAction, openSelected or deleteSelected. The
 * list stays empty until refresh fills it, and until then the Open and Delete commands are not
 * added.
 */
package unnamed;

import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class DraftsScreen extends TitledFormScreen implements CommandListener, ItemActionListener, ActionListener, MembershipListener
{
    /**
     * Close and Folders are added once in the constructor; Open and Delete are added or removed by
     * updateCommandStates as the list fills or empties.
     */
    private Command closeCommand = new Command("Close", Command.EXIT, 500);
    private Command openCommand = new Command("Open", Command.OK, 100);
    private Command foldersCommand = new Command("Folders", Command.SCREEN, 225);
    private Command deleteCommand = new Command("Delete", Command.SCREEN, 150);
    private ImageBarItem deleteButton = null;
    private ImageBarItem foldersButton = null;
    /**
     * Filled by refresh from the store's messages, so store changes made through saveDraft, remove
     * or removeMessage show up only after the next refresh; deletes made from this screen also
     * update the list directly.
     */
    private MessageListView messageList = null;
    /**
     * Key passed to every borrowStore call, so it picks the one store this screen reads and
     * writes.
     */
    private IdentifiedRecord folder;
    /**
     * Built on the first confirmed delete and reused afterwards; only its text changes from one
     * message to the next.
     */
    private MessageDialog confirmDialog = null;
    private HighlightButton yesButton = null;
    private HighlightButton noButton = null;

    /**
     * Touch buttons exist only on devices where DeviceInfo.isOldModel() is true; elsewhere
     * deleteButton and foldersButton stay null and every use checks for that.
     */
    public DraftsScreen(GameCanvasHost commandHost, AccountSettings accountSettings, IdentifiedRecord folder) {
        super(commandHost, accountSettings);
        this.folder = folder;
        super.canvas.addCommand2(this, this.closeCommand);
        super.canvas.addCommand2(this, this.foldersCommand);
        // The row layout is chosen from the row-display setting and the canvas width at
        // construction time.
        this.messageList = new MessageListView(MessageListView.isDisplayable(settings.messageRowDisplay, ((Displayable) super.canvas).getWidth()));
        AppController.addListener(this.messageList);
        if (DeviceInfo.isOldModel()) {
            this.deleteButton = new ImageBarItem(IconCache.instance.getImage(InboxList.ICON_DELETE), IconCache.instance.getImage(InboxList.ICON_DELETE_DISABLED), this);
            this.messageList.updatePreview(this.deleteButton, false);
            this.foldersButton = new ImageBarItem(IconCache.instance.getImage(InboxList.ICON_FOLDER_TOUCH), this);
            this.messageList.updatePreview(this.foldersButton, false);
        }
        super.getRootLayer().addAt(this.messageList, 100);
        // The screen listens both to the list itself, as a MembershipListener, and to the new
        // InputStateMachine set as the list's owner.
        this.messageList.addActionListener((MembershipListener) this);
        this.messageList.setOwner(new InputStateMachine());
        this.messageList.getOwner().addListener(this);
    }

    /**
     * Keeps Open, Delete and the delete button in step with whether the list holds any message, so
     * that Open and Delete are offered only while there is something to act on; it runs after each
     * fill and each delete.
     */
    private void updateCommandStates() {
        if (!this.messageList.isEmpty()) {
            super.canvas.addCommand2(this, this.openCommand);
            super.canvas.addCommand2(this, this.deleteCommand);
            if (this.deleteButton != null) {
                this.deleteButton.setEnabled(true);
                return;
            }
            return;
        }
        super.canvas.removeCommand2(this, this.openCommand);
        super.canvas.removeCommand2(this, this.deleteCommand);
        if (this.deleteButton != null) {
            this.deleteButton.setEnabled(false);
        }
    }

    protected final String getTitle() {
        return "Mobile Drafts";
    }

    protected final boolean showsTitle() {
        return true;
    }

    /**
     * Applies a newly delivered font to both the title and the message rows.
     */
    public final void onResult(AbstractFont font) {
        super.titleItem.setFont(font);
        this.messageList.setFont(font);
    }

    /**
     * A uid of -1 or lower (ComposeView's temporary draft ids) marks a draft: it gets status 7 and
     * the current time and is added in place of its stored copy, so the list shows what was saved
     * last. Any other uid overwrites the stored copy. Store failures are only printed, so the caller
     * is not told.
     */
    public final void saveDraft(OutgoingMessage message2) {
        MessageStore mailStore = null;
        if (message2.getUid() <= -1) {
            message2.setStatus(7);
            message2.setDate(new Date());
            try {
                mailStore = MessageStoreManager.borrowStore(this.folder);
                mailStore.removeMessage2(message2.getUid());
                mailStore.addMessage(message2);
            } catch (MailStoreException e) {
                e.printStackTrace();
            } finally {
                if (mailStore != null) {
                    MessageStoreManager.returnStore(mailStore);
                }
            }
        } else {
            try {
                mailStore = MessageStoreManager.borrowStore(this.folder);
                mailStore.saveMessage(message2);
            } catch (MailStoreException e2) {
                e2.printStackTrace();
            } finally {
                if (mailStore != null) {
                    MessageStoreManager.returnStore(mailStore);
                }
            }
        }
    }

    /**
     * Deletes the stored message with uid i from this folder without touching the on-screen list,
     * so the change shows only after a later refresh; a store error is only printed.
     */
    public final void remove(int i) {
        MessageStore mailStore = null;
        try {
            mailStore = MessageStoreManager.borrowStore(this.folder);
            mailStore.removeMessage2(i);
        } catch (MailStoreException e) {
            e.printStackTrace();
        } finally {
            if (mailStore != null) {
                MessageStoreManager.returnStore(mailStore);
            }
        }
    }

    /**
     * Works like remove but matches by message object instead of uid; errors are only printed.
     */
    public final void removeMessage(BaseMessage mailMessage) {
        MessageStore mailStore = null;
        try {
            mailStore = MessageStoreManager.borrowStore(this.folder);
            mailStore.removeMessageObject(mailMessage);
        } catch (MailStoreException e) {
            e.printStackTrace();
        } finally {
            if (mailStore != null) {
                MessageStoreManager.returnStore(mailStore);
            }
        }
    }

    /**
     * Reloads the whole list from the store and then recalculates which commands apply; if the
     * store cannot be borrowed, the list and the commands stay as they were.
     */
    public final void refresh() {
        MessageStore mailStore = null;
        try {
            mailStore = MessageStoreManager.borrowStore(this.folder);
            this.messageList.populateList(mailStore.getMessages(), true, this);
            updateCommandStates();
        } catch (MailStoreException e) {
            e.printStackTrace();
        } finally {
            if (mailStore != null) {
                MessageStoreManager.returnStore(mailStore);
            }
        }
    }

    /**
     * Returns the store's message Vector, or null when the store fails, with the error logged, so
     * callers must handle null.
     */
    public final Vector getDrafts() {
        Vector vector = null;
        MessageStore mailStore = null;
        try {
            mailStore = MessageStoreManager.borrowStore(this.folder);
            vector = mailStore.getMessages();
        } catch (MailStoreException e) {
            AppLog.logErrorWithThrowable("Getting draft messages.", e);
        } finally {
            if (mailStore != null) {
                MessageStoreManager.returnStore(mailStore);
            }
        }
        return vector;
    }

    /**
     * No action is taken for this event.
     */
    public final void itemRemoved(InputEvent commandEvent2) {
    }

    public final void itemAdded(InputEvent commandEvent2) {
        // The event is mapped to an action code: 1 and 2 page up and down, 3 and 4 jump to top and
        // bottom, 10 opens and 11 deletes the selection; any other code is ignored.
        switch (KeyCodeMapper.mapKeyToCode(commandEvent2)) {
            case 1:
                this.messageList.pageUp();
                return;
            case 2:
                this.messageList.pageDown();
                return;
            case 3:
                this.messageList.scrollToTop();
                return;
            case 4:
                this.messageList.scrollToBottom();
                return;
            case 10:
                openSelected();
                return;
            case 11:
                deleteSelected();
                break;
            default:
                break;
        }
    }

    /**
     * Does nothing without a selection. With confirmDeletions on, it only shows the dialog, and
     * the actual delete waits for the Yes command in commandAction; otherwise it deletes from
     * store and list at once.
     */
    private void deleteSelected() {
        if (this.messageList.getSelectedMessage() != null) {
            SyncItem selectedMessage;
            if (super.settings.confirmDeletions) {
                String subject = this.messageList.getSelectedMessage().getSubject();
                // At most 20 characters of the subject are quoted: a 35-character subject shows
                // its first 20, a 5-character one shows all 5.
                int min = Math.min(20, subject.length());
                if (this.confirmDialog == null) {
                    this.confirmDialog = new ConfirmDeleteDialog(this, MessageDialog.YES_COMMAND);
                    this.confirmDialog.setLeftCommands(new Command[]{MessageDialog.YES_COMMAND, MessageDialog.NO_COMMAND});
                    // The right side repeats the screen's Open, Delete and Folders commands.
                    this.confirmDialog.setRightCommands(new Command[]{this.openCommand, this.deleteCommand, this.foldersCommand});
                    this.yesButton = new HighlightButton("Yes", this);
                    this.noButton = new HighlightButton("No", this);
                    this.confirmDialog.addItem(this.yesButton);
                    this.confirmDialog.addItem(this.noButton);
                }
                this.confirmDialog.setText(new StringBuffer().append("Are you sure you want to delete '").append(subject.substring(0, min)).append("'?").toString());
                // Shown over the current panel with a 20-pixel inset: on a 240-pixel-wide canvas
                // the dialog is 200 wide and starts at x 20.
                this.confirmDialog.showPopup(((GameCanvasHost) AppController.getMainCanvas()).getCurrentPanel(), ((GameCanvasHost) AppController.getMainCanvas()).getCurrentPanel(), 20, 20, ((Displayable) AppController.getMainCanvas()).getWidth() - 40, true);
                return;
            }
            selectedMessage = this.messageList.getSelectedMessage();
            MessageStore mailStore = null;
            try {
                mailStore = MessageStoreManager.borrowStore(this.folder);
                mailStore.removeMessageObject(selectedMessage);
            } catch (MailStoreException e) {
                AppLog.logError(new StringBuffer().append("Unexpected exception borrowing draftsFolder store.\r\n").append(e.getMessage()).toString());
            } finally {
                if (mailStore != null) {
                    MessageStoreManager.returnStore(mailStore);
                }
            }
            // The list entry is removed after the store call, and commands are then recalculated
            // so an emptied list drops Open and Delete.
            this.messageList.removeMessage(selectedMessage);
            updateCommandStates();
        }
    }

    private void openSelected() {
        if (this.messageList.getSelectedMessage() != null) {
            MessageStore mailStore = null;
            try {
                mailStore = MessageStoreManager.borrowStore(this.folder);
                // The list entry only supplies the uid; the full message is read again from the
                // store and cast to OutgoingMessage before the compose view resumes it.
                OutgoingMessage message2 = (OutgoingMessage) mailStore.getMessage2(this.messageList.getSelectedMessage().getUid());
                AppController.getComposeView().resumeMessage(message2);
                // transitionTo(13) runs only after resumeMessage has handed over the draft; a
                // store error skips both.
                AppController.transitionTo(13);
            } catch (MailStoreException e) {
                e.printStackTrace();
            } finally {
                if (mailStore != null) {
                    MessageStoreManager.returnStore(mailStore);
                }
            }
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        // List selection and the Open command share one path.
        if (command == List.SELECT_COMMAND || command == this.openCommand) {
            openSelected();
        } else if (command == this.foldersCommand) {
            // Folders and Close lead to the same transition.
            AppController.transitionTo(19);
        } else if (command == this.closeCommand) {
            AppController.transitionTo(19);
        } else if (command == this.deleteCommand) {
            deleteSelected();
        } else if (command == MessageDialog.YES_COMMAND) {
            SyncItem selectedMessage = this.messageList.getSelectedMessage();
            MessageStore mailStore = null;
            try {
                mailStore = MessageStoreManager.borrowStore(this.folder);
                mailStore.removeMessageObject(selectedMessage);
            } catch (MailStoreException e) {
                e.printStackTrace();
            } finally {
                if (mailStore != null) {
                    MessageStoreManager.returnStore(mailStore);
                }
            }
            this.messageList.removeMessage(selectedMessage);
            updateCommandStates();
            this.confirmDialog.hide();
            PopupDialog.resetScroll();
        } else if (command == MessageDialog.NO_COMMAND) {
            // No only closes the dialog and leaves the message in place.
            this.confirmDialog.hide();
            PopupDialog.resetScroll();
        }
    }

    /**
     * Returns true when one of the touch buttons was pressed; any other component opens the
     * selection and returns false.
     */
    public final boolean handleButtonPress(Component uiComponent) {
        if (uiComponent == this.deleteButton) {
            commandAction(this.deleteCommand, null);
        } else if (uiComponent == this.foldersButton) {
            commandAction(this.foldersCommand, null);
        } else {
            openSelected();
            return false;
        }
        return true;
    }

    /**
     * The screen offers no menu, refresh or open-message actions through these three queries; each
     * answers false.
     */
    public final boolean canShowMenu() {
        return false;
    }

    public final boolean canRefresh() {
        return false;
    }

    public final boolean canOpenMessage() {
        return false;
    }

    /**
     * Routes the dialog's touch buttons through commandAction so they share the Yes and No
     * handling with the soft-key commands; other buttons are ignored.
     */
    public final void actionPerformed(HighlightButton button) {
        if (button == this.yesButton) {
            commandAction(MessageDialog.YES_COMMAND, null);
        } else if (button == this.noButton) {
            commandAction(MessageDialog.NO_COMMAND, null);
        }
    }
}
