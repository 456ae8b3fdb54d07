/*
 * Screen titled "Outbox" listing outgoing messages in a MessageListView, with open, delete, resend
 * and folder navigation. Menu commands, mapped key codes and the optional image buttons all end in
 * commandAction or the same private helpers. The delete command follows whether the list has rows,
 * and the resend command follows the focused message's status. Message events touch the list only
 * while this screen is the canvas's current panel.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class OutboxScreen extends TitledFormScreen implements
        CommandListener, MembershipListener, MessageListener,
        ComponentListener, ItemActionListener {

	// commands
	private Command closeCommand;
	private Command deleteCommand;
	private Command openCommand;
	private Command resendCommand;
	private Command foldersCommand;

	// touch buttons
	private ImageBarItem deleteButton;
	private ImageBarItem resendButton;
	private ImageBarItem foldersButton;

	// components
	private MessageListView messageList;

	/**
	 * Close and Folders are always present; openCommand is never added to the canvas here, though
	 * commandAction handles it, and Delete and Resend are added later.
	 */
	public OutboxScreen(GameCanvasHost display, AccountSettings settings) {
		super(display, settings);

		closeCommand = new Command("Close", Command.EXIT, 500);
		openCommand = new Command("Open", Command.OK, 100);
		foldersCommand = new Command("Folders", Command.SCREEN, 225);
		resendCommand = new Command("Resend", Command.SCREEN, 120);
		deleteCommand = new Command("Delete", Command.SCREEN, 130);

		deleteButton = null;
		resendButton = null;
		foldersButton = null;
		messageList = null;

		canvas.addCommand2(this, closeCommand);
		canvas.addCommand2(this, foldersCommand);

		messageList = new MessageListView(MessageListView
				.isDisplayable(this.settings.messageRowDisplay, canvas.getWidth()),
				this);
		AppController.addListener(messageList);

		// Image buttons exist only when isOldModel is true; otherwise they stay null, which
		// updateCommands checks before using them.
		if (DeviceInfo.isOldModel()) {
			resendButton = new ImageBarItem(ImageCache.instance
					.getImage(InboxList.ICON_EMAIL_GO),
					ImageCache.instance
							.getImage(InboxList.ICON_EMAIL_GO_DISABLED), this);
			messageList.updatePreview(resendButton, false);

			deleteButton = new ImageBarItem(ImageCache.instance
					.getImage(InboxList.ICON_DELETE),
					ImageCache.instance
							.getImage(InboxList.ICON_DELETE_DISABLED), this);
			messageList.updatePreview(deleteButton, false);

			foldersButton = new ImageBarItem(ImageCache.instance
					.getImage(InboxList.ICON_FOLDER_TOUCH), this);
			messageList.updatePreview(foldersButton, false);
		}
		getRootLayer().addAt(messageList, 100);
		messageList.addActionListener(this);
	}

	/**
	 * Replaces the rows, then refreshes the delete command and buttons, since they depend on
	 * whether the list is empty.
	 */
	public final void setMessages(Vector messages) {
		messageList.populateList(messages, true, this);
		updateCommands();
	}

	private void updateCommands() {
		// The delete command and both buttons follow whether the list has rows. The resend command
		// is added only from onItemFocused, based on the focused message.
		if (!messageList.isEmpty()) {
			canvas.addCommand2(this, deleteCommand);
			if (deleteButton != null) {
				deleteButton.setEnabled(true);
			}
			if (resendButton != null) {
				resendButton.setEnabled(true);
			}
		} else {
			// disable
			canvas.removeCommand2(this, deleteCommand);
			canvas.removeCommand2(this, resendCommand);
			if (deleteButton != null) {
				deleteButton.setEnabled(false);
			}
			if (resendButton != null) {
				resendButton.setEnabled(false);
			}
		}
	}

	protected final boolean showsTitle() {
		return true;
	}

	protected final String getTitle() {
		return "Outbox";
	}

	// listener methods

	public final void onResult(AbstractFont result) {
		// pass font down..
		titleItem.setFont(result);
		messageList.setFont(result);
	}

	/**
	 * Gives the selected message to the shared message viewer, then calls navigate(14); the cast
	 * requires the selection to be a BaseMessage.
	 */
	private void openSelected() {
		BaseMessage cur = (BaseMessage) messageList.getSelectedMessage();
		AppController.getMessageViewer().setMessage(cur);
		AppController.navigate(14);
	}

	/**
	 * Passes the selected outgoing message to the sync service's onUpdate and removes its row
	 * locally. Callers follow with updateCommands, so the delete command goes away with the last
	 * row.
	 */
	private void deleteSelected() {
		OutgoingMessage cur = (OutgoingMessage) (messageList
				.getSelectedMessage());
		AppController.getSyncService().onUpdate(cur);
		messageList.removeMessage(cur);
	}

	public final void commandAction(Command command, Displayable arg1) {
		if (command == List.SELECT_COMMAND || command == openCommand) {
			openSelected();

		} else if (command == foldersCommand) {
			AppController.navigate(19);

		} else if (command == closeCommand) {
			AppController.navigate(19);

		} else if (command == deleteCommand) {
			deleteSelected();
			updateCommands();

		} else if (command == resendCommand) {
			OutgoingMessage cur = (OutgoingMessage) messageList
					.getSelectedMessage();
			AppController.getSyncService().onStop(cur);
			messageList.updateMessage(cur);

		}
	}

	/**
	 * Both message events only refresh the message's row, and only while this screen is showing.
	 */
	public final void messageAdded(SyncItem message) {
		if (getCanvas().getCurrentPanel() != this) {
			return;
		}

		messageList.updateMessage(message);
	}

	public final void messageChanged(SyncItem message) {
		if (getCanvas().getCurrentPanel() != this) {
			return;
		}

		messageList.updateMessage(message);
	}

	public final void itemRemoved(InputEvent event) {
	}

	/**
	 * Maps the key event to an action code: 1 and 2 page, 3 and 4 jump to the ends, and 11 deletes
	 * the selection; 10 and other codes do nothing.
	 */
	public final void itemAdded(InputEvent event) {
		switch (KeyCodeMapper.mapKeyToCode(event)) {
		case 1:
			messageList.pageUp();
			break;

		case 2:
			messageList.pageDown();
			break;

		case 3:
			messageList.scrollToTop();
			break;

		case 4:
			messageList.scrollToBottom();
			break;

		case 10:
			break;

		case 11:
			deleteSelected();
			updateCommands();
			break;

		default:
			break;
		}
	}

	/**
	 * Image buttons reuse commandAction with their matching command; any other component opens the
	 * selection. Always returns true.
	 */
	public final boolean handleButtonPress(Component element) {
		if (element == resendButton) {
			commandAction(resendCommand, null);

		} else if (element == deleteButton) {
			commandAction(deleteCommand, null);

		} else if (element == foldersButton) {
			commandAction(foldersCommand, null);

		} else {
			// select was triggered on message
			openSelected();
		}

		// done
		return true;
	}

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
	 * Resend is offered only while the focused message has status 4; focus on anything other than
	 * a MessageItem leaves the command as it was.
	 */
	public final void onItemFocused(Component node) {
		if (node instanceof MessageItem) {
			MessageItem item = (MessageItem) node;
			SyncItem msg = item.getMessage();
			if (msg.getStatus() == 4) {
				canvas.addCommand2(this, resendCommand);
			} else {
				canvas.removeCommand2(this, resendCommand);
			}
		}
	}

	public final void onSelectionChanged(Component focusedItem) {
	}
}
