/*
 * Shows the server's folders as checkboxes and turns the user's choices into saved sync settings.
 * loadFolders clears the screen and calls load. A check pass makes the sync service reset and
 * reconfigure for the account, while a list pass fetches the folder list, merges it with the
 * account's stored records by name and builds one checkbox per record. retryCheck fetches again
 * and restores the action commands and buttons that the check pass removed. save, getWarnings,
 * isResetting and isEnabling compare each checkbox with the record at the same index, so
 * folderItems must stay aligned with folders and account.collections.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;

public final class SyncSettingsForm
extends BaseScreen
{
    private String[] folderNames;
    private AccountSettings account;
    /**
     * Set during load's reset and reconfigure; a check pass that starts while it is true skips
     * those steps and only shows the label.
     */
    private boolean checking = false;
    /**
     * When true, load ticks every box instead of copying each record's active flag.
     */
    private boolean fullSync;
    private String[] errors = new String[0];
    /**
     * With reload true it runs the check pass and shows a status label. With reload false it lists
     * folders, and an empty or failed fetch falls back to a check pass through loadFolders with
     * the same fullSync value.
     */
    private final void load( boolean reload )
    {
        if( reload ) {
            String url = account.serverUrl;
            // Without a server URL nothing is reconfigured, and the label tells the user where to
            // set it.
            if( url != null && 0 < url.length() ) {
                if( !checking ) {
                    checking = true;
                    // Which commands and buttons are removed depends on whether a reset command
                    // was given; retryCheck adds back the matching set.
                    if( resetCommand != null ) {
                        ((GameCanvasHost)AppController.getCanvasHost()).removeCommand2( this, resetCommand );
                        removeButton(resetHandler);
                        removeButton(doneHandler);
                    } else {
                        ((GameCanvasHost)AppController.getCanvasHost()).removeCommand2( this, cancelCommand );
                        ((GameCanvasHost)AppController.getCanvasHost()).removeCommand2( this, okCommand );
                        removeButton(cancelHandler);
                        removeButton(doneHandler);
                        removeButton(okHandler);
                    }
                    AirSyncService service = (AirSyncService)AppController.getSyncService();
                    service.getTransportHandler().requestReset();
                    service.getContactsHandler().setCancelled(true);
                    service.reconfigure( account );
                    checking = false;
                }
                LabelItem c;
                (c=new LabelItem( "Checking for available folders.." )).setFocusable(false);
                c.setColor(2,16777215);
                UI.add(c);
            } else {
                LabelItem c;
                (c=new LabelItem( "Server needs configured in Server Config." )).setFocusable(false);
                c.setColor(2,16777215);
                UI.add(c);
            }
        } else {
            Vector lst = null;
            try {
                lst = ((AirSyncService)AppController.getSyncService()).getFolderList();
            }
            catch( AuthFailedException ae ) {
                AppLog.logWarnWithThrowable( "Getting list of supported folders", ae );
            }
            catch( ProvisionRequiredException pe ) {
                AppLog.logWarnWithThrowable( "Getting list of supported folders", pe );
            }
            catch( SyncException se ) {
                AppLog.logWarnWithThrowable( "Getting list of supported folders", se );
            }
            catch( NetworkException ne ) {
                AppLog.logWarnWithThrowable( "Getting list of supported folders", ne );
            }
            // A null list covers every caught exception as well as an empty reply.
            if( lst == null || lst.size() == 0 ) {
                loadFolders( account, true, fullSync );
                return;
            } else {
                // Merging keeps the stored records for names the server still lists, so their
                // active flags survive. folders and the checkboxes are then rebuilt from the
                // merged list in the same order.
                AccountSettings tmp = account.copy();
                tmp.collections = lst;
                tmp = mergeFolders( account.copy(), tmp );
                account = tmp;
                folders = account.collections;
                
                folderItems = new CheckBoxItem[ folders.size() ];
                for( int i=0; i<folders.size(); i++ ) {
                    SyncRecord sr = (SyncRecord)folders.elementAt(i);
                    folderItems[i] = new DirtyOnChangeItem( this, sr.getName() );
                    if( fullSync ) {
                        folderItems[i].setChecked(true );
                    } else {
                        folderItems[i].setChecked( sr.isActive() );
                    }
                    folderItems[i].setColor(2,16777215);
                    UI.add(folderItems[i]);
                }
            }
        }
        refresh();
    }
    /**
     * Adds the message and then the commands the user can act on. Without a reset command it adds
     * cancel and ok; with one it removes reset. done is added in both cases.
     */
    private void showMessage( String msg )
    {
        TextItem info;
        (info=new TextItem(msg)).requestPreferredSize();
        info.setFocusable(false);
        info.setColor(2,16777215);
        UI.add(info);
        if( resetCommand == null ) {
            ((GameCanvasHost)AppController.getCanvasHost()).addCommand2( this, cancelCommand );
            ((GameCanvasHost)AppController.getCanvasHost()).addCommand2( this, okCommand );
            addButton(okHandler);
            addButton(cancelHandler);
        } else {
            ((GameCanvasHost)AppController.getCanvasHost()).removeCommand2( this, resetCommand );
            removeButton(resetHandler);
        }
        ((GameCanvasHost)AppController.getCanvasHost()).addCommand2( this, doneCommand );
        addButton(doneHandler);
        refresh();
    }
    /**
     * The result follows the new list's order. For each new record, every old record with the same
     * name is added in its place, and the new record is added only when none matches; old names
     * missing from the new list are dropped. Old [Inbox, Calendar] with new [Calendar, Contacts]
     * gives [old Calendar, new Contacts]. Other settings come from a copy of oldC.
     */
    private final static AccountSettings mergeFolders( AccountSettings oldC, AccountSettings newC ) {
        Vector values = new Vector();
        Vector v1 = oldC.collections; 
        Vector v2 = newC.collections;
        int maxI = v1.size();
        int maxJ = v2.size();
        for( int i=0; i<maxJ; i++ ) {
            SyncRecord newR = (SyncRecord)v2.elementAt( i );
            boolean newRecord = true;
            for( int j=0; j<maxI; j++ ) {
                SyncRecord oldR = (SyncRecord)v1.elementAt( j );
                if( newR.getName().equals( oldR.getName() ) ) {
                    values.addElement( oldR );
                    newRecord = false;
                }
            }
            if( newRecord ) {
                values.addElement( newR );
            }
        }
        AccountSettings tmp = oldC.copy();
        tmp.collections = values;
        return tmp;
    }
    private CheckBoxItem[] folderItems;
    private Vector folders;
    
    public SyncSettingsForm( AccountSettings account )
    {
        // Registers with the canvas host as panel 26 right after the base setup.
        super( account );
        ((GameCanvasHost)AppController.getCanvasHost()).addPanel(this,26);
    }
    protected final String getTitle()
    {
        return "Sync Settings";
    }
    
    private Command okCommand;
    private HighlightButton okHandler;
    private Command cancelCommand;
    private HighlightButton cancelHandler;
    private Command doneCommand;
    private HighlightButton doneHandler;
    private Command resetCommand;
    private HighlightButton resetHandler;
    public final void populate( AccountSettings stuff )
    {
        loadFolders( stuff, false, false );
    }
    /**
     * checkOnly selects load's check pass; firstRun becomes fullSync, which ticks every folder in
     * the list pass.
     */
    public final void loadFolders( AccountSettings stuff, boolean checkOnly, boolean firstRun )
    {
        account = stuff;
        folders = stuff.collections;
        fullSync = firstRun;
        UI.removeAll();
        this.load(checkOnly);
    }
    public final void setResetCommand( Command c, HighlightButton h )
    {
        resetCommand = c;
        resetHandler = h;
    }
    public final void setOkCommand( Command c, HighlightButton h )
    {
        okCommand = c;
        okHandler = h;
    }
    public final void setCancelCommand( Command c, HighlightButton h )
    {
        cancelCommand = c;
        cancelHandler = h;
    }
    public final void setDoneCommand( Command c, HighlightButton h )
    {
        doneCommand = c;
        doneHandler = h;
    }
    /**
     * Does nothing until the list pass has built checkboxes. Otherwise every record takes its
     * active flag from its checkbox, so items needs at least folders.size() entries, and only the
     * checked records are stored in the persisted context. The context is released in the finally
     * block even when saving throws.
     */
    public final void save( AccountSettings stuff )
    {
        CheckBoxItem[] items = folderItems;
        if( folders==null || items==null || items.length==0) {
            return;
        }
        stuff.collections = folders;
        Vector v = folders;
        int size = v.size();
        boolean[] check = new boolean[size];
        for( int i=0; i<size; i++ ) {
            check[i] = items[i].isChecked();
        }
        Vector states = new Vector();
        for( int i=0; i<size; i++ ) {
            SyncRecord r = (SyncRecord)v.elementAt(i);
            boolean wasActive = r.isActive();
            boolean checked;
            r.setActive(checked = check[i] );
            if( checked ) {
                states.addElement( r );
            }
            // Turning on the record with id 1 when it was inactive also sets
            // includeContactCategories; unchecking it leaves that flag as it was.
            if( r.getId() == 1 ) {
                if( !wasActive && checked ) {
                    stuff.includeContactCategories = true;
                }
            }
        }
        try {
            PersistSyncContext ctx = PersistSyncContext.getInstance();
            ctx.ensureLoaded();
            ctx.setCollections( states );
            ctx.save();
            setDirty(false);
        } finally {
            PersistSyncContext.release();
        }
    }
    
    /**
     * Gives one warning for each record that is active but now unchecked. For Calendar it adds a
     * second warning when there are many events, or the CalendarException message instead. The
     * array is empty when no checkboxes exist.
     */
    public final String[] getWarnings()
    {
        Vector warnings = new Vector();
        Vector collections = account.collections;
        CheckBoxItem[] items = folderItems;
        if( collections != null && items != null ) {
            int size = collections.size();
            boolean[] check = new boolean[size];
            for( int i=0; i<size; i++ ) {
                check[i] = items[i].isChecked();
            }
            for( int i=0; i<size; i++ ) {
                SyncRecord r = (SyncRecord)collections.elementAt(i);
                if( r.isActive() && !check[i] ) {
                    warnings.addElement( "Resetting collection " + r.getName() + " will delete all items from the device." );
                    if( r.getName().equals( "Calendar" ) ) {
                        try {
                            if( AppController.getOptionsController().hasManyEvents() ) {
                                warnings.addElement( "Deleting a large number of calendar events may take hours. " );
                            }
                        }
                        catch( CalendarException ce ) {
                            warnings.addElement( ce.getMessage() );
                        }
                    }
                }
            }
        }
        String[] res = new String[ warnings.size() ];
        for( int i=0; i<warnings.size(); i++ ) {
            res[i] = (String)warnings.elementAt(i);
        }
        return res;
    }
    /**
     * True only when the first record with this id is active and its box is unchecked; false when
     * the id is absent or no checkboxes exist.
     */
    public final boolean isResetting( int folderId )
    {
        Vector collections = account.collections;
        CheckBoxItem[] items = folderItems;
        if( collections != null && items != null && 0 < items.length ) {
            int size = collections.size();
            boolean[] check = new boolean[size];
            for( int i=0; i<size; i++ ) {
                check[i] = items[i].isChecked();
            }
            for( int i=0; i<size; i++ ) {
                SyncRecord r = (SyncRecord)collections.elementAt(i);
                if( r.getId() == folderId ) {
                    if( r.isActive() && !check[i] ) {
                        return true;
                    }
                    return false;
                }
            }
        }
        return false;
    }
    /**
     * Mirror of isResetting: true only when the first record with this id is inactive and its box
     * is checked.
     */
    public final boolean isEnabling( int folderId )
    {
        Vector collections = account.collections;
        CheckBoxItem[] items = folderItems;
        if( collections != null && items != null && 0 < items.length ) {
            int size = collections.size();
            boolean[] check = new boolean[size];
            for( int i=0; i<size; i++ ) {
                check[i] = items[i].isChecked();
            }
            for( int i=0; i<size; i++ ) {
                SyncRecord r = (SyncRecord)collections.elementAt(i);
                if( r.getId() == folderId ) {
                    if( !r.isActive() && check[i] ) {
                        return true;
                    }
                    return false;
                }
            }
        }
        return false;
    }
    /**
     * Repeats the folder fetch after a failed check. Each caught exception shows its text and
     * leaves lst null, so the failure branch also runs and clears checking.
     */
    public final void retryCheck()
    {
        Vector lst = null;
        try {
            lst = ((AirSyncService)AppController.getSyncService()).getFolderList();
        }
        catch( AuthFailedException ae ) {
            AppLog.logWarnWithThrowable( "Waiting for Provisioning", ae );
            showMessage( "Check failed:" + ae.toString() );
        }
        catch( ProvisionRequiredException pe ) {
            AppLog.logWarnWithThrowable( "Waiting for Provisioning", pe );
            showMessage( "Check failed:" + pe.toString() );
        }
        catch( SyncException se ) {
            AppLog.logWarnWithThrowable( "Waiting for Provisioning", se );
            showMessage( "Check failed:" + se.toString() );
        }
        catch( NetworkException ne ) {
            AppLog.logWarnWithThrowable( "Waiting for Provisioning", ne );
            showMessage( "Check failed:" + ne.toString() );
        }
        if( lst == null || lst.size() == 0 ) {
            showMessage( "Check failed." );
            checking = false;
        } else {
            AccountSettings tmp = account.copy();
            tmp.collections = lst;
            // Unlike load, the merge here reads account itself rather than a copy.
            tmp = mergeFolders( account, tmp );
            folders = tmp.collections;
            // With a reset command, inserting done and then reset at position 0 puts reset first;
            // otherwise ok, done and cancel are appended in that order. The final loadFolders runs
            // the list pass, which fetches the folder list again.
            if( resetCommand != null ) {
                ((GameCanvasHost)AppController.getCanvasHost()).addCommand2( this, resetCommand );
                ((GameCanvasHost)AppController.getCanvasHost()).addCommand2( this, doneCommand );
                insertButton(doneHandler,0);
                insertButton(resetHandler,0);
            } else {
                ((GameCanvasHost)AppController.getCanvasHost()).addCommand2( this, cancelCommand );
                ((GameCanvasHost)AppController.getCanvasHost()).addCommand2( this, okCommand );
                ((GameCanvasHost)AppController.getCanvasHost()).addCommand2( this, doneCommand );
                addButton(okHandler);
                addButton(doneHandler);
                addButton(cancelHandler);
            }
            loadFolders( tmp, false, fullSync );
        }
    }

    /**
     * Never returns null: an unset list reads as an empty array.
     */
    public final String[] getFolderNames() {
        if( folderNames == null ) {
            return new String[0];
        }
        return folderNames;
    }

    public final void setFolderNames(String[] folderNames) {
        this.folderNames = folderNames;
    }

    /**
     * Prefixes the message and shows the failure commands through showMessage.
     */
    public final void showFailure( String msg )
    {
        showMessage( "Check failed:\n" + msg );
    }

    /**
     * Errors set here are what getErrors reports until the next call.
     */
    public final void setErrors( String[] errors )
    {
        this.errors = errors;
    }

    public final String[] getErrors()
    {
        return errors;
    }
    
}
