/*
 * Shows one mail message on a scrolling form. The form holds a header panel (To, Cc, Received,
 * From and subject rows), a body widget that is either a plain text area or an HTML browser view,
 * and a truncation notice, plus an icon toolbar on old devices. setMessage stores the message,
 * marks it read and calls populate, which rebuilds the soft commands, swaps the body widget when
 * the content type needs it, and refills the header rows, recording in linkTargets and
 * recipientMap which rows stand for which address. Commands, toolbar icons, dialog buttons and
 * mapped keys all end in commandAction, which hands work to other screens through AppController.
 * Focusing a named address row queues a PendingAction in tooltipQueue for a scheduled
 * MessageDrawer task, and clearTooltips marks or drops those entries.
 */
package unnamed;

import java.io.IOException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.content.Invocation;
import javax.microedition.content.Registry;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class MessageViewer extends TitledFormScreen implements
    CommandListener, ItemActionListener, MembershipListener,
    ValueListener,
    ComponentListener, MenuUtil,
    ActionListener,
    PathPickListener,
    PageEventListener {

    /**
     * Reassigned by every constructor call, so it refers to the most recently built viewer.
     */
    public static MessageViewer instance = null;

    /**
     * Message on screen; stays null until setMessage runs. The reply, forward and meeting branches
     * of commandAction test it for null before use.
     */
    private BaseMessage currentMessage = null;

    /**
     * The second Command argument is the MIDP command type (1 SCREEN, 5 HELP, 7 EXIT, 8 ITEM) and
     * the third is its priority, where lower values are placed first in the menu.
     */
    private Command nextCommand = new Command("Next", 1, 130);

    private Command previousCommand = new Command("Previous", 1, 135);

    private Command markUnopenedCommand = new Command("Mark Unopened", 8, 100);

    private Command replyCommand = new Command("Reply", 8, 105);

    private Command replyAllCommand = new Command("Reply All", 8, 110);

    private Command forwardCommand = new Command("Forward", 8, 115);

    private Command moveCommand = new Command("Move", 8, 120);

    private Command deleteCommand = new Command("Delete", 8, 125);

    /**
     * Present only while the shown message has at least one attachment; populate removes it and
     * adds it back when needed.
     */
    private Command attachmentsCommand = new Command("Attachments", 1, 150);

    private Command closeCommand = new Command("Close", 7, 500);

    /**
     * Follow link and Add Contact are removed by populate and return only while a link or an
     * address row has focus.
     */
    private Command followLinkCommand = new Command("Follow link", 8, 450);

    private Command addContactCommand = new Command("Add Contact", 8, 460);

    private Command helpCommand = new Command("Help", 5, 490);

    /**
     * For type 6 messages populate offers these three in place of Reply, Reply All and Forward.
     */
    private Command acceptMeetingCommand = new Command("Accept Meeting", 1, 105);

    private Command declineMeetingCommand = new Command("Decline Meeting", 1, 110);

    private Command tentativeCommand = new Command("Tentatively Accept", 1, 115);

    /**
     * Visible only on old models. The ImageBarItem fields below are created only in that case and
     * otherwise stay null.
     */
    private ItemListContainer toolbar = new ItemListContainer();

    private ImageBarItem replyActionItem = null;

    private ImageBarItem deleteActionItem = null;

    private ImageBarItem moveActionItem = null;

    private ImageBarItem nextActionItem = null;

    private ImageBarItem previousActionItem = null;

    /**
     * Built on the first press of the reply toolbar icon, together with cancelCommand and the
     * HighlightButtons below, and reused afterwards.
     */
    private PopupDialog actionDialog = null;

    private Command cancelCommand = null;

    private HighlightButton replyItem = null;

    private HighlightButton replyAllItem = null;

    private HighlightButton forwardItem = null;

    private HighlightButton acceptItem = null;

    private HighlightButton declineItem = null;

    private HighlightButton tentativeItem = null;

    private HighlightButton cancelItem = null;

    /**
     * Holds headerPanel, bodyText and truncatedNotice in that order. applySettings and populate
     * both rebuild it so that the notice stays under the body.
     */
    private Component bodyContainer = new Component();
    private Component rootContainer = new Component(new DockLayout());
    /**
     * Static, so every viewer shares one header panel; getHeaderPanel and getBodyScroller expose
     * it and the scroller to other classes.
     */
    private static Panel headerPanel = new Panel();
    /**
     * Either a LargeTextArea or a BrowserView, depending on the HTML setting and on the content
     * type of the last message shown.
     */
    private UiListItem bodyText = null;
    private static ScrollPane bodyScroller = null;
    private TextItem truncatedNotice = null;
    /**
     * Maps a header row that shows a display name to the raw address string behind it.
     * onItemFocused queues a tooltip for these rows, and populate clears the map first.
     */
    private Hashtable linkTargets = new Hashtable();
    /**
     * Maps every To, Cc and From row to its Address, so that Add Contact can find the address of
     * the focused row.
     */
    private Hashtable recipientMap = new Hashtable();
    /**
     * PendingAction entries for address tooltips. It is only read or changed inside blocks
     * synchronized on the vector itself.
     */
    Vector tooltipQueue;

    /**
     * Built on the first delete while confirmation is on; later deletes only change its text.
     */
    private MessageDialog confirmDeleteDialog = null;
    private Command confirmYesCommand = null;
    private Command confirmNoCommand = null;
    private HighlightButton confirmYesItem = null;
    private HighlightButton confirmNoItem = null;
    /**
     * Shared by the saved and failed attachment notices; showNotice creates it once and then only
     * changes its text.
     */
    private PopupDialog noticeDialog = null;
    private HighlightButton noticeOkItem = null;
    /**
     * Created for the first download with its progress bar; later downloads reuse it with new
     * text.
     */
    private PopupDialog downloadDialog = null;
    /**
     * Last focused header row found in recipientMap. onSelectionChanged sets it back to null.
     */
    private Component focusedRecipient;

    /**
     * Registers the full command set, builds the body container inside a scroll pane, and docks
     * the scroller and toolbar into rootContainer on the root layer.
     */
    public MessageViewer(GameCanvasHost ownerCanvas, AccountSettings settings) {
        super(ownerCanvas, settings);
        System.currentTimeMillis();

        instance = this;

        // White background and not focusable, so key navigation skips it; populate makes it
        // visible only for truncated messages.
        truncatedNotice = new TextItem("The message has been truncated.");
        truncatedNotice.setColor(7, 0xffffff);
        truncatedNotice.requestPreferredSize();
        truncatedNotice.setFocusable(false);

        // Registers the full command list here; populate later removes every command and adds back
        // only those that fit the message.
        canvas.addCommand2(this, nextCommand);
        canvas.addCommand2(this, previousCommand);
        canvas.addCommand2(this, markUnopenedCommand);
        canvas.addCommand2(this, replyCommand);
        canvas.addCommand2(this, replyAllCommand);
        canvas.addCommand2(this, forwardCommand);
        canvas.addCommand2(this, moveCommand);
        canvas.addCommand2(this, deleteCommand);
        canvas.addCommand2(this, followLinkCommand);
        canvas.addCommand2(this, addContactCommand);
        canvas.addCommand2(this, helpCommand);
        canvas.addCommand2(this, closeCommand);

        bodyContainer.setGap(0, 0);
        bodyContainer.setColor(7, 0xffffff);
        // Focusable so that presses on it reach handleButtonPress, which opens attachments from
        // the attachment row.
        headerPanel.setFocusable(true);

        // Starts as plain text; applySettings or populate may replace it with a BrowserView.
        bodyText = new LargeTextArea("");

        bodyContainer.add(headerPanel);
        bodyContainer.add(bodyText);
        bodyContainer.add(truncatedNotice);
        bodyScroller = new ScrollPane(bodyContainer, 1);
        // The viewer receives the scroller's commands, which end in commandAction.
        bodyScroller.addCommandListener(this);

        rootContainer.setGap(0, 0);

        // Scroller and toolbar share the dock-layout root with different constraints.
        rootContainer.addAt(bodyScroller, -1);

        rootContainer.addAt(toolbar, 0);
        // Only old models get the icon toolbar. Other devices rely on the soft commands and key
        // shortcuts alone.
        if(DeviceInfo.isOldModel()) {
            toolbar.setVisible(true);
            replyActionItem = new ImageBarItem(IconCache.instance
                    .getImage(InboxList.ICON_EMAIL_GO), this);
            toolbar.add(replyActionItem);

            deleteActionItem = new ImageBarItem(IconCache.instance
                    .getImage(InboxList.ICON_DELETE), this);
            toolbar.add(deleteActionItem);

            moveActionItem = new ImageBarItem(IconCache.instance
                    .getImage(InboxList.ICON_MOVE_TO_FOLDER), this);
            toolbar.add(moveActionItem);

            // The next item gets the up arrow and the previous item gets the down arrow.
            nextActionItem = new ImageBarItem(IconCache.instance
                    .getImage(InboxList.ICON_ARROW_UP), this);
            toolbar.add(nextActionItem);

            previousActionItem = new ImageBarItem(IconCache.instance
                    .getImage(InboxList.ICON_ARROW_DOWN), this);
            toolbar.add(previousActionItem);
            toolbar.relayout();
        } else {
            toolbar.setVisible(false);
        }

        Component c = getRootLayer();
        // The viewer listens to the root layer, so toolbar presses arrive in handleButtonPress.
        c.addAt(rootContainer, 100);
        c.addActionListener(this);

        // Created last. clearTooltips synchronizes on this vector and runs at the start of every
        // commandAction, so it must exist before any command arrives.
        tooltipQueue = new Vector();
    }

    protected final String getTitle() {
        return "Message Viewer";
    }

    protected final boolean showsTitle() {
        return false;
    }

    /**
     * Swaps the body widget when the HTML setting flips. The test runs before super.applySettings
     * is called, while super.settings still holds the settings the screen was using. The
     * truncation notice is removed and added again after the new widget so it stays below it.
     * populate may swap the widget again to match a message's content type.
     */
    public final void applySettings(AccountSettings newSettings) {
        if(super.settings.htmlEnabled != newSettings.htmlEnabled) {
            bodyText.invalidate();
            bodyContainer.remove2(bodyText);
            bodyContainer.remove2(truncatedNotice);
            if(newSettings.htmlEnabled) {
                // The viewer registers as the BrowserView's listener.
                bodyText = new BrowserView();
                ((BrowserView)bodyText).addListener(this);
            } else {
                bodyText = new LargeTextArea("");
            }
            bodyText.setFocusable(true);
            bodyText.setColor(7, 0xffffff);
            bodyContainer.add(bodyText);
            bodyContainer.add(truncatedNotice);
            bodyContainer.requestPreferredSize();
            bodyContainer.relayout();
            bodyContainer.repaint();
        }

        super.applySettings(newSettings);
    }

    public static Panel getHeaderPanel() {
        return headerPanel;
    }

    public static ScrollPane getBodyScroller() {
        return bodyScroller;
    }

    /**
     * Redraws the current message when the font criteria change. It calls populate directly rather
     * than setMessage, so the read flag is not set again.
     */
    public final void onResult(AbstractFont criteria) {
        if(currentMessage != null) {
            clearTooltips();
            populate(currentMessage);
        }
    }

    /**
     * Every path first clears pending tooltips. Toolbar icons, dialog buttons and key shortcuts
     * call this method with a null Displayable, which is fine because d is never read.
     */
    public final void commandAction(Command c, Displayable d) {
        clearTooltips();

        if(c == replyCommand) {
            if(currentMessage != null) {
                // Reply, Reply All and Forward do nothing for type 6 messages, which populate
                // gives the meeting commands instead.
                if(currentMessage.getType() == 6) {
                    return;
                }
                bodyText.invalidate();
                // The second editDraft argument is false for Reply and true for Reply All; both
                // then switch to screen 13, the screen every compose path here uses.
                AppController.getComposeView().editDraft(currentMessage, false);
                AppController.transitionTo(13);
            }
        } else if(c == replyAllCommand) {
            if(currentMessage != null) {
                if(currentMessage.getType() == 6) {
                    return;
                }
                bodyText.invalidate();
                AppController.getComposeView().editDraft(currentMessage, true);
                AppController.transitionTo(13);
            }
        } else if(c == forwardCommand) {
            if(currentMessage != null) {
                if(currentMessage.getType() == 6) {
                    return;
                }
                AppController.getComposeView().replyMessage(currentMessage);
                AppController.transitionTo(13);
                bodyText.invalidate();
            }
        } else if(c == markUnopenedCommand) {
            // Leaves the viewer (screen 6, the same target as Close) and then clears the read flag
            // that setMessage had set.
            AppController.transitionTo(6);
            AppController.getInboxScreen().setReadFlag(currentMessage, false);
        } else if(c == deleteCommand) {
            bodyText.invalidate();
            // With confirmation on, shows the dialog and returns; the deletion then happens in the
            // confirmYesCommand branch. Without it, the message is removed at once.
            if(super.settings.confirmDeletions) {
                String subject = currentMessage.getSubject();
                // Caps the subject quoted in the dialog at 20 characters: a 35-character subject
                // shows its first 20, and a 5-character one shows whole. Math.min keeps substring
                // inside the string.
                int summaryLen = Math.min(20, subject.length());
                if(confirmDeleteDialog == null) {
                    confirmYesCommand = new Command("Yes", 1, 100);
                    confirmNoCommand = new Command("No", 7, 105);
                    confirmYesItem = new HighlightButton("Yes", this);
                    confirmNoItem = new HighlightButton("No", this);

                    confirmDeleteDialog = new ConfirmDeleteDialog(this,
                            confirmYesCommand);
                    confirmDeleteDialog.setLeftCommands(new Command[] {
                            confirmYesCommand, confirmNoCommand });
                    confirmDeleteDialog.refresh();
                    confirmDeleteDialog.addItem(confirmYesItem);
                    confirmDeleteDialog.addItem(confirmNoItem);
                }
                confirmDeleteDialog.setText("Are you sure you want to delete '"
                        + subject.substring(0, summaryLen) + "'?");
                confirmDeleteDialog.setRightCommands(PopupDialog.getCommands(this));
                // The popup starts at 20,20 and is canvas width minus 40 wide, leaving a 20-pixel
                // margin on each side; on a 240-pixel canvas it is 200 pixels wide.
                confirmDeleteDialog.showPopup(this, this, 20, 20,
                        AppController.getMainCanvas().getWidth() - 40, true);
                return;
            } else {
                AppController.getInboxScreen().removeMessage(currentMessage);
                // After removal, this runs the previous-command branch, which shows another
                // message if the inbox has one or otherwise leaves the viewer.
                this.commandAction(previousCommand, null);
            }
        } else if(c == confirmYesCommand) {
            confirmDeleteDialog.hide();
            PopupDialog.resetScroll();
            AppController.getInboxScreen().removeMessage(currentMessage);
            this.commandAction(previousCommand, null);
            return;
        } else if(c == confirmNoCommand) {
            confirmDeleteDialog.hide();
            PopupDialog.resetScroll();
            // No keeps the message. The canvas shows panel 14 directly instead of going through
            // AppController.transitionTo.
            canvas.showPanel(14);
            return;
        } else if(c == moveCommand) {
            bodyText.invalidate();
            // Opens folder selection with a FolderPickHandler wrapping this viewer. When the inbox
            // already has a pendingFolder, that folder is passed to the picker before the switch
            // to screen 19.
            AppController.getContactScreen().startSelection(new FolderPickHandler(this));
            if(AppController.getInboxScreen().pendingFolder != null) {
                AppController.getContactScreen().folderChanged(AppController.getInboxScreen().pendingFolder);
            }
            AppController.transitionTo(19);
        } else if(c == attachmentsCommand) {
            bodyText.invalidate();
            AppController.showAttachments(currentMessage.getAttachments());
            AppController.transitionTo(39);
        } else if(c == closeCommand) {
            bodyText.invalidate();
            AppController.transitionTo(6);
        } else if(c == nextCommand) {
            bodyText.invalidate();
            // When the inbox reports another message, it runs inbox action 1 and fireShow so the
            // viewer shows again; otherwise it returns to screen 6.
            if(AppController.getInboxScreen().hasNextMessage()) {
                AppController.getInboxScreen().performAction(1);
                this.fireShow();
            } else {
                AppController.transitionTo(6);
            }
        } else if(c == previousCommand) {
            bodyText.invalidate();
            if(AppController.getInboxScreen().hasPreviousMessage()) {
                AppController.getInboxScreen().performAction(1);
                this.fireShow();
            } else {
                AppController.transitionTo(6);
            }
        } else if(c == acceptMeetingCommand) {
            if(currentMessage != null) {
                bodyText.invalidate();
                // Meeting replies pass a short code to forwardMessage: 1 for accept, 3 for
                // decline, 2 for tentative.
                AppController.getComposeView().forwardMessage(currentMessage, (short) 1);
                AppController.transitionTo(13);
            }
        } else if(c == declineMeetingCommand) {
            if(currentMessage != null) {
                bodyText.invalidate();
                AppController.getComposeView().forwardMessage(currentMessage, (short) 3);
                AppController.transitionTo(13);
            }
        } else if(c == tentativeCommand) {
            if(currentMessage != null) {
                bodyText.invalidate();
                AppController.getComposeView().forwardMessage(currentMessage, (short) 2);
                AppController.transitionTo(13);
            }
        } else if(c == followLinkCommand) {
            // Links are only looked up once populate has set a row height above zero; only an
            // active selected token is followed.
            if(bodyText.getRowHeight() > 0) {
                Token selected = bodyText.getModel();
                if(selected != null && selected.active) {
                    // A mailto link opens compose with its address (empty comment), subject and
                    // body.
                    if(selected instanceof MailtoLink) {
                        AppController.getComposeView().composeTo(
                            new Address(((MailtoLink)selected).getAddress(), ""),
                                ((MailtoLink)selected).getSubject(),
                                ((MailtoLink)selected).getBody());
                        AppController.transitionTo(13);
                    } else {
                        // Any other link uses its string form as the URL, converted by
                        // ContactEditor.toTelUri for tel links. callSerially runs the StringTask
                        // later on the display's event thread.
                        String dataUrl = selected.toString();
                        if(selected instanceof TelLink) {
                            dataUrl = ContactEditor.toTelUri(dataUrl);
                        }
                        canvas.getDisplay().callSerially(new StringTask(dataUrl));
                    }
                }
            }
        } else if(c == addContactCommand) {
            // A focused address row takes priority over a body link. Its address must contain '@'
            // before the contact editor opens.
            if(focusedRecipient != null) {
                Address address = (Address)recipientMap
                        .get(focusedRecipient);
                if(address != null
                        && address.getAddress().indexOf("@") != -1) {
                    AppController.getContactEditor().setMode(2);
                    DirectoryEntry contact = new DirectoryEntry();
                    contact.location = address.getAddress();
                    // A display name such as "Ann Lee Smith" splits at the first space: "Ann" goes
                    // to contact.mobile and "Lee Smith" to contact.email. A name with no space
                    // fills neither field.
                    if(!StringUtil.isBlank(address.getComment())) {
                        // Split the display name at the first space
                        String nameLoc = address.getComment();
                        int idx = nameLoc.indexOf(" ");
                        if(idx != -1) {
                            contact.mobile = nameLoc.substring(0,idx).trim();
                            contact.email = nameLoc.substring(idx).trim();
                        }
                    }
                    AppController.getContactEditor().showContact(contact);
                    AppController.transitionTo(45);
                }
            } else {
                // With no focused address row, falls back to a mailto link selected in the body,
                // which fills only the contact's location.
                if(bodyText.getRowHeight() > 0) {
                    Token selected = bodyText
                            .getModel();
                    if(selected != null && selected instanceof MailtoLink) {
                        AppController.getContactEditor().setMode(2);
                        DirectoryEntry contact = new DirectoryEntry();
                        contact.location = ((MailtoLink)selected).getAddress();
                        AppController.getContactEditor().showContact(contact);
                        AppController.transitionTo(45);
                    }
                }
            }
        } else if(c == helpCommand) {
            AppController.showHelp(ErrorCodes.CODE_MESSAGE_VIEWER);
        } else if(c == PopupDialog.okCommand) {
            noticeDialog.hide();
            PopupDialog.resetScroll();
            AppController.transitionTo(14);
        } else if(c == AppController.getInboxScreen().setFlagCommand
                || c == AppController.getInboxScreen().completeFlagCommand
                || c == AppController.getInboxScreen().clearFlagCommand) {
            updateDetails();
        } else if(c == cancelCommand) {
            actionDialog.hide();
            PopupDialog.resetScroll();
        }
    }

    /**
     * Runs inbox action 7, then re-picks the flag commands and the flag icon for the current
     * message and lays the root layer out again.
     */
    private void updateDetails() {
        AppController.getInboxScreen().performAction(7);
        updateFlagCommands(canvas, this, currentMessage);
        Image icon = MessageItem.flagIconFor(currentMessage);
        headerPanel.getFooter().setIcon(icon);
        headerPanel.getFooter().requestPreferredSize();
        headerPanel.requestPreferredSize();
        Component root = getRootLayer();
        root.requestPreferredSize();
        root.repaint();
    }

    /**
     * The order matters: the message is stored first so handlers see it, marked read, and then
     * drawn.
     */
    public final void setMessage(BaseMessage message) {
        currentMessage = message;
        AppController.getInboxScreen().setReadFlag(message, true);
        populate(message);
    }

    /**
     * Rebuilds the whole screen for one message: commands, body widget, header rows, attachment
     * row, fonts, body text and scroll position. MethodTrace logs entry here, and the finally
     * block logs exit even if drawing throws.
     */
    private void populate(BaseMessage message) {

        MethodTrace op = new MethodTrace("MessageViewer", "populate");
        op.logEntry();

        try {
            // Remove stale links
            linkTargets.clear();

            final BaseMessage messageCopy = message;

            Command[] allCommands;
            // Removes every command from a copied array, so the loop is not affected if
            // removeCommand2 changes the vector that getCommands returned.
            Vector commands = canvas.getCommands(this);
            allCommands = new Command[commands.size()];
            commands.copyInto(allCommands);
            for(int i = 0; i < allCommands.length; i++) {
                canvas.removeCommand2(this, allCommands[i]);
            }
            // Base commands that every message gets, added back in a fixed order.
            canvas.addCommand2(this, nextCommand);
            canvas.addCommand2(this, previousCommand);
            canvas.addCommand2(this, helpCommand);
            canvas.addCommand2(this, closeCommand);

            canvas.addCommand2(this, markUnopenedCommand);
            canvas.addCommand2(this, moveCommand);
            canvas.addCommand2(this, deleteCommand);

            if(messageCopy.getType() == 6) {
                canvas.addCommand2(this, acceptMeetingCommand);
                canvas.addCommand2(this, declineMeetingCommand);
                canvas.addCommand2(this, tentativeCommand);
            } else {
                canvas.addCommand2(this, replyCommand);
                canvas.addCommand2(this, replyAllCommand);
                canvas.addCommand2(this, forwardCommand);
            }

            // Adds exactly one of the inbox's set, clear or complete flag commands for this
            // message.
            updateFlagCommands(canvas, this, messageCopy);
            // These three return only under conditions. attachmentsCommand comes back below when
            // the message has attachments. followLinkCommand and addContactCommand come back
            // through updateLinkCommands and onItemFocused.
            canvas.removeCommand2(this, attachmentsCommand);
            canvas.removeCommand2(this, followLinkCommand);
            canvas.removeCommand2(this, addContactCommand);

            // Content type 2 needs a BrowserView and type 1 a LargeTextArea; any other type keeps
            // the current widget. For example, with a text area showing, a type 2 message builds a
            // browser view and rebuild becomes true.
            UiListItem newText = bodyText;
            boolean rebuild = false;

            if(message.contentType == 2
                    && bodyText instanceof LargeTextArea) {
                newText = new BrowserView();
                ((BrowserView)newText).addListener(this);
                rebuild = true;
            } else if(message.contentType == 1
                    && bodyText instanceof BrowserView) {
                newText = new LargeTextArea("");
                rebuild = true;
            }

            if(rebuild) {
                newText.setFocusable(true);
                newText.setColor(7, 0xffffff);
                // The new widget gets its own InputStateMachine and listens to it.
                newText.setOwner(new InputStateMachine());
                newText.getOwner().addListener(newText);
                bodyText = newText;

                // Clears and re-adds all three children so the order stays header, body, notice.
                bodyContainer.removeAll();
                bodyContainer.add(headerPanel);
                bodyContainer.add(bodyText);
                bodyContainer.add(truncatedNotice);
            }

            // Build the header panel
            headerPanel.getFooter().removeAll();
            headerPanel.getHeader().removeAll();
            headerPanel.setListener(null);
            headerPanel.setCurrent(null);

            // Categories fill the To rows. A row shows the display name when it is non-blank and
            // differs from the address; only those rows get an action listener and a linkTargets
            // entry, so a tooltip can reveal the hidden address.
            Enumeration categories = message.getCategories().elements();
            while(categories.hasMoreElements()) {
                Component toRow;
                Address address = (Address)categories.nextElement();
                if(!StringUtil.isBlank(address.getComment()) &&
                        !address.getComment().equals(address.getAddress())) {
                    toRow = headerPanel.getHeader().addRow("To: ", address
                        .getComment(), false);
                    toRow.addActionListener(this);
                    linkTargets.put(toRow, address.getAddress());
                } else {
                    toRow = headerPanel.getHeader().addRow("To: ", address
                        .getAddress(), false);
                }
                toRow.addComponentListener(this);
                recipientMap.put(toRow, address);
            }

            // getRecipients(1) fills the Cc rows under the same display-name rule.
            Enumeration recipients = message.getRecipients(1).elements();
            while(recipients.hasMoreElements()) {
                Component ccRow;
                Address address = (Address)recipients.nextElement();
                if(!StringUtil.isBlank(address.getComment()) &&
                        !address.getComment().equals(address.getAddress())) {
                    ccRow = headerPanel.getHeader().addRow("Cc: ", address
                            .getComment(), false);
                    ccRow.addActionListener(this);
                    linkTargets.put(ccRow, address.getAddress());
                } else {
                    ccRow = headerPanel.getHeader().addRow("Cc: ", address
                            .getAddress(), false);
                }
                ccRow.addComponentListener(this);
                recipientMap.put(ccRow, address);
            }

            // The received time is shown in the device's default time zone as "dd MMM yyyy "
            // followed by the 12- or 24-hour time pattern chosen in settings.
            Calendar time = Calendar.getInstance();
            TimeZone tz = TimeZone.getDefault();
            time.setTime(message.getDate());
            time.setTimeZone(tz);
            String format = "dd MMM yyyy "
                    + BaseScreen.timeFormat(super.settings.twentyFourHourDisplay);
            headerPanel
                    .getHeader()
                    .addRow("Received: ",
                            DateUtil.format(time.getTime(), format), false);
            headerPanel.getHeader().requestPreferredSize();

            // The From row goes in the footer, under the same display-name rule as the To and Cc
            // rows.
            Component fromRow;
            if(!StringUtil.isBlank(message.getFrom().getComment()) &&
                    !message.getFrom().getComment().equals(message.getFrom().getAddress())) {
                fromRow = headerPanel.getFooter().addRow("From: ",
                        message.getFrom().getComment(), false);
                fromRow.addActionListener(this);
                linkTargets.put(fromRow, message.getFrom().getAddress());
            } else {
                fromRow = headerPanel.getFooter().addRow("From: ",
                        message.getFrom().getAddress(), false);
            }
            fromRow.addComponentListener(this);
            recipientMap.put(fromRow, message.getFrom());

            Image icon = MessageItem.flagIconFor(message);
            headerPanel.getFooter().setHeading(message.getSubject(), icon, true,
                    true);
            headerPanel.setFooter(headerPanel.getFooter());
            bodyContainer.setFocus(headerPanel);

            Component list;
            Vector attachments = message.getAttachments();
            int attachmentCount = attachments.size();
            // One attachment shows its label; three show "(3) attachments". That row becomes
            // headerPanel's current row with the viewer as listener, which handleButtonPress
            // checks to open the attachment list.
            if(attachmentCount > 0) {
                if(attachmentCount == 1) {
                    FileAttachment a = (FileAttachment)attachments.elementAt(0);
                    list = headerPanel.getFooter().addRow("", a.getLabel(),
                            false);
                } else {
                    list = headerPanel.getFooter().addRow("",
                            "(" + attachmentCount + ") attachments", false);
                }
                canvas.addCommand2(this, attachmentsCommand);
                headerPanel.setListener(this);
                headerPanel.setCurrent(list);
            }

            headerPanel.getFooter().requestPreferredSize();
            headerPanel.requestPreferredSize();

            // Update the body text screen real estate
            Font defaultFont = Font.getDefaultFont();
            SystemFont bodyFont = new SystemFont(defaultFont.getFace(), defaultFont
                    .getStyle(), defaultFont.getSize());
            bodyText.setFont(bodyFont);
            int rowHeight = bodyFont.getHeight() + 2;
            bodyScroller.setScrollStep(rowHeight);
            bodyText.setRowHeight(rowHeight);
            bodyText.setVisible(true);

            // Types 1 and 12, and any unlisted type, show the raw content. Type 6 shows the
            // meeting request description, and 7 to 10 the response description. If the meeting
            // request is null, the error is logged and setText is not called, so bodyText keeps
            // its earlier text.
            switch(message.getType()) {
                case 1:
                case 12:
                    bodyText.setText(message.getContent());
                    break;
                case 6:
                    if(message.getMeetingRequest() != null) {
                        String text = message.getMeetingRequest().describeRequest(message);
                        bodyText.setText(text);
                    } else {
                        AppLog.logError("Null meeting request for message: " + message.getRecurrence());
                    }
                    break;
                case 7:
                case 8:
                case 9:
                case 10:
                    if(message.getMeetingRequest() != null) {
                        String text = message.getMeetingRequest().describeResponse(message);
                        bodyText.setText(text);
                    } else {
                        AppLog.logError("Null meeting request for response: " + message.getRecurrence());
                    }
                    break;
                default:
                    bodyText.setText(message.getContent());
                    break;
            }

            // Space left on the canvas after the footer and body. With a 320-pixel canvas, an
            // 80-pixel footer and a 200-pixel body it is 40, so the selected index becomes 240; a
            // body taller than the canvas skips this.
            int caretOverflow = canvas.getHeight() - (headerPanel.getFooter().getHeight() + bodyText.getHeight());
            if(caretOverflow > 0) {
                bodyText.setSelectedIndex(bodyText.getHeight()+caretOverflow);
            }
            bodyText.requestPreferredSize();
            truncatedNotice.setVisible(message.isTruncated());
            bodyContainer.relayout();
            // Scrolls down by the height of the header section.
            bodyScroller.scrollTo(headerPanel.getHeaderHeight(), 16);
            Component root = getRootLayer();
            root.requestPreferredSize();
            root.repaint();

        } finally {
            op.exit();
        }
    }

    /**
     * Acts only when the attachments screen has a CommandForm carrying a FileAttachment in focus.
     * It then starts a download to the given path without opening the file afterwards.
     */
    public final void onStatusUpdate(String text) {
        Component focused = AppController.getAttachmentsScreen().focusedComponent();
        if(focused != null && focused instanceof CommandForm
                && ((CommandForm)focused).userData instanceof FileAttachment) {
            startAttachmentDownload(text, false,
                    (FileAttachment)((CommandForm)focused).userData);
        }
    }

    /**
     * A null path only switches to screen 14. Otherwise it shows the progress popup, stores
     * openAfterDownload, path and name in a SettingsStore, and passes it to storeAttachment with
     * this viewer as listener; onValueChanged or onTextChanged then reports the result.
     */
    public final void startAttachmentDownload(String text,
            boolean openAfterSave, FileAttachment a) {
        if(text != null) {
            AppController.transitionTo(14);
            if(downloadDialog == null) {
                downloadDialog = new PopupDialog("Downloading attachment "
                        + a.getName() + ", please wait...");
                int popupWidth = AppController.getMainCanvas().getWidth() - 40;
                // The bar is 20 pixels narrower than the popup: on a 240-pixel canvas the popup is
                // 200 wide and the bar 180.
                ProgressBar progress = new ProgressBar(popupWidth - 20,
                        ProgressBar.STYLE_ANIMATED);
                progress.setColors(0xb1ddff, 0);
                downloadDialog.setCustomContent(progress);
                downloadDialog.setAlertType(AlertType.INFO);
            } else {
                downloadDialog.setText("Downloading attachment " + a.getName()
                        + ", please wait...");
            }
            downloadDialog.setRightCommands(PopupDialog.getCommands(this));
            downloadDialog
                    .showPopup(this, this, 20, 20, AppController.getMainCanvas().getWidth() - 40,
                            true);

            SettingsStore ss = new SettingsStore();
            ss.setBoolean("openAfterDownload", openAfterSave);
            ss.setString("path", text);
            ss.setString("name", a.getName());

            AppController.storeAttachment(a, text, a.getName(), this,
                    ss);
        } else {
            AppController.transitionTo(14);
        }
    }

    /**
     * Concerns only rows in linkTargets: if any child of the row still holds focus, pending
     * tooltips are cleared.
     */
    public final void itemRemoved(InputEvent e) {
        if(linkTargets.containsKey(e.target)) {
            Component[] children = e.target.getChildren();
            for(int i = 0; i < children.length; i++ ) {
                if(children[i].isFocusedLeaf()) {
                    clearTooltips();
                    break;
                }
            }
        }
    }

    /**
     * Events with data2 6 and 1 go to the body first; if the body can no longer take focus or
     * selection, the scroller moves by one step instead (down for 6, up for 1). Other keys go
     * through KeyCodeMapper.
     */
    public final void itemAdded(InputEvent e) {
        if(e.data2 == 6) {
            bodyText.handleEvent(e);
            if(!bodyText.isFocusable2()) {
                bodyScroller.scrollTo(bodyScroller.getScrollY()
                        + bodyScroller.getScrollStep(), 16);
            }
        } else if(e.data2 == 1) {
            bodyText.handleEvent(e);
            if(!bodyText.isSelectable()) {
                bodyScroller.scrollTo(bodyScroller.getScrollY()
                        - bodyScroller.getScrollStep(), 16);
            }
        } else {
            switch(KeyCodeMapper.mapKeyToCode(e)) {
                // Codes 1 and 2 page by the scroller's height: from scrollY 300 with a 250-pixel
                // view, code 1 goes to 50. Code 3 goes to the top and 4 to the bottom of
                // bodyContainer.
                case 1:
                    clearTooltips();
                    bodyText.handleEvent(e);
                    bodyScroller.scrollTo(bodyScroller.getScrollY()
                            - bodyScroller.getHeight(), 16);
                    break;
                case 2:
                    clearTooltips();
                    bodyText.handleEvent(e);
                    bodyScroller.scrollTo(bodyScroller.getScrollY()
                            + bodyScroller.getHeight(), 16);
                    break;
                case 3:
                    clearTooltips();
                    bodyText.handleEvent(e);
                    bodyScroller.scrollTo(0, 16);
                    break;
                case 4:
                    clearTooltips();
                    bodyText.handleEvent(e);
                    bodyScroller.scrollTo(bodyContainer.getHeight(), 16);
                    break;
                // The remaining codes are shortcuts that call commandAction with a matching
                // command; code 19 refreshes the flag details.
                case 12:
                    clearTooltips();
                    commandAction(nextCommand, null);
                    break;
                case 13:
                    clearTooltips();
                    commandAction(previousCommand, null);
                    break;
                case 6:
                    clearTooltips();
                    commandAction(replyCommand, null);
                    break;
                case 7:
                    clearTooltips();
                    commandAction(replyAllCommand, null);
                    break;
                case 8:
                    clearTooltips();
                    commandAction(forwardCommand, null);
                    break;
                case 11:
                    clearTooltips();
                    commandAction(deleteCommand, null);
                    break;
                case 10:
                    clearTooltips();
                    commandAction(followLinkCommand, null);
                    break;
                case 9:
                    clearTooltips();
                    commandAction(markUnopenedCommand, null);
                    break;
                case 15:
                    clearTooltips();
                    commandAction(moveCommand, null);
                    break;
                case 19:
                    clearTooltips();
                    updateDetails();
                    break;
                default:
                    break;
            }
        }
    }

    public final void onRemoved(SettingsStore settings) { }

    public final void onValueChanged(SettingsStore settings, Object value) {
        String path = (String)value;
        boolean openAfterSave = settings.getBoolean("openAfterDownload");
        downloadDialog.hide();
        PopupDialog.resetScroll();
        if(openAfterSave) {
            try {
                showNotice("Attachment saved as:\r\n" + path);
                Invocation i = new Invocation("file://localhost/" + path);
                i.setResponseRequired(false);
                i.setAction("open");
                Registry reg = Registry.getRegistry("com.melreno.bramble.BrambleMidlet");
                reg.invoke(i);
            } catch(IOException ex) {
                AppLog.logErrorWithThrowable("Saving attachment", ex);
            }
        } else {
            showNotice("Attachment saved as:\r\n" + path);
        }
    }

    /**
     * Shows the failure text passed back by the save.
     */
    public final void onTextChanged(SettingsStore settings, String value) {
        showNotice("Downloading attachment failed: " + value);
    }

    /**
     * Builds the notice dialog once. Its OK button and okCommand both reach the okCommand branch
     * of commandAction.
     */
    private void showNotice(String text) {
        if(noticeDialog == null) {
            noticeDialog = new PopupDialog(text);
            noticeDialog.setAlertType(AlertType.INFO);
            noticeDialog.setLeftCommands(new Command[] { PopupDialog.okCommand });
            noticeOkItem = new HighlightButton("OK", this);
            noticeDialog.addItem(noticeOkItem);
        } else {
            noticeDialog.setText(text);
        }
        noticeDialog.setRightCommands(PopupDialog.getCommands(this));
        noticeDialog.showPopup(this, this, 20, 20,
            AppController.getMainCanvas().getWidth() - 40, true);
    }

    /**
     * Removes both link commands first, so repeated calls never leave stale ones. Follow link
     * returns for any selected link; Add Contact only when the selected body token is a mailto
     * link.
     */
    public final void updateLinkCommands(boolean isLinkSelected) {
        canvas.removeCommand2(this, followLinkCommand);
        canvas.removeCommand2(this, addContactCommand);
        if(isLinkSelected) {
            canvas.addCommand2(this, followLinkCommand);
            if(bodyText.getRowHeight() > 0 ) {
                Token selected = bodyText.getModel();
                if(selected != null && selected instanceof MailtoLink) {
                    canvas.addCommand2(this, addContactCommand);
                }
            }
        }
    }

    /**
     * Pending tooltips are cleared when p.first is 2 or 3.
     */
    public final void onStateChanged(Triple p) {
        if(p.first == 3 || p.first == 2) {
            clearTooltips();
        }
    }

    /**
     * This screen answers false for opening messages, showing the menu and refreshing.
     */
    public final boolean canOpenMessage() {
        return false;
    }

    public final boolean canShowMenu() {
        return false;
    }

    public final boolean canRefresh() {
        return false;
    }

    /**
     * Hands the URL to the MIDlet's platformRequest; a ConnectionNotFoundException is only logged.
     */
    public final void onEvent(String url, Object line) {
        try {
            AppController.getMidlet().platformRequest(url);
        } catch(ConnectionNotFoundException ex) {
            AppLog.logErrorWithThrowable("Performing plaform request from message viewer", ex);
        }
    }

    /**
     * Walks the queue from the end so removeElementAt never shifts an entry that has not been
     * visited yet. Entries in state 3 are dropped and the rest set to 2. A MessageDrawer task is
     * enqueued only if entries remain and none was already in state 0 or 2; for example, a single
     * state-1 entry becomes 2 and gets a task, while a state-0 entry does not.
     */
    private void clearTooltips() {
        synchronized(tooltipQueue) {
            boolean pendingRemoval = false;
            PendingAction a;
            for(int i = tooltipQueue.size() - 1; i >= 0; i-- ) {
                a = (PendingAction)tooltipQueue.elementAt(i);
                if(a.state == 3) {
                    tooltipQueue.removeElementAt(i);
                } else {
                    if(a.state == 0
                            || a.state == 2) {
                        pendingRemoval = true;
                    }
                    a.state = 2;
                }
            }
            if(tooltipQueue.size() > 0 && !pendingRemoval) {
                TaskQueue.getInstance().enqueue("MessageViewer.clearTooltip",
                        new MessageDrawer(this), null, 2, 0L, 50);
            }
        }
    }

    /**
     * Always removes Follow link. An address row is remembered and gets Add Contact. A row with a
     * hidden address clears old tooltips and queues a new PendingAction, but a MessageDrawer task
     * is scheduled only when that entry is alone in the queue; entries left in state 2 by
     * clearTooltips make the size larger and skip scheduling.
     */
    public final void onItemFocused(Component focus) {
        canvas.removeCommand2(this, followLinkCommand);
        if(recipientMap.containsKey(focus)) {
            focusedRecipient = focus;
            canvas.addCommand2(this, addContactCommand);
        }
        String target = (String)linkTargets.get(focus);
        if(target != null) {
            clearTooltips();
            synchronized(tooltipQueue) {
                tooltipQueue.addElement(new PendingAction(focus, target));
                if(tooltipQueue.size() == 1) {
                    TaskQueue.getInstance().enqueue("MessageViewer.focusGained",
                            new MessageDrawer(this), null,
                            -2500L, 50);
                }
            }
        }
    }

    /**
     * Any selection change drops Add Contact, the remembered row and pending tooltips.
     */
    public final void onSelectionChanged(Component focus) {
        canvas.removeCommand2(this, addContactCommand);
        focusedRecipient = null;
        clearTooltips();
    }

    /**
     * Dialog buttons map to their commands. The action-dialog buttons hide that dialog after the
     * command runs; Yes, No, OK and Cancel are closed inside commandAction.
     */
    public final void actionPerformed(HighlightButton b) {
        if(b == confirmYesItem) {
            commandAction(confirmYesCommand, null);
        } else if(b == confirmNoItem) {
            commandAction(confirmNoCommand, null);
        } else if(b == noticeOkItem) {
            commandAction(PopupDialog.okCommand, null);
        } else if(b == replyItem) {
            commandAction(replyCommand, null);
            actionDialog.hide();
            PopupDialog.resetScroll();
        } else if(b == replyAllItem) {
            commandAction(replyAllCommand, null);
            actionDialog.hide();
            PopupDialog.resetScroll();
        } else if(b == forwardItem) {
            commandAction(forwardCommand, null);
            actionDialog.hide();
            PopupDialog.resetScroll();
        } else if(b == acceptItem) {
            commandAction(acceptMeetingCommand, null);
            actionDialog.hide();
            PopupDialog.resetScroll();
        } else if(b == declineItem) {
            commandAction(declineMeetingCommand, null);
            actionDialog.hide();
            PopupDialog.resetScroll();
        } else if(b == tentativeItem) {
            commandAction(tentativeCommand, null);
            actionDialog.hide();
            PopupDialog.resetScroll();
        } else if(b == cancelItem) {
            commandAction(cancelCommand, null);
        }
    }

    /**
     * Returns true when the item was handled. For the header panel, only a press whose focused
     * grandchild is the attachment row set by populate opens the attachments.
     */
    public final boolean handleButtonPress(Component item) {
        if(item == headerPanel) {
            if(headerPanel.getFocusedChild().getFocusedChild()
                    == headerPanel.getCurrent()) {
                commandAction(attachmentsCommand, null);
                return true;
            }
        } else if(item == deleteActionItem) {
            commandAction(deleteCommand, null);
            return true;
        } else if(item == replyActionItem) {
            // The dialog and its buttons are built once; each press refreshes it and adds the
            // items for the current message.
            if(actionDialog == null) {
                actionDialog = new PopupDialog("Please choose an action", true,
                        "Select Action");
                actionDialog.setAlertType(AlertType.CONFIRMATION);
                replyItem = new HighlightButton("Reply", this);
                replyAllItem = new HighlightButton("Reply All", this);
                forwardItem = new HighlightButton("Forward", this);
                acceptItem = new HighlightButton("Accept", this);
                declineItem = new HighlightButton("Decline", this);
                tentativeItem = new HighlightButton("Tentative", this);
                cancelItem = new HighlightButton("Cancel", this);
                cancelCommand = new Command("Cancel", 3, 204);
            }
            Command[] commands;
            if(currentMessage.getType() == 6) {
                commands = new Command[] {
                        acceptMeetingCommand, declineMeetingCommand, tentativeCommand,
                        cancelCommand
                };
                actionDialog.refresh();
                actionDialog.addItem(acceptItem);
                actionDialog.addItem(declineItem);
                actionDialog.addItem(tentativeItem);
            } else {
                commands = new Command[] {
                        replyCommand, forwardCommand, cancelCommand
                };
                actionDialog.refresh();
                actionDialog.addItem(replyItem);
                // Reply All appears only with more than one To address or any Cc address; one To
                // and no Cc gives Reply, Forward and Cancel.
                if(currentMessage.getCategories().size() > 1
                        || currentMessage
                                .getRecipients(1).size() > 0) {
                    actionDialog.addItem(replyAllItem);
                    commands = new Command[] {
                            replyCommand, replyAllCommand, forwardCommand, cancelCommand
                    };
                }
                actionDialog.addItem(forwardItem);
            }
            actionDialog.addItem(cancelItem);
            actionDialog.setLeftCommands(commands);
            actionDialog.setRightCommands(PopupDialog.getCommands(this));
            actionDialog.showPopup(this, this, 40, 40,
                AppController.getMainCanvas().getWidth() - 40, true);
            return true;
        } else if(item == moveActionItem) {
            commandAction(moveCommand, null);
            return true;
        } else if(item == nextActionItem) {
            commandAction(nextCommand, null);
            return true;
        } else if(item == previousActionItem) {
            commandAction(previousCommand, null);
            return true;
        }
        return false;
    }

    /**
     * Static so other forms can use it. Flags 2 leave only the complete command, 1 only the clear
     * command, and any other value only the set command. If any argument is null or the inbox
     * screen is missing, it does nothing.
     */
    public static void updateFlagCommands(GameCanvasHost canvas, LayerPanel form,
            SyncItem message) {
        if(message != null && form != null && canvas != null
            && AppController.getInboxScreen() != null ) {
            if(message.getFlags() == 2) {
                canvas.addCommand2(form, AppController.getInboxScreen().completeFlagCommand);
                canvas.removeCommand2(form, AppController.getInboxScreen().setFlagCommand);
                canvas.removeCommand2(form, AppController.getInboxScreen().clearFlagCommand);
            } else if(message.getFlags() == 1) {
                canvas.addCommand2(form, AppController.getInboxScreen().clearFlagCommand);
                canvas.removeCommand2(form, AppController.getInboxScreen().setFlagCommand);
                canvas.removeCommand2(form, AppController.getInboxScreen().completeFlagCommand);
            } else {
                canvas.addCommand2(form, AppController.getInboxScreen().setFlagCommand);
                canvas.removeCommand2(form, AppController.getInboxScreen().clearFlagCommand);
                canvas.removeCommand2(form, AppController.getInboxScreen().completeFlagCommand);
            }
        }
    }

    /**
     * Matches the shown message by getRecurrence and stops at the first match, redrawing the flag
     * icon only when that entry's flags differ.
     */
    public final void onMessagesUpdated(Vector messages) {
        if(currentMessage == null) return;
        for(int i = 0; i < messages.size(); i++ ) {
            SyncItem m = (SyncItem)messages.elementAt(i);
            if(m.getRecurrence() == currentMessage.getRecurrence()) {
                if(m.getFlags() != currentMessage.getFlags()) {
                    Image icon = MessageItem.flagIconFor(m);
                    headerPanel.getFooter().setIcon(icon);
                    headerPanel.getFooter().requestPreferredSize();
                    headerPanel.requestPreferredSize();
                    Component root = getRootLayer();
                    root.requestPreferredSize();
                    root.repaint();
                }
                return;
            }
        }
    }

    /**
     * Static access for FolderPickHandler and MessageDrawer. The tooltip text is measured in the
     * viewer's font and its padding in the theme font.
     */
    static BaseMessage getMessage(MessageViewer viewer) {
        return viewer.currentMessage;
    }

    static Command getPreviousCommand(MessageViewer viewer) {
        return viewer.previousCommand;
    }

    /**
     * Returns the font field inherited from the superclass.
     */
    static AbstractFont getOwnerCanvas(MessageViewer viewer) {
        return viewer.font;
    }

    /**
     * Reads the font from the current look and feel on every call instead of from the viewer.
     */
    static AbstractFont getOwnerCanvasAlt(MessageViewer viewer) {
        return Theme.getLookAndFeel().getFont();
    }
}
