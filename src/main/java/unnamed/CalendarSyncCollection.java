/*
 * Connects the device's PIM event list to the sync collection with type 2 (Calendar). startSyncing
 * opens the local SyncCollection, and stopSyncing deletes the PIM data and then the collection.
 * createHandler builds a PIMSyncHandler that shares this object's lastSeen, seenKeys and
 * pendingChanges, so that state outlives any single handler. syncChanges asks a fresh PIMListStore
 * for changes since the persisted changesSince time and queues them as change records, pruning old
 * lastSeen entries when nothing changed. resume starts a checker thread when persisted calendar
 * changes are pending.
 */
package unnamed;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.pim.EventList;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMList;

/**
 * Specialized collection for Calendar entries.
 */
public final class CalendarSyncCollection extends SyncCollectionBase
    {
    /**
     * When null, createHandler refuses to build a handler.
     */
    private EventList eventList;
    
    /**
     * These three containers are passed into every handler, so handlers created later see the
     * state left by earlier ones.
     */
    private Hashtable lastSeen;
    private Hashtable seenKeys;
    private Vector pendingChanges;
    /**
     * Set at construction, so the first prune can happen no earlier than a day after the object is
     * created.
     */
    private long lastPruneTime; // Time that lastSeen was last pruned
    
    public CalendarSyncCollection(SyncCollection collection, AirSyncService server, EventList eventList)
        {
        super(collection, server);
        this.eventList = eventList;
        
        this.lastSeen = new Hashtable();
        this.seenKeys = new Hashtable();
        this.pendingChanges = new Vector();
        this.lastPruneTime = System.currentTimeMillis();
        }
      
    /**
     * Does nothing when a collection is already present; otherwise opens a new Calendar collection
     * and turns an open failure into a SyncException.
     */
    public final void startSyncing(IdentifiedRecord folder) throws SyncException
        {
        MethodTrace methodTrace = new MethodTrace("CalendarSyncCollection", "startSyncing");
        methodTrace.logEntry();
        methodTrace.logProperties(new String[] { 
                "Folder", "null folder" 
                });
        
        try
            {
            if (this.hasCollection())
                return;
            
            try
                {
                collection = new SyncCollection("Calendar", 2);
                this.collection.open();
                }
            catch (DataStoreException e)
                {
                throw new SyncException("Error loading collection data for Calendar. \n" + e.getMessage(), false);
                }       
            }
        finally
            {
            methodTrace.exit();
            }
        }
    
    /**
     * The local collection is destroyed only when PIMListStore.destroy reports success; if it
     * fails or throws, the collection is kept. The status text is cleared afterwards in both
     * cases.
     */
    public final void stopSyncing()
        {
        MethodTrace methodTrace = new MethodTrace("CalendarSyncCollection", "stopSyncing");
        methodTrace.logEntry();
        try
            {
            if (!this.hasCollection())
                return;
            
            SyncCollection store = null;
            try
                {
                server.getSettings().notifyStatus("Removing calendar collection data", 1, 0);
                if (PIMListStore.destroy(this.eventList, this.restricted))
                    {
                    // success!                                
                    store = this.collection;
                    this.collection = null; // release for power management
                    }
                }
            catch (PIMException e)
                {
                AppLog.logErrorWithThrowable("Exception stopping syncing", e);
                }
            
            if (store != null)
                {
                try
                    {
                    store.destroy();
                    }
                catch (DataStoreException sExc)
                    {
                    AppLog.logErrorWithThrowable("Destroying collection " + store.getName(), sExc);
                    }
                }       
            server.getSettings().notifyStatus("", 1, 0);
            }
        finally
            {
            methodTrace.exit();
            }
        }
    
    
    /**
     * Looks up the collection id from the folder store on every call. Both lookup failures become
     * a SyncException carrying the calendar reset code. A filter type of -1 counts as unset and is
     * replaced by pageSize.
     */
    public final SyncHandler createHandler(IdentifiedRecord folder, int pageSize, boolean allChanges, int windowStart) throws SyncException
        {
        if (this.eventList == null)
            throw new SyncException("Unable to sync events, PIM list was not open.", false);
        
        String collectionId = null;
        try
            {
            collectionId = AbstractSyncCollection.folderSyncStore.getCollectionId(2);
            this.collection.setCollectionId(collectionId);
            }
        catch (DataStoreException e)
            {
            AppLog.logError("Error retrieving collection id for events from folderSyncStore. " + e.toString());
            throw new SyncException("Error creating calendar collection sync handler.", false, ErrorCodes.CODE_RESET_CALENDAR.intValue());
            }
        catch (RecordSerializationException e)
            {
            AppLog.logError("Error retrieving collection id for events from folderSyncStore. " + e.toString());
            throw new SyncException("Error creating calendar collection sync handler.", false, ErrorCodes.CODE_RESET_CALENDAR.intValue());
            }
        
        if (this.collection.getFilterType() == -1)
            this.collection.setFilterType(pageSize);
        
        return new PIMSyncHandler(
                this.collection, 
                server.getSettings(),
                this,
                this.eventList,
                server.getSettings().getConfig(),
                allChanges, 
                windowStart, 
                this.lastSeen,
                this.seenKeys,
                this.pendingChanges);
        }
       
    
    public final boolean syncChanges()
        {     
        try
            {
            if (!this.hasCollection())
                return false;
            /// Give access to the "ChangesSince" info for the event list.   
            
            this.changeFetcher = null;
            // A new fetcher is built on each poll from the current restricted flag and
            // changesSince time.
            this.changeFetcher = new PIMListStore(this.eventList, this.restricted, this.changesSince);
        
            try
                {
                // The first flag is true when the server does not list the ItemOperations command.
                changeFetcher.open(!server.getSettings().getServerInfo().supportsCommand("ItemOperations"), server.getSettings().getConfig().syncEventAttendees);
                }
            catch (DataStoreException e)
                {
                AppLog.logErrorWithThrowable("Exception opening store for PIM list " + ((PIMList)this.eventList).getName(), e);
                return false;
                }
                  
            Vector changes;
            try
                {
                changes = changeFetcher.getChanges(server.getSettings().getConfig().ignoreCalendarDeletionsThreshold, false, server.getSettings().getConfig().deviceActiveDelayDurationInMillis, server.getSettings().getConfig().deviceActiveDelayFrequency);
                // success, so update changesSince date            
                this.changesSince = new Date();
                // changesSince moves forward only after getChanges succeeds, and it is persisted
                // as milliseconds, so a failed poll is repeated from the same point.
                this.changesSinceStore.setKey(String.valueOf(this.changesSince.getTime()));
                }
            catch (SyncException e)
                {
                AppLog.logErrorWithThrowable("Exception getting changes to PIM collection " + ((PIMList)this.eventList).getName(), e);
                throw e;
                }
            finally
                {
                // The fetcher is closed whether or not getChanges threw.
                changeFetcher.close();
                }
            this.changeFetcher = null; // release for power management
                
            if (changes != null && changes.size() > 0)
                {
                for (Enumeration enumer = changes.elements(); enumer.hasMoreElements(); )
                    {
                    ChangeRecord change = (ChangeRecord)enumer.nextElement();
                    this.collection.addChange(change);
                    }         
                      
                try
                    {
                    // A commit failure is only logged; the method still returns true because
                    // changes were queued.
                    this.collection.commitChanges();
                    }
                catch(DataStoreException e)
                    {
                    AppLog.logError("Error saving change records for collection Calendar.");
                    }       
                
                return true;
                }
            
            // Pruning runs only on polls that found nothing to queue.
            this.pruneOldEntries();
            
            return false;
            }
        catch (Throwable thrown)
            {
            // passes checked exceptions on without declaring them
            throw rethrow(thrown);
            }
        }
    
    public final void resume()
        {
        synchronized (this.stateLock)
            {
            // Runs under stateLock so the base resume and the pending-change check are not
            // interleaved with other state changes.
            super.resume();
            
            boolean changesPending = false;
            
            
            try
                {
                PersistSyncContext context = PersistSyncContext.getInstance();
                context.ensureLoaded();
                
                if (context.getCalendarChanges() != null)
                    {
                    changesPending = true;
                    }
                }
            finally
                {
                // Released in finally so the context is let go even when ensureLoaded throws.
                PersistSyncContext.release();
                }
            
            
            if (changesPending)
                {
                PimChangeCheckThread thread = new PimChangeCheckThread(this, "stateChanger");
                thread.start();
                }
            }
        }
    
    
    /**
     * Lookup failures are logged only, and the returned folder keeps whatever id a new
     * IdentifiedRecord has.
     */
    protected final IdentifiedRecord getFolder()
        {
        IdentifiedRecord folder = new IdentifiedRecord();
        try
            {
            folder.id = AbstractSyncCollection.folderSyncStore.getCollectionId(2);
            }
        catch (DataStoreException e)
            {
            AppLog.logErrorWithThrowable("Getting collection id's as folder.", e);
            }
        catch (RecordSerializationException e)
            {
            AppLog.logErrorWithThrowable("Getting collection id's as folder.", e);
            }
        return folder;
        }
    
    
    /**
     * The items we have seen; each key begins with a date.
     */
    public final Hashtable getLastSeen()
        {
        if (this.lastSeen == null)
            this.lastSeen = new Hashtable();
        return this.lastSeen;
        }
    
    public final Hashtable getSeenKeys()
        {
        if (this.seenKeys == null)
            this.seenKeys = new Hashtable();
        return this.seenKeys;
        }
    
    public final Vector getPendingChanges()
        {
        if (this.pendingChanges == null)
            this.pendingChanges = new Vector();
        return this.pendingChanges;
        }
    
    
    
    /**
     * Skipped while restricted and runs at most once every 86,400,000 ms (one day). A key whose
     * first 16 characters parse as a date at least 1,209,600,000 ms (14 days) old is removed; for
     * example, a date 15 days back is 1,296,000,000 ms old and is removed. Keys that fail to parse
     * are kept.
     */
    private void pruneOldEntries()
        {
        if (this.restricted) 
            return;
        
        // remove items from lastSeen that are older than two weeks, at most once a day
        long currentTime = System.currentTimeMillis();
        if ((currentTime - lastPruneTime) < 86400000L)
            return;
        
        Enumeration e = this.lastSeen.keys();
        while (e.hasMoreElements())
            {
            String appKey = (String)e.nextElement();
            String dateStr = appKey.substring(0, 16);
            
            try
                {
                Date date = DateUtil.parseBasicUtcDate(dateStr);
                if ((currentTime - date.getTime()) >= 1209600000L)
                    this.lastSeen.remove(appKey);
                }
            catch (IllegalArgumentException aExc) { }
            catch (ValueException vExc) { }
            }
                
        // Updated only after a full scan, so an early return does not restart the one-day wait.
        this.lastPruneTime = currentTime;
        }

    /**
     * The unchecked cast lets a checked Throwable leave syncChanges without being declared. The
     * RuntimeException return type lets callers write throw rethrow(...), so the compiler sees
     * that the path ends there.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
        {
        throw (T) thrown;
        }
    }
