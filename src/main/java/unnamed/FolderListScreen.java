package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
  Screen for allowing a user to select a folder.
 */
public final class FolderListScreen extends TitledFormScreen implements CommandListener, MembershipListener, ItemActionListener {
    /**
      The list box control.
     */
    private FolderTreeView folderList;

    /**
      Information label displayed in selection mode.
     */
    private MessageRow infoLabel;

    /**
      The folder collection being processed
     */
    private EmailSyncCollection folderSession;
    
    /**
      The folder list
     */
    private FolderList folderTree;
    
    /**
      The account
     */
    private ConfigStore account;
    
    /**
      The mode of the screen: 0 browse, 1 manage subscriptions, 2 select.
     */
    private int mode;
    
    /**
      Callback for when a folder is selected.
     */
    private EventListener selectionCallback;
    
    private Command openCommand;
    
    private Command selectCommand;
    
    private Command changeOptionCommand;
    
    private Command manageFoldersCommand;

    private Command updateFolderListCommand;
    
    private Command saveCommand;
    
    private Command closeCommand;

    /**
      Creates a new folder list screen for the given account.

      @param canvas the user interface surface to which this control is to be added.
      @param account the account.
      @param folderSession the folder collection.
      @param folderTree the folder tree.
     */
    public FolderListScreen(final ModalScreen canvas, final ConfigStore account, EmailSyncCollection folderSession, FolderList folderTree) {
        super(canvas, account.config);
        this.selectionCallback = null;
        
        // Open, Select and Change Option are handled alike in commandAction, which acts on the
        // current mode. Priorities order them before the menu commands, with Close last.
        this.openCommand = new Command("Open", Command.OK, 100);
        this.selectCommand = new Command("Select", Command.OK, 101);
        this.changeOptionCommand = new Command("Change Option", Command.OK, 101);
        this.manageFoldersCommand = new Command("Manage Folders", Command.ITEM, 102);
        this.updateFolderListCommand = new Command("Update Folder List", Command.ITEM, 103);
        this.saveCommand = new Command("Save", Command.ITEM, 104);
        this.closeCommand = new Command("Close", Command.EXIT, 500);

        this.mode = 0;

        this.account = account;
        this.folderSession = folderSession;
        
        // create folder tree view
        this.folderList = new FolderTreeView(this.account, this.folderSession);
        this.folderList.addActionListener((MembershipListener)this);
        this.folderList.setOwner(new InputStateMachine());
        this.folderList.getOwner().addListener(this);
        // add information label
        this.infoLabel = new MessageRow("");
        this.infoLabel.setVisible(false);
        
        Component root = getRootLayer();
        root.add(this.infoLabel);
        root.addAt(this.folderList, 100);

        titleShown = true;
        // This runs last because it calls updateCommands, which reads mode and the commands
        // created above.
        setFolderTree(folderTree);
    }
    
    
    // implement TitledFormScreen

    /**
     * Asked by TitledFormScreen whether the title header is shown
     * 
     * @return True, the header is shown
     */
    protected final boolean showsTitle() {
        return true;
    }

    
    
    /**
     * Get the title of the screen
     * 
     * @return The title of the screen  
     */
    protected final String getTitle() {
        return "Folders";
    }
    
    
    
    /**
     * Callback for when a new font has been assigned to the screen
     * 
     * @param font The new font
     */
    public final void onResult(AbstractFont font) {
        super.titleItem.setFont(font);
        this.folderList.setFont(font);
        this.infoLabel.setFont(font);
    }

    private void updateCommands() {
        // Every command is removed before the current mode's set is added. This way a mode switch
        // never leaves the previous mode's commands behind, and no command is added twice.
        canvas.removeCommand(this, openCommand);
        canvas.removeCommand(this, selectCommand);
        canvas.removeCommand(this, changeOptionCommand);
        canvas.removeCommand(this, manageFoldersCommand);
        canvas.removeCommand(this, closeCommand);
        canvas.removeCommand(this, saveCommand);
        canvas.removeCommand(this, updateFolderListCommand);

        switch (mode) {
        case 0:
            // Without any folders there is nothing to act on, so the OK-type command is left out.
            if (!this.folderList.isEmpty()) {
                canvas.addCommand(this, openCommand);
            }
            canvas.addCommand(this, manageFoldersCommand);
            canvas.addCommand(this, closeCommand);
            break;    
                
        case 1:
            if (!this.folderList.isEmpty()) {
                canvas.addCommand(this, changeOptionCommand);
            }
            canvas.addCommand(this, updateFolderListCommand);
            canvas.addCommand(this, saveCommand);
            canvas.addCommand(this, closeCommand);
            break;    
                
        case 2:
            if (!this.folderList.isEmpty()) {
                canvas.addCommand(this, selectCommand);
            }
            canvas.addCommand(this, updateFolderListCommand);
            canvas.addCommand(this, closeCommand);
            break;
        }
    }
    

    /**
     * Called to put the list into select mode.
     * 
     * @param callback Callback to notify when user has selected a folder
     */
    public final void startSelection(EventListener callback) {
        // change the mode
        mode = 2;

        // set selection callback
        selectionCallback = callback;

        // set information label
        this.infoLabel.setText("Select destination folder");
        this.infoLabel.setVisible(true);

        // scroll to selected folder
        folderList.scrollToSelected();

        // change the tree view mode
        folderList.setMode(mode);
        // Commands are rebuilt after mode changes so the menu matches the new mode.
        updateCommands();

        // mark layout as changed
        getRootLayer().relayout();
    }

    /**
     * Called to restore the list to local mode.
     */
    public final void resetMode() {
        // set mode
        mode = 0;

        // set information label
        Component[] items = this.folderList.getItemList().getChildren();
        int numberOfFolders = 0;

        // Only visible rows count as folders.
        for (int i = 0; i < items.length; i++) {
            Component item = items[i];

            if (item.isVisible()) {
                numberOfFolders++;
            }
        }
        
        // show the hint only if there are few folders
        if (numberOfFolders <= 3) {
            // The hint is shown for three or fewer visible folders, including none.
            String message = "Menu > Manage Folders to subscribe";

            this.infoLabel.setText(message);
            this.infoLabel.setVisible(true);
        } else {
            this.infoLabel.setVisible(false);
        }

        // change the tree view mode
        folderList.setMode(mode);
        updateCommands();

        // mark layout as changed
        getRootLayer().relayout();
    }

    /**
     * Called to activate a specific folder.
     * 
     * @param folder The folder to activate
     */
    public final void folderChanged(IdentifiedRecord folder) {
        // Select in the tree
        this.folderList.selectFolder(folder);
    }

    /**
     * Sets the folder tree shown by the screen.
     */
    public final void setFolderTree(FolderList folderTree) {
        // The tree is kept so that manage mode can look up the inbox later.
        this.folderTree = folderTree;
        this.folderList.populateTree(folderTree, this);
        updateCommands();
    }


   
    public final void folderInserted(IdentifiedRecord folder) {
        folderList.onFolderAdded(folder);
    }


    
    public final void folderRemoved(IdentifiedRecord folder) {
        folderList.onFolderRemoved(folder);
    }



    public final void folderUpdated(IdentifiedRecord folder) {
       folderList.onFolderChanged(folder);
    }
    
    
    
    
    public final void commandAction(Command command, Displayable d) {
    	
    	// Handle 'Open Folder' command
    	if ((command == openCommand) || (command == changeOptionCommand) || (command == selectCommand)) {
            // A single command acts by mode. It opens the folder in mode 0, toggles the
            // subscription in mode 1 and reports the selection in mode 2.
            switch (mode) {
            case 0:
                // Get the selected folder
                IdentifiedRecord folder = folderList.getSelectedFolder();
                
                if (folder != null) {
                    // Show the folder
                    if( folder.type == 6 ) {
                        AppController.showScreen(21);
                    } else if( folder.type == 3 ){
                        AppController.showScreen(22);
                    } else {
                        AppController.getInboxScreen().reloadFolder(folder);
                        AppController.showScreen(6);
                    }
                 }
                break;
            case 1:
                // change the subscribed state for the currently selected folder
                folderList.toggleSubscribed();
                break;
                
            case 2:
                // notify the can move folder screen of the selection
                selectionCallback.onEvent(folderList.getSelectedFolder());
                break;
            }
            
        } else if (command == updateFolderListCommand) {

            AppController.syncCollections(false);

        } else if (command == manageFoldersCommand) {

            // turn on mode for activating/disabling folders
            mode = 1;

            // subscribe to inbox folder if it is not subscribed to already
                if (!account.config.getList(0).contains(AppController.getInboxScreen().getFolder())) {
                    // When the current folder id is not in the account's list 0, the inbox from
                    // the tree becomes the current folder. Lookup failures are only logged, and
                    // manage mode is entered regardless.
                    try {
                        if (false) {
                            throw (RecordSerializationException) null;
                        }

                        IdentifiedRecord inbox = this.folderTree.findInbox(2);
                        
                        AppController.getInboxScreen().reloadFolder(inbox);
                        
                    } catch (DataStoreException e) {
                        AppLog.logError("Error getting folder id for inbox from folder tree. " + e.toString());

                    } catch (RecordSerializationException e) {
                        AppLog.logError("Error getting folder id for inbox from folder tree. " + e.toString());
                    }
                }

                // set information label
                String message = "Select folders to be synced";

                this.infoLabel.setText(message);
                this.infoLabel.setVisible(true);

                // scroll to top
                folderList.scrollToTop();

                // change the menu to backout
                folderList.setMode(mode);
                updateCommands();

                // mark layout as changed
                getRootLayer().relayout();

        } else if (command == saveCommand) {
            // The config is written only in manage mode. In any other mode, Save just returns to
            // browse mode.
            if (mode == 1) {
                account.saveConfig();
            }

            resetMode();
                
        } else if (command == closeCommand) {
            switch (mode) {
            case 0:
            	AppController.showScreen(6);
                break;

            case 1:
                resetMode();
                break;
                
            case 2:
                resetMode();
                // The mode is reset before onClosed, so the screen is already in browse mode when
                // the callback runs.
                selectionCallback.onClosed();
                break;
            }
        }
    }


    
    /**
     * @see unnamed.ItemActionListener#itemAdded(unnamed.InputEvent)
     */
    public final void itemAdded(final InputEvent event) {
        // Codes 1 to 4 scroll the list. Code 10 acts like the OK command, so its effect depends on
        // the mode.
        switch (KeyCodeMapper.mapKeyToCode(event)) {
        case 1:
            folderList.pageUp();
            break;
        case 2:
            folderList.pageDown();
            break;
        case 3:
            folderList.scrollToTop();
            break;
        case 4:
            folderList.scrollToBottom();
            break;
        case 10:
            commandAction(openCommand, canvas);
            break;
        }
    }


    
    /**
     * @see unnamed.ItemActionListener#itemRemoved(unnamed.InputEvent)
     */
    public final void itemRemoved(final InputEvent event) {
        // Not needed
    }

    
    
    public final boolean canOpenMessage() {
        return false;
    }

    
    
    public final boolean canShowMenu() {
        return false;
    }



	@Override
	public final boolean canRefresh() {
		return false;
	}



	/* (non-Javadoc)
	 * @see unnamed.ItemActionListener#handleButtonPress(unnamed.Component)
	 */
	public final boolean handleButtonPress(Component item) {
	    // A click goes through the same mode-dependent path as the Open command.
	    commandAction(openCommand, canvas);
	    return false;
	}



    public final void updateFolder(IdentifiedRecord folder, int unreadCount) {
        folderList.postUnreadCount(folder, unreadCount);
    }
}
