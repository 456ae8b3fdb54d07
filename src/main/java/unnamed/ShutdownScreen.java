/*
 * Builds a shutdown screen whose text, softkey commands and on-screen buttons depend on three
 * flags, and installs itself as the host's command listener. Buttons are routed through
 * actionPerformed into commandAction, so the softkeys and buttons share one path. Confirm replaces
 * the content with a shutting-down message, queues a StopSyncAction and calls AppController.exit.
 * Force Exit destroys the MIDlet directly. Cancel navigates away only while the screen is still
 * cancellable.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class ShutdownScreen extends BaseScreen implements CommandListener, ActionListener {

	/**
	 * The two Confirm commands differ only in type (ITEM versus EXIT), and commandAction treats
	 * them the same.
	 */
	private Command cancelCommand = new Command("Cancel", Command.EXIT, 500);
	private Command forceExitCommand = new Command("Force Exit", Command.ITEM, 100);
	private Command confirmCommand = new Command("Confirm", Command.ITEM, 100);
	private Command confirmCommandSecondary = new Command("Confirm", Command.EXIT, 100);
	private HighlightButton cancelItem = null;
	private HighlightButton forceExitItem = null;
	private HighlightButton confirmItem = null;
	
	/** 
	 * Flag to indicate if the shutdown can be cancelled
	 */
	private boolean cancellable = false;
	
	/** 
	 * Flag to indicate if the force exit option should be shown
	 */
	private boolean showForceExit = false;
	
	/**
	 * Whether to ask for user confirmation before shutting down
	 */
	private boolean showConfirm = true;			

	/**
	 * The flags are checked in order: cancellable wins over showConfirm, which wins over
	 * showForceExit. For example, (true, true, true) shows Cancel and Confirm, and Force Exit
	 * appears only after confirming.
	 */
	public ShutdownScreen(final boolean cancellable, final boolean showForceExit, final boolean showConfirm, final AccountSettings prev) {
		super(prev);
		
		this.cancellable = cancellable;
		this.showForceExit = showForceExit;
		this.showConfirm = showConfirm;
        
		cancelItem = new HighlightButton("Cancel", this);
		forceExitItem = new HighlightButton("Force Exit", this);
		confirmItem = new HighlightButton("Confirm", this);
		
		// The listener is installed before any command is added, so every command on this screen
		// reaches commandAction.
		AppController.getCanvasHost().setCommandListener(this);
        
        Component item = null;
        TextItem text = null; 
		if (cancellable) {
			// Show cancel option
			((GameCanvasHost) AppController.getCanvasHost()).addCommand(this, (Command) cancelCommand);
			addButton(cancelItem);
			text = new TextItem("Select Confirm to shut down AstraSync.\r\n\r\n");
			((GameCanvasHost) AppController.getCanvasHost()).addCommand(this, (Command) confirmCommand);
			addButton(confirmItem);
			item = text;
		} else if (showConfirm) {
			// Here the secondary EXIT-type Confirm is added instead of the ITEM-type one.
			text = new TextItem("Select Confirm to shut down AstraSync.\r\n\r\n");
			((GameCanvasHost) AppController.getCanvasHost()).removeCommand(this, (Command) confirmCommand);
			((GameCanvasHost) AppController.getCanvasHost()).addCommand(this, (Command) confirmCommandSecondary);			
			addButton(confirmItem);
    		item = text;
		} else {			
			if (showForceExit) {
				// Show force exit option only
				text = new TextItem("Terminating network connections and shutting down...\r\n\r\n" +
                        "To force AstraSync to exit, select 'Force Exit' and " +
                        "wait for 30 seconds before turning off the device by " +
                        "holding down the red hang-up (power) key. Holding down " +
                        "the same key will turn it back on.");       
				((GameCanvasHost) AppController.getCanvasHost()).addCommand(this, (Command) forceExitCommand);
				addButton(forceExitItem);
			} else {
				// Show no options
				text = new TextItem("Terminating network connections and shutting down...");
			}
			
			item = text;
		}
        
        // Every branch assigns item, and making it non-focusable leaves the focus to the buttons.
        item.setFocusable(false);
        item.requestPreferredSize(); 
		root.add(item);	
		setColorRecursive(2, 0xFFFFFF);
		refreshLayout();
	}

	protected final String getTitle() {
		return "AstraSync Shutdown";
	}

	public final void commandAction(final Command command, final Displayable canvas) {
		// Cancel is ignored once cancellable has been cleared by a confirm or a force exit.
		if (command == cancelCommand && cancellable) {			
			AppController.navigate(7);
		} else if (command == confirmCommand || command == confirmCommandSecondary) {
			// Remove current content
			root.removeAll();
            // Both Confirm variants are removed from the host, so a second confirm cannot be
            // issued through those commands.
            Component item = null;
            TextItem text = null;
			((GameCanvasHost) AppController.getCanvasHost()).removeCommand(this, (Command) confirmCommand);
			((GameCanvasHost) AppController.getCanvasHost()).removeCommand(this, (Command) confirmCommandSecondary);
			
			if (showForceExit) {
				// Show force exit option only
				text = new TextItem("Terminating network connections and shutting down...\r\n\r\n" +
	                            "To force AstraSync to exit, select 'Force Exit' and " +
	                            "wait for 30 seconds before turning off the device by " +
	                            "holding down the red hang-up (power) key. Holding down " +
	                            "the same key will turn it back on.");
				text.requestPreferredSize();
				item = text;
				root.add(item);
				((GameCanvasHost) AppController.getCanvasHost()).addCommand(this, (Command) forceExitCommand); 
				addButton(forceExitItem);
			} else {
				// Show no options
				text = new TextItem("Terminating network connections and shutting down...");
				text.requestPreferredSize();
				item = text;
				root.add(item);
			}			
			
			setColorRecursive(2, 0xFFFFFF);
			refreshLayout();
			// The flags are cleared so that a later Cancel does nothing.
			cancellable = false;
			showConfirm = false;

			// The stop action is queued before AppController.exit is called, so that it is in the
			// queue before the exit begins.
			TaskQueue.getInstance().enqueue("ApplicationExit::commandAction", new StopSyncAction());			
			AppController.exit();
		} else if (command == forceExitCommand) {
			cancellable = false;
			showConfirm = false;
			// Unlike confirm, force exit queues no stop action and ends the MIDlet at once.
			AppController.getMidlet().notifyDestroyed();
		}
	}

	/**
	 * The screen reports no warnings, and populate and save do nothing, because it holds no
	 * settings.
	 */
	public final String[] getWarnings() {
		return null;
	}

	public final void populate(final AccountSettings settings) {
		
	}

	public final void save(final AccountSettings settings) {
		
	}

	/**
	 * The button for Confirm always maps to confirmCommand, even when only the secondary command
	 * was added; commandAction handles both the same way. Null is passed as the displayable.
	 */
	public final void actionPerformed(final HighlightButton item) 
	{
		if (item == cancelItem) {
			commandAction(cancelCommand, null);
		} else if (item == forceExitItem) {
			commandAction(forceExitCommand, null);
		} else if (item == confirmItem) {
			commandAction(confirmCommand, null);
		}
	}

}
