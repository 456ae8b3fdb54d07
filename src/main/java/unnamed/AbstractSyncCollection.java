/*
 * Synchronizes one collection with the server, backed by a folder store that every instance shares
 * and that the first constructor call creates. syncCollection checks that getFolder() is known,
 * asks the subclass for a handler through createHandler, and then runSync drives that handler.
 * runSync does an initial sync when the collection key is "0", preceded by a folder sync when the
 * shared store key is "0". For email it may narrow the filter, then repeats handler steps until
 * canSync is false and commits. pause and resume change the state under stateLock and pass the
 * call to the current handler.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Base class for all collections
 */
public abstract class AbstractSyncCollection
{
    /**
     * Shared by every instance and by the static methods. The constructor creates it only while it
     * is still null, so an instance must be constructed before any static method is called.
     */
    protected static FolderSyncStore folderSyncStore;

    public SyncCollection collection = null;
    public SyncHandler handler = null;
    public AirSyncService server = null;

    private int requestCounter = 0;
    /**
     * Pause state, guarded by stateLock. Per the comments in pause, 1 is a pending pause request
     * and 2 is paused; resume moves 2 to 3 and 1 to 0. The value is also passed to createHandler.
     */
    protected int state;
    protected Object stateLock = new Object();
    /**
     * MessagesEventHandler locks this vector while it iterates it and casts each entry to
     * AppController.
     */
    protected Vector listeners;

    public AbstractSyncCollection(SyncCollection collection, AirSyncService server)
    {
        state = 0;
        this.collection = collection;
        this.server = server;
        if (folderSyncStore == null)
        {
            folderSyncStore = new FolderSyncStore();
        }
        listeners = new Vector();

    }
    
    /**
     * Runs a GalSearchRequest through the server settings and returns its results vector. The
     * counter accumulates across calls and restarts when i is 19: calling with 19 and then with 5
     * sends 19 and then 24.
     */
    public final Vector request(String req, int i)
    {
        if(i == 19)
        {
            requestCounter = 0;
        }
        requestCounter += i;
        GalSearchRequest searchRequest = new GalSearchRequest(req, requestCounter);
        server.getSettings().runCommand(searchRequest);
        
        return ((SearchResults) searchRequest.getResult()).results;
    }

    /**
     * Fails fast with CollectionSyncException when getFolder() is not in the shared store, then
     * builds the handler and runs runSync. For email handlers, when runSync throws, the
     * collection's noted changes are rolled back and committed. A failure there is only logged,
     * and the original exception still propagates.
     */
    public void syncCollection(IdentifiedRecord prioritizedFolder, boolean forceResync, int syncState, boolean needsUpdate)
            throws SyncException
    {
        MethodTrace trace = new MethodTrace("SyncCollection", "syncCollection");
        trace.logEntry();

        boolean handlerStarted = false;
        if (trace.isVerbose())
            trace.logProperties(new String[]
            {
                "SyncCollection", "collection"
            });

        if(!folderExists(getFolder()))
        {
            throw new CollectionSyncException("Folder does not exist: "+prioritizedFolder, prioritizedFolder);
        }

        try
        {
            // The current pause state is passed to the subclass along with the caller's arguments.
            // A null handler skips the sync entirely.
            handler = createHandler(prioritizedFolder, syncState, needsUpdate, state);
            AppLog.logDebug("SyncCollection::syncCollection created handler.");
            if (handler != null)
            {
                try
                {
                    runSync(forceResync);
                    handlerStarted = true;
                }
                finally
                {
                    // The handler's onSyncStart is called whether runSync returned or threw.
                    handler.onSyncStart();
                }
            }

        }
        finally
        {
            // handlerStarted is set only after runSync returns, so this rollback runs only when
            // runSync threw.
            if (handler != null && !handlerStarted && (handler instanceof EmailSyncHandler))
            {
                try
                {
                    // roll back any changes that have been noted in this handler
                    handler.collection.rollbackChanges();
                    handler.collection.commitChanges();
                }
                catch (Exception ex)
                {
                    AppLog.logError("Error rolling back changes to collection " + prioritizedFolder.id);
                }
            }
            trace.exit();
        }
    }

    protected abstract IdentifiedRecord getFolder();

    //--------------------------------------------------------------------------------
    // Static methods
    //--------------------------------------------------------------------------------

    /**
     * Initializes the folder sync store
     * @throws SyncException if the folder sync store cannot be initialized
     */
    protected static void init() throws SyncException
    {
        // Each of the three store failures becomes the same SyncException, carrying the original
        // exception's text.
        try
        {
            folderSyncStore.init();
        }
        catch (DataStoreException ex)
        {
            throw new SyncException("Failed to initialize folder sync store. " + ex.toString(), false);
        }
        catch (RecordSerializationException ex)
        {
            throw new SyncException("Failed to initialize folder sync store. " + ex.toString(), false);
        }
        catch (CryptoException ex)
        {
            throw new SyncException("Failed to initialize folder sync store. " + ex.toString(), false);
        }
    }

    protected static void flushStore()
    {
        folderSyncStore.closeStore();
    }

    public static void resetStore()
    {
        try
        {
            // Store failures during the reset are only logged.
            folderSyncStore.reset();
        }
        catch (DataStoreException ex)
        {
            AppLog.logWarn("Resetting folder sync store " + ex.getMessage());
        }
        catch (RecordSerializationException ex)
        {
            AppLog.logWarn("Resetting folder sync store " + ex.getMessage());
        }
    }

    public static void removeFolderState(IdentifiedRecord folderId)
    {
        try
        {
            // A null id is ignored, and a store failure is only logged.
            if (folderId != null)
            {
                folderSyncStore.delete(folderId.id);
            }
        }
        catch (DataStoreException ex)
        {
            AppLog.logWarn("Resetting folder sync store " + ex.getMessage());
        }
        
    }

    //--------------------------------------------------------------------------------
    // Operations requiring subclass overrides
    //--------------------------------------------------------------------------------
    public abstract SyncHandler createHandler(IdentifiedRecord record, int syncState, boolean needsUpdate, int currentSyncState) throws SyncException;

    //--------------------------------------------------------------------------------
    // Common handler-related operations
    //--------------------------------------------------------------------------------
    /**
     * Performs initial sync with server if sync key is 0
     * @return true if an initial sync was performed
     * @throws SyncException
     */
    protected boolean performInitialSyncIfNeeded() throws SyncException
    {
        // check to see if we need to do an initial sync
        this.ensureFolderSync();

        // A sync key of "0" marks a collection that has never synced.
        if (getCollection(null).getSyncKey().equals("0"))
        {
            if (AppLog.isInfoLoggable())
            {
                AppLog.logInfo("First sync for collection " + getCollection(null).getName() + ", performing initial sync with server");
            }

            // create a new sync request that sends no data to the server
            SyncRequest syncReq = new SyncRequest(getCollection(null).getName(), getCollection(null).getSyncKey(), getCollection(null).getCollectionId(), false, null, -1);

            // createRequestList returns an empty list in this class; a subclass can override it to
            // send server ids with the initial request.
            Vector serverIds = createRequestList();
            syncReq.setSyncIds(serverIds);
            // NoOpListener discards every item the server returns, so this pass only obtains a new
            // sync key.
            syncReq.setItemSink(new NoOpListener());

            // execute the sync with the server
            SessionState sessionState = server.getSettings().parseSyncResponse(syncReq, getCollection(null));

            // apply the new sync key for the server
            getCollection(null).setSyncKey(sessionState.getToken());
            if(AppLog.isInfoLoggable())
            {
                AppLog.logInfo("Initial sync was successful, synckey: " + sessionState.getToken());
            }
            // Returning true lets runSync's loop check the estimate and, when needed, narrow the
            // filter and repeat.
            return true;
        }

        return false;
    }

    /**
     * Ignores its argument here and returns the collection given to the constructor; every caller
     * in this class passes null.
     */
    protected SyncCollection getCollection(IdentifiedRecord folder)
    {
        return collection;
    }

    public final void ensureFolderSync() throws SyncException
    {
        // if we don't have any remembered folder ids, sync folders now
        if (folderSyncStore.getKey().equals("0"))
        {
            // The shared store's key stays "0" until a folder sync saves one, so the first
            // collection to sync on a fresh store runs syncFolders.
            server.getSettings().notifyStatus("Connecting...", -1, -1);
            if (AppLog.isInfoLoggable())
            {
                AppLog.logInfo("Performing initial FolderSync to get collection IDs");
            }
            syncFolders();
        }
    }

    //--------------------------------------------------------------------------------
    // Operations shared by subclasses
    //--------------------------------------------------------------------------------
    /**
     * Fetches current folder list from the server
     * @throws SyncException
     */
    public final void syncFolders() throws SyncException
    {
        // Sends the store's current key, so the server can reply with the changes made since that
        // key.
        FolderSyncCommand folderSyncCmd = new FolderSyncCommand(folderSyncStore.getKey());
        server.getSettings().runCommand(folderSyncCmd);

        // check for a valid sync result
        switch (folderSyncCmd.getStatusCode())
        {
            // Status 1 continues. Status 7 throws AuthFailedException, which runSync retries once
            // when it comes from its initial-sync step. Status 9 throws DefaultTextInput, and any
            // other code throws a SyncException that names the code.
            case 1: // ok
                break;
            case 7: // auth failed
                throw new AuthFailedException();
            case 9:
                throw new DefaultTextInput();
            default: // any other result == error
                throw new SyncException("Error " + folderSyncCmd.getStatusCode() + " syncing folders.", false);
        }
        
        SyncChanges changes = (SyncChanges) folderSyncCmd.getResult();

        // iterate the processed additions to folderSyncStore
        Enumeration e = changes.getAdds().elements();
        SyncFolder folder;
        // Added folders are upserted: a folder already in the store is updated rather than added a
        // second time.
        while (e.hasMoreElements())
        {
            folder = (SyncFolder) e.nextElement();
            try
            {
                if (folderSyncStore.contains(folder))
                {
                    folderSyncStore.update(folder);
                }
                else
                {
                    folderSyncStore.add(folder);
                }
            }
            catch (DataStoreException fsEx)
            {
                AppLog.logError("Error adding new folder " + folder.getServerId() + " to folderSyncStore. " + fsEx.toString());
                throw new SyncException("Error adding new folder to folderSyncStore", false);
            }
            catch (RecordSerializationException serEx)
            {
                AppLog.logError("Error serializing new folder " + folder.getServerId() + " to folderSyncStore. " + serEx.toString());
                throw new SyncException("Error serializing new folder to folderSyncStore", false);
            }
        }

        // iterate the processed modifications to folderSyncStore
        String lastFolder;
        e = changes.getChanges().elements();
        // Modified folders use the same upsert, so a change for a folder the store lacks adds it.
        while (e.hasMoreElements())
        {
            folder = (SyncFolder) e.nextElement();
            try
            {

                if (folderSyncStore.contains(folder))
                {
                    folderSyncStore.update(folder);
                }
                else
                {
                    folderSyncStore.add(folder);
                }
            }
            catch (DataStoreException fsEx)
            {
                AppLog.logError("Error updating modified folder " + folder.getServerId() + " to folderSyncStore. " + fsEx.toString());
                throw new SyncException("Error updating modified folder to folderSyncStore", false);
            }
            catch (RecordSerializationException serEx)
            {
                AppLog.logError("Error serializing modified folder " + folder.getServerId() + " to folderSyncStore. " + serEx.toString());
                throw new SyncException("Error serializing modified folder to folderSyncStore", false);
            }
        }

        // iterate the processed deletions and remove them from folderSyncStore
        e = changes.getDeletes().elements();
        // Deletions arrive as id strings, not as SyncFolder records.
        while (e.hasMoreElements())
        {
            lastFolder = (String) e.nextElement();
            try
            {
                folderSyncStore.delete(lastFolder);
            }
            catch (DataStoreException fsEx)
            {
                AppLog.logError("Error deleting folder " + lastFolder + " from folderSyncStore." + fsEx.toString());
                throw new SyncException("Error deleting folder " + lastFolder + " from folderSyncStore.", false);
            }
        }

        // update folderSyncStore key with that reported in changes
        folderSyncStore.setKey(changes.getCollectionId());
        // The new key is set and saved only after every add, change and delete has succeeded. An
        // earlier failure throws before this point, so the next folder sync resends the old key.
        // Listeners are notified through the task queue only when at least one change was
        // reported.
        try
        {
            folderSyncStore.saveKey();

            // notify listeners that the folders changed
            if (changes.getCount() > 0)
            {
                // fire folders changed event asynchronously
                TaskQueue.getInstance().enqueue("SyncCollection.notifyListenersFoldersChanged", new FoldersChangedNotifier(this));
            }

            server.getSettings().notifyStarted();
        }
        catch (DataStoreException fsEx)
        {
            throw new SyncException("An error occurred saving folder information: " + fsEx.getMessage(), false);
        }
        catch (RecordSerializationException serEx)
        {
            throw new SyncException("An error occurred saving folder information: " + serEx.getMessage(), false);
        }
    }

    /**
     * @return the list of supported folders in this account.
     */
    public static Vector getSupportedFolders(AccountSettings account)
    {
        // Starts empty, so a failed store read logs a warning and returns an empty list.
        Vector webFolders = new Vector();
        try
        {
            webFolders = folderSyncStore.getFolders();
        }
        catch (DataStoreException ex) { AppLog.logWarnWithThrowable("Getting list of supported folders.", ex); }
        catch (RecordSerializationException ex) { AppLog.logWarnWithThrowable("Getting list of supported folders.", ex); }

        // Each account record is looked up by type; when it is absent, a default SyncRecord takes
        // its place.
        SyncRecord calendar = account.findCollectionByType(2);
        if (calendar == null)
        {
            calendar = new SyncRecord("Calendar", 2, 4);
        }

        SyncRecord contacts = account.findCollectionByType(1);
        if (contacts == null)
        {
            contacts = new SyncRecord("Contacts", 1, 0);
        }

        SyncRecord email = account.findCollectionByType(0);
        if (email == null)
        {
            email = new SyncRecord("Email", 0, 4);
        }

        Vector folders = new Vector();
        int i;
        // Store folder type 2 adds the email record, 9 adds the contacts record and 8 adds the
        // calendar record. Each loop stops at its first match, so the result holds at most three
        // records, in the order email, contacts, calendar.
        for (i = 0; i < webFolders.size(); i++)
        {
            if (((SyncFolder) webFolders.elementAt(i)).getType() == 2)
            {
                if (!folders.contains(email))
                {
                    folders.addElement(email);
                }
                break;
            }
        }

        for (i = 0; i < webFolders.size(); i++)
        {
            if (((SyncFolder) webFolders.elementAt(i)).getType() == 9)
            {
                if (!folders.contains(contacts))
                {
                    folders.addElement(contacts);
                }
                break;
            }
        }
        for (i = 0; i < webFolders.size(); i++)
        {
            if (((SyncFolder) webFolders.elementAt(i)).getType() == 8)
            {
                if (!folders.contains(calendar))
                {
                    folders.addElement(calendar);
                }
                break;
            }
        }

        return folders;
    }

    /**
     * Retries the whole pass once on an AuthFailedException from the initial-sync step. Other
     * exceptions propagate to the caller.
     */
    protected final void runSync(boolean forceResync) throws SyncException
    {
        MethodTrace trace = new MethodTrace("SyncCollection", "syncCollection");
        trace.logEntry();

        int authRetries = 0;
        // -1 means there is no estimate yet. The initial-sync loop may fill it in, so that it is
        // not fetched a second time.
        int serverItemEstimate = -1;

        while (true)
        {
            try
            {
                // Repeats for as long as an initial sync was performed. Only collections of type 0
                // go on to the estimate check; all others leave after one initial sync.
                while (performInitialSyncIfNeeded())
                {
                    if (handler.collection.getType() != 0)
                    {
                        break;
                    }
                    try
                    {
                        serverItemEstimate = handler.fetchEstimate();
                    }
                    catch(CollectionNotInitializedException ex)
                    {
                        // When the estimate cannot be fetched, forceResync is set and the estimate
                        // keeps its earlier value. On the first pass that value is -1, which ends
                        // the loop at the next check.
                        forceResync = true;
                    }

                    // An estimate above 350 with a filter other than 1 narrows the filter and
                    // repeats the initial sync.
                    if (serverItemEstimate <= 350 || handler.collection.getFilterType() == 1)
                    {
                        break;
                    }

                    // Reduce the number of emails to be synchronized
                    switch(handler.collection.getFilterType())
                    {
                        // Filter 0 becomes 5, 4 becomes 3, 3 becomes 2, 2 becomes 1, and any other
                        // value becomes 4. Starting from 0 with the estimate staying above 350,
                        // the filter runs 0, 5, 4, 3, 2, 1, and the loop stops at 1.
                        case 0:
                            handler.collection.setFilterType(5);
                            break;

                        case 2:
                            handler.collection.setFilterType(1);
                            break;

                        case 3:
                            handler.collection.setFilterType(2);
                            break;

                        case 4:
                            handler.collection.setFilterType(3);
                            break;

                        default:
                            handler.collection.setFilterType(4);
                            break;
                    }

                    // Force the resync of the folder by specifying a null sync key
                    // equivalent to an initial sync
                    handler.collection.setSyncKey("0");
                }
            }
            catch (AuthFailedException ex)
            {
                // we only try twice when an auth exception is generated
                if (++authRetries > 1)
                {
                    // The first failure leaves authRetries at 1 and retries; the second makes it 2
                    // and rethrows.
                    throw ex;
                }
                // otherwise, log the warning and try again
                AppLog.logWarnWithThrowable("Auth exception on first connect, trying again", ex);
                // Restarts the outer loop from the initial-sync check.
                continue;
            }

            try
            {
                // fetch the estimate for the sync operation
                server.getSettings().notifyStatus("Looking for changes", 1, 0);
                try
                {
                    if (serverItemEstimate < 0)     // the estimate may already be known from the initial sync check
                    {
                        serverItemEstimate = handler.fetchEstimate();
                    }
                }
                catch(CollectionNotInitializedException ex)
                {
                    forceResync = true;
                }
                // Subclass hook, empty in this class. It is called after the estimate and before
                // client changes are counted.
                this.onSyncStart();
                int lastSyncedCount = handler.getNewClientChanges();

                if (AppLog.isDebugLoggable())
                {
                    AppLog.logDebug("Sync item estimate: " + serverItemEstimate);
                    AppLog.logDebug("Client records to sync: " + lastSyncedCount);
                }
                // sync if items to sync on the server or if rebuilding the item list
                int totalCount = handler.getTotalItems();
                // Nothing is exchanged when the handler reports no items and no resync is forced,
                // but the success status is still shown.
                if (totalCount > 0 || forceResync)
                {
                    handler.collection.getStore().flush();
                    server.getSettings().notifyStatus("0 of " + totalCount + " items", totalCount, 0);

                    // Each round prepares the client changes, exchanges them, releases the client
                    // ids and applies the server changes, in that order, until the handler reports
                    // nothing more to sync.
                    do
                    {
                        handler.preProcessClientChanges();
                        handler.sync();
                        handler.releaseClientIds();
                        handler.applyChanges();
                    }
                    while (handler.canSync());

                    // Pending items are cleared before the commit. A failure to commit or release
                    // becomes a SyncException that carries the collection name.
                    onSyncFinished();
                    // commit collection changes once we get here
                    try
                    {
                        handler.collection.commitChanges();
                        handler.collection.getStore().release();
                    }
                    catch (DataStoreException ex)
                    {
                        throw new SyncException("Error saving collection data for " + handler.collection.getName() + ".\r\n" +
                                                ex.getMessage(), false);
                    }

                    if (AppLog.isDebugLoggable())
                    {
                        AppLog.logDebug("Syncing " + handler.collection.getName() + " finished, new sync key: " + handler.collection.getSyncKey());
                    }

                }
                server.getSettings().notifyStatus("Synced successfully", -1, -1);
            }
            finally
            {
                trace.exit();
            }
            // Reached only on success; the outer loop runs again only through the auth retry.
            return;
        }
    }

    protected void onSyncStart()
    {
    }

    /**
     * Called when the processing of sync changes from the server is complete.
     */
    public void onSyncFinished()
    {
        MethodTrace trace = new MethodTrace("ContactsSyncCollection", "syncProcessFinished");
        trace.logEntry();
        try
        {
            // Goes through getCollection(null), so a subclass override decides which collection is
            // cleared.
            getCollection(null).clearPending();
        }
        finally
        {
            trace.exit();
        }
    }

    /**
     * Returns true if the collection associated with this sync collection
     * is valid.
     */
    public boolean hasCollection()
    {
        // Also resolved through getCollection(null), so overrides apply both here and in
        // getCollectionData.
        if (getCollection(null) != null)
        {
            return true;
        }
        return false;
    }

    public final SyncCollection getCollectionData()
    {
        return getCollection(null);
    }

    /**
     * True while the current handler reports more to sync; false before any handler exists.
     */
    public final boolean isHandlerActive()
    {
        if (handler != null)
        {
            return handler.moreToSync;
        }
        return false;
    }

    /**
     * In any state other than 2, this sets state 1 and passes pause to the handler, again on each
     * repeated call while the state is 1. When the state is already 2, nothing happens.
     */
    public void pause()
    {
        synchronized (stateLock)
        {
            // 2 = paused
            if (state != 2)
            {
                AppLog.logDebug("SyncCollection.pause() changed state to REQUEST_TO_PAUSE.");
                // 1 = request to pause
                state = 1;
                if (handler != null)
                {
                    handler.pause();
                }
            }
        }
    }

    /**
     * State 2 moves to 3 and state 1 moves to 0, and each passes resume to the handler. In any
     * other state nothing happens.
     */
    public void resume()
    {
        synchronized (stateLock)
        {
            if (state == 2)
            {
                state = 3;
                if (handler != null)
                {
                    handler.resume();
                }
            }
            else if (state == 1)
            {
                state = 0;
                if (handler != null)
                {
                    handler.resume();
                }
            }
        }
    }

    /**
     * Empty in this class; performInitialSyncIfNeeded attaches this list to the initial sync
     * request.
     */
    protected Vector createRequestList()
    {
        return new Vector();
    }

    public void onStateChange(boolean paused)   {  }

    /**
     * Returns false for a null record or for one missing from the shared store's folder list. A
     * DataStoreException is logged, and the folder is then reported as present.
     */
    public static boolean folderExists(IdentifiedRecord folderToFind)
    {
        FolderList ft = new FolderList(folderSyncStore);
        try
        {
            if (folderToFind == null || !ft.containsFolder(folderToFind))
            {
                return false;
            }
        }
        catch (DataStoreException ex)
        {
            AppLog.logErrorWithThrowable("FolderExistsInTree.", ex);
        }

        return true;
    }

}
