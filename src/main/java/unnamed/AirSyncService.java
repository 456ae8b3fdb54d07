package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.pim.ContactList;
import javax.microedition.pim.EventList;
import javax.microedition.rms.RecordStoreException;

/**
 * <p> The ActiveSync service class: loads the sync collections and runs the
 * sync state machine.</p>
 * <p> Call start() to initialise the state handling.</p>
 */
public final class AirSyncService implements LifecycleListener, Refreshable
{
    /** sync client built from the startup config */
    private SyncClient settings;

    /** the startup account settings */
    private AccountSettings startupConfig;

    /** syncCollection for email */
    private EmailSyncCollection emailCollection = null;

    /** syncCollection for contacts */
    private ContactsSyncCollection inboxCollection = null;

    /** syncCollection for calendar */
    private CalendarSyncCollection calendarCollection = null;

    /** contact address lookup */
    private ContactAddressLookup syncRequest = null;

    /** phone contact list */
    private ContactList contactList;

    /** phone appointment list */
    private EventList eventList;

    // states of the sync state machine
    private ErrorState commandQueue;

    private PausedState stateNotifier;

    private SyncController contactsHandler;

    private SynchronizingState transportHandler;

    private PimChangeCheckState emailHandler;

    private WaitingForNetworkState eventHandler;

    private ProvisionRequiredState responseHandler;

    private OutgoingTransportState emailStore;

    private PingingState connectionMonitor;

    /** current state, null once the state thread has ended */
    private StateMachine stateChanger;
    private Thread stateChangerThread;
    private Object lock;
    private volatile boolean started = false;

    /** listeners of state changes */
    private Vector stateListeners;

    /** what outgoing messages held in the outbox wait for */
    private final PendingContexts pendingContexts = new PendingContexts(this);

//-------------------------------------------------------------------------
// State Interface
//-------------------------------------------------------------------------

    /**
     * Constructor.
     */
    public AirSyncService()
    {
        if (AppLog.isDebugLoggable())
        {
            AppLog.logDebug("AirSyncService .ctor");
        }

        // create the list of change listeners
        stateListeners = new Vector();
    }

//-------------------------------------------------------------------------

    /**
     * This must be called by client code before you can start the service.
     *
     * @param cfg   settings to provide
     */
    public final void setStartupConfig(AccountSettings cfg)
    {
        // After start(), SyncClient and the synchronizing state were already built from the config
        // given then, so a new one would leave them out of step.
        if (started)
        {
            throw new IllegalStateException("Startup config may not be set after service is started.");
        }
        startupConfig = cfg;
    }

//-------------------------------------------------------------------------

    /**
     * Set the phone contact list.
     *
     * @param list  contacts
     */
    public final void setContactList(ContactList list)
    {
        // start() reads this when it builds the contacts collection and the address lookup, so
        // call it before start() for the list to reach them.
        contactList = list;
    }

//-------------------------------------------------------------------------

    /**
     * Set the phone event list.
     *
     * @param list  events
     */
    public final void setEventList(EventList list)
    {
        // start() reads this when it builds the calendar collection, so call it before start().
        eventList = list;
    }

//-------------------------------------------------------------------------

    /**
     * Load the sync collections, create the states and start the state
     * changer thread.
     */
    public final synchronized void start()
    {
        if (AppLog.isDebugLoggable())
        {
            AppLog.logDebug("AirSyncService starting...");
        }

        // This is built from startupConfig, so setStartupConfig() must have been called before
        // start().
        settings = new SyncClient(startupConfig);

        // upgrade collections saved in the old store, then remove that store
        if (KeyValueStore.storeExists("SyncedCollections"))
        {
            KeyValueStore oldstore = null;
            try
            {
                oldstore = new KeyValueStore("SyncedCollections");
                int numRecords = oldstore.getNumRecords();
                // An empty old store has nothing to upgrade but is still destroyed below.
                if (numRecords > 0)
                {
                    Vector collections = null;
                    boolean decrypted = true;
                    try
                    {
                        collections = (Vector)oldstore.retrieve("Collections");
                    }
                    catch (CryptoException ce)
                    {
                        AppLog.logError("upgrading from v2.0.x had a decryption problem");
                        decrypted = false;
                    }
                    // On a decryption failure no collection is upgraded, and the finally block
                    // still destroys the old store.
                    if (decrypted)
                    {
                        for (Enumeration e = collections.elements(); e.hasMoreElements();)
                        {
                            SyncCollection collection = (SyncCollection)e.nextElement();
                            // Type 1 becomes the contacts collection and type 2 the calendar
                            // collection. Other types get no collection object here and are only
                            // committed below.
                            switch (collection.getType())
                            {
                                case 1:
                                    inboxCollection = new ContactsSyncCollection(collection, this, contactList);
                                    break;
                                case 2:
                                    calendarCollection = new CalendarSyncCollection(collection, this, eventList);
                                    break;
                            }
                            try
                            {
                                // A failed commit is logged and the loop moves on, so one bad
                                // collection does not stop the upgrade of the rest.
                                collection.commitChanges();
                            }
                            catch (DataStoreException stex)
                            {
                                AppLog.logErrorWithThrowable("Exception upgrading collection " + collection.getName(), stex);
                            }
                        }
                    }
                }
            }
            catch (RecordStoreException rse)
            {
                AppLog.logErrorWithThrowable("Exception loading sync collections", rse);
            }
            catch (RecordSerializationException stex)
            {
                AppLog.logErrorWithThrowable("Exception loading sync collections", stex);
            }
            finally
            {
                if (oldstore != null)
                {
                    try
                    {
                        // The store is destroyed whenever it could be opened, even if reading or
                        // decrypting failed, so collections that could not be read are dropped. If
                        // destroy itself fails, the store still exists and the upgrade runs again
                        // on the next start().
                        oldstore.destroy();
                    }
                    catch (RecordStoreException rse)
                    {
                        AppLog.logWarnWithThrowable("Destroying old SyncedCollections store", rse);
                    }
                }
            }
        }

        try
        {
            // Collections upgraded from the old store are kept. A new one is built only where the
            // upgrade did not supply one.
            if (inboxCollection == null)
            {
                inboxCollection = new ContactsSyncCollection(null, this, contactList);
            }
            if (calendarCollection == null)
            {
                calendarCollection = new CalendarSyncCollection(null, this, eventList);
            }
            emailCollection = new EmailSyncCollection(this);

            // All three collection fields must be assigned before loadCollections() runs. A
            // SyncException here skips the rest of this block and is only logged.
            AbstractSyncCollection.init();
            loadCollections();
        }
        catch (SyncException se)
        {
            AppLog.logErrorWithThrowable("Loading sync collection", se);
        }

        // create the contact address lookup
        syncRequest = new ContactAddressLookup(contactList,
                SecurityManager.getInstance().createIdleTask(settings.getConfig().deviceBusyTimeoutMillis, settings.getConfig().connectionTimeout),
                settings.getConfig().deviceActiveDelayDurationInMillis,
                settings.getConfig().deviceActiveDelayFrequency);
        // The contacts collection gets the same lookup object that getSyncRequest() returns.
        inboxCollection.setAddressLookup(syncRequest);
        // The reference index is requested only when lookup is enabled. Auto rebuild follows
        // whether the type 1 record is active, and a missing record counts as inactive.
        if (settings.getConfig().enableAddressLookup)
        {
            // build/load the reference index
            syncRequest.requestRebuild();

            // rebuild automatically only while contacts are synced
            SyncRecord record = startupConfig.findCollectionByType(1);
            if (record != null && record.isActive())
            {
                syncRequest.setAutoRebuild(true);
            }
            else
            {
                syncRequest.setAutoRebuild(false);
            }
        }

        GalSearch.setServiceContext(this);

        commandQueue = new ErrorState(this);
        stateNotifier = new PausedState(this);
        contactsHandler = new SyncController(this);
        transportHandler = new SynchronizingState(this);
        emailHandler = new PimChangeCheckState(this);
        eventHandler = new WaitingForNetworkState(this);
        responseHandler = new ProvisionRequiredState(this);
        emailStore = new OutgoingTransportState(this);
        connectionMonitor = new PingingState(this);

        // The synchronizing state gets the same startup config that SyncClient was built from.
        transportHandler.setStartupConfig(startupConfig);

        lock = new Object();
        // The states and the lock must exist before the thread starts, because the thread is given
        // this service and can reach them through the getters.
        stateChangerThread = new NotifierThread(this, "stateChanger");
        started = true;
        // The lowest priority lets the other threads of the application take precedence over state
        // processing.
        stateChangerThread.setPriority(Thread.MIN_PRIORITY);
        stateChangerThread.start();
    }

//-------------------------------------------------------------------------

    /**
     * Ping the server for the folders of the enabled syncCollections.
     *
     * @return  Vector of SyncRecords for the collections the server reports
     *          changed
     * @throws SyncException
     */
    public final Vector executePing() throws SyncException
    {
        Vector folders = new Vector();

        // Email folders are added only while the type 0 record exists and is active.
        SyncRecord record = startupConfig.findCollectionByType(0);
        if (record != null && record.isActive())
        {
            IdentifiedRecord root = null;
            try
            {
                // Store and serialization failures both become a SyncException, so the caller
                // handles one exception type.
                root = emailCollection.getFolderTree().findInbox(2);
            }
            catch (DataStoreException stex)
            {
                AppLog.logError("Error getting folder id for inbox from folder tree. " + stex.toString());
                throw new SyncException("Error getting folder id for inbox from folder tree.", false);
            }
            catch (RecordSerializationException stex)
            {
                AppLog.logError("Error getting folder id for inbox from folder tree. " + stex.toString());
                throw new SyncException("Error getting folder id for inbox from folder tree.", false);
            }
            // We always use the inbox id
            folders.addElement(new String[] {root.id, "Email"});
            // add the selected folders other than the inbox
            for (Enumeration e = record.getListeners().elements(); e.hasMoreElements();)
            {
                IdentifiedRecord leaf = (IdentifiedRecord)e.nextElement();
                // Folder type 2 was added above as the first entry, so it is skipped here to avoid
                // listing it twice.
                if (leaf.type != 2)
                {
                    folders.addElement(new String[] {leaf.id, "Email"});
                }
            }
        }

        // add the contacts collection once it has a sync key
        if (inboxCollection != null
                && inboxCollection.getCollectionData() != null
                && !inboxCollection.getCollectionData().getSyncKey().equals("0"))
        {
            folders.addElement(new String[] {inboxCollection.getCollectionData().getCollectionId(), inboxCollection.getCollectionData().getName()});
        }

        // add the calendar collection once it has a sync key
        if (calendarCollection != null
                && calendarCollection.getCollectionData() != null
                && !calendarCollection.getCollectionData().getSyncKey().equals("0"))
        {
            folders.addElement(new String[] {calendarCollection.getCollectionData().getCollectionId(), calendarCollection.getCollectionData().getName()});
        }

        // get the valid folders
        SyncStatus status = settings.ping(folders);
        // A missing or failed status gives an empty Vector rather than an exception, the same
        // result as having no folders.
        if (status == null || !status.getStatus())
        {
            return new Vector();
        }

        // Put the actual collection objects into the folders vector instead
        // of just the id's in the same order as the String[] of id's.
        String[] collections = status.getCollections();
        folders = new Vector(collections.length);
        // Each returned id yields one SyncRecord: the contacts record, the calendar record, or
        // else the email record. For the ids {inbox, contacts, folderX} the result is {email
        // record, contacts record, email record}, so the email record can occur more than once.
        for (int i = 0; i < collections.length; ++i)
        {
            if (inboxCollection != null
                    && inboxCollection.getCollectionData() != null
                    && collections[i].equals(inboxCollection.getCollectionData().getCollectionId()))
            {
                folders.addElement(settings.getConfig().findCollectionByType(1));
            }
            else if (calendarCollection != null
                    && calendarCollection.getCollectionData() != null
                    && collections[i].equals(calendarCollection.getCollectionData().getCollectionId()))
            {
                folders.addElement(settings.getConfig().findCollectionByType(2));
            }
            else
            {
                folders.addElement(settings.getConfig().findCollectionByType(0));
            }
        }
        return folders;
    }

//-------------------------------------------------------------------------

    public final EmailSyncCollection getFolderCollection()
    {
        return emailCollection;
    }

//-------------------------------------------------------------------------

    public final CalendarSyncCollection getCalendarCollection()
    {
        return calendarCollection;
    }

//-------------------------------------------------------------------------

    public final ContactsSyncCollection getInboxCollection()
    {
        return inboxCollection;
    }

//-------------------------------------------------------------------------

    public final ContactAddressLookup getSyncRequest()
    {
        return syncRequest;
    }

//-------------------------------------------------------------------------
// Access for the state thread and the listener tasks
//-------------------------------------------------------------------------

    static SynchronizingState getTransportHandlerOf(AirSyncService service)
    {
        return service.transportHandler;
    }

    static boolean isStarted(AirSyncService service)
    {
        return service.started;
    }

    static Object getLockOf(AirSyncService service)
    {
        return service.lock;
    }

    static StateMachine getStateChangerOf(AirSyncService service)
    {
        return service.stateChanger;
    }

    /**
     * Sets the current state; null once the state thread ends, which wakes
     * a waiting stop().
     */
    static void setStateChanger(AirSyncService service, StateMachine state)
    {
        synchronized (service)
        {
            service.stateChanger = state;
            service.notifyAll();
        }
    }

    static Vector getStateListenersOf(AirSyncService service)
    {
        return service.stateListeners;
    }

    static Vector listenersOf(AirSyncService service)
    {
        return service.stateListeners;
    }

//-------------------------------------------------------------------------

    /**
     * Initialise the sync collections of all active sync records.
     * Called by start().
     */
    private void loadCollections()
    {
        // Only active records are initialised. A failure of one record is logged and does not stop
        // the others.
        for (Enumeration e = startupConfig.collections.elements(); e.hasMoreElements();)
        {
            SyncRecord record = (SyncRecord)e.nextElement();
            if (record.isActive())
            {
                // enabled sync type so load the correct SyncCollection
                try
                {
                    switch (record.getId())
                    {
                        case 0:
                            if (emailCollection != null)
                            {
                                emailCollection.startSyncing(null);
                            }
                            break;

                        case 1:
                            if (inboxCollection != null)
                            {
                                inboxCollection.startSync(null);
                            }
                            break;

                        case 2:
                            if (calendarCollection != null)
                            {
                                calendarCollection.startSyncing(null);
                            }
                            break;
                    }
                }
                catch (SyncException se)
                {
                    AppLog.logErrorWithThrowable("Loading sync collection", se);
                }
            }
        }
    }

//-------------------------------------------------------------------------

    /**
     * Cancel all states of the state machine.
     */
    public final synchronized void saveState()
    {
        // This does nothing before start(), since the state objects are only created there.
        if (!started)
        {
            return;
        }

        // Seven of the nine states are cancelled here. The PausedState and the SyncController are
        // not.
        emailHandler.cancel();
        commandQueue.cancel();
        connectionMonitor.cancel();
        responseHandler.stop();
        transportHandler.requestStop();
        eventHandler.cancel();
        emailStore.shutdown();
    }

//-------------------------------------------------------------------------

    /**
     * Stop the service and wait for the state thread to end.
     */
    public final synchronized void stop()
    {
        if (!started)
        {
            return;
        }
        // This is cleared first, so repeated calls return at once and the store and transport
        // methods throw from here on.
        started = false;
        // a state waiting in the controller for an idle device is released, so the thread can end
        contactsHandler.setIdleRequired(true);

        // wait for the state thread to end
        while (stateChanger != null)
        {
            try
            {
                // wait() releases this monitor, so other synchronized methods can run meanwhile.
                // The one second timeout rechecks stateChanger even if nothing calls notify.
                wait(1000);
            }
            catch (InterruptedException ie)
            {
                // An interrupt is only reported. The loop keeps waiting until the state thread has
                // ended.
                if (AppLog.isRemoteLogging())
                {
                    AppLog.sendRemoteSystemMessage("AirSyncService stop: wait was interrupted");
                }
            }
        }

        // The flush runs only after the state thread has ended.
        AbstractSyncCollection.flushStore();
    }

//-------------------------------------------------------------------------

    /**
     * Run a provision command.
     *
     * @param data  account settings, mail settings, provision policy, string
     *              argument of the command
     */
    public static synchronized void runTask(Object[] data)
    {
        // Being static synchronized, this locks the class object rather than a service instance,
        // so calls from all services run one at a time.
        Object[] params = data;

        // Anything other than a four element array is ignored.
        if (params != null && params.length == 4)
        {
            // The casts run before the try, so an element of the wrong type throws
            // ClassCastException to the caller. Only failures of execute() are caught and logged.
            ProvisionCommand cmd = new ProvisionCommand((ItemBatch)data[2],
                                   (String)data[3]);
            cmd.setAccount((AccountSettings)data[0]);
            cmd.setServerInfo((ProtocolInfo)data[1]);
            cmd.setRemoteWipe();

            try
            {
                cmd.execute();
            }
            catch (Exception e)
            {
                // failures are logged
                AppLog.logErrorWithThrowable("Running provision command", e);
            }
        }
    }

//-------------------------------------------------------------------------
// StatusListener Methods
//-------------------------------------------------------------------------

    /**
     * Add a change listener if not already added
     *
     * @param listener  new listener
     */
    public final void addStateListener(StatusListener listener)
    {
        synchronized(stateListeners)
        {
            // Duplicates are judged by equals(), so a listener already present is not added twice.
            if (!stateListeners.contains(listener))
            {
                stateListeners.addElement(listener);
            }
        }
    }

//-------------------------------------------------------------------------

    /**
     * Queue a task that notifies the state listeners of a new message.
     *
     * @param message
     */
    public final void notifyStateMessageChanged(String message)
    {
        SettingsStore params = new SettingsStore();
        params.setString("message", message);
        // This only queues the task. The listeners learn of the message when the queue runs it,
        // not within this call.
        TaskQueue.getInstance().enqueueRepeat("AirSyncService.notifyStateListenersStateMessageChanged", new MessageEventHandler(this), params);
    }

//-------------------------------------------------------------------------

    /**
     * Queue a task that notifies the state listeners of an exception.
     *
     * @param e
     */
    public final void notifyStateExceptionOccurred(Exception e)
    {
        SettingsStore params = new SettingsStore();
        params.setObject("exception", e);
        // This only queues the task. The exception reaches the listeners when the task runs.
        TaskQueue.getInstance().enqueueRepeat("AirSyncService.notifyStateListenersStateExceptionOccurred", new ExceptionEventHandler(this), params);
    }

//-------------------------------------------------------------------------
// Outgoing Email
//-------------------------------------------------------------------------

    /**
     * Register a listener for outgoing message updates.
     *
     * @param listener listener for message updates.
     */
    public final void saveEmail(MessageListener listener)
    {
        // This is valid only after start(), which creates the outgoing state.
        if (!started)
        {
            throw new IllegalStateException("AirSyncService not started yet, "
                + "must call start() before accessing store or transport");
        }
        emailStore.addListener(listener);
    }

//-------------------------------------------------------------------------

    /**
     * Retrieve Vector of OutgoingMessages in queue from persistent store
     *
     * @return vector of queued message objects.
     */
    public final Vector getStoredEmails()
    {
        if (!started)
        {
            throw new IllegalStateException("AirSyncService not started yet, "
                + "must call start() before accessing store or transport");
        }
        return emailStore.getQueuedMessages();
    }

//-------------------------------------------------------------------------

    /**
     * Hand a message to the outgoing store and request an email sync.
     *
     * @param message   message to send
     */
    public final void onStart(OutgoingMessage message)
    {
        if (!started)
        {
            throw new IllegalStateException("AirSyncService not started yet, "
                + "must call start() before accessing store or transport");
        }
        // Sending also needs the email collection. The message is stored before the email sync is
        // requested.
        if (emailCollection == null)
        {
            throw new IllegalStateException("AirSyncService cannot send email as SyncCollection is not initialised.");
        }

        emailStore.onStart(message);

        // fire a sync event to the state machine
        Vector queue = new Vector(1);
        // The list holds one element, the type 0 record. Store 0 also makes syncCollections() set
        // the ignore flag on device activity.
        queue.addElement(startupConfig.findCollectionByType(0));
        syncCollections(queue, 0);
    }

//-------------------------------------------------------------------------

    /**
     * Pass a cancelled message to the outgoing store and request an email
     * sync.
     *
     * @param message   canceled outgoing message
     */
    public final void onStop(OutgoingMessage message)
    {
        if (!started)
        {
            throw new IllegalStateException("AirSyncService not started yet, "
                + "must call start() before accessing store or transport");
        }

        emailStore.onStop(message);
        // fire a sync event to the state machine
        Vector queue = new Vector(1);
        queue.addElement(startupConfig.findCollectionByType(0));
        syncCollections(queue, 0);
    }

//-------------------------------------------------------------------------

    /**
     * Pass an updated message to the outgoing store.
     *
     * @param message   outgoing message before message completed
     */
    public final void onUpdate(OutgoingMessage message)
    {
        if (!started)
        {
            throw new IllegalStateException("AirSyncService not started yet, "
                + "must call start() before accessing store or transport");
        }

        emailStore.onUpdate(message);
    }

//-------------------------------------------------------------------------
// Sync Interface
//-------------------------------------------------------------------------

    /**
     * Queue new account settings for the state machine and rebuild or reset
     * the contact address lookup.
     *
     * @param config    new account settings
     */
    public final void reconfigure(AccountSettings config)
    {
        // This needs a running state thread, because stateChanger is null before the thread sets
        // it and after the thread has ended.
        stateChanger.enqueueConfig(config);

        // The rebuild choice reads the config held by settings, not the config just queued for the
        // state machine.
        if (settings.getConfig().enableAddressLookup)
        {
            syncRequest.requestRebuild();
        }
        else
        {
            syncRequest.resetRebuildState();
        }
    }

//-------------------------------------------------------------------------

    /**
     * Ask the state machine to synchronize the given collections.
     *
     * @param collections   list of syncCollections to synchronize.
     * @param store         integer store identifier
     */
    public final void syncCollections(Vector collections, int store)
    {
        if (store == 0)
        {
            // Only store 0 sets this flag, and nothing here clears it again.
            DeviceInfo.setIgnoreDeviceActive(true);
        }
        stateChanger.process(collections, store);
    }

//-------------------------------------------------------------------------

    /**
     * Force a check for pim changes.
     */
    public final void resetSync()
    {
        emailHandler.forceCheck();
    }

//-------------------------------------------------------------------------

    public final ErrorState getCommandQueue()
    {
        return commandQueue;
    }

//-------------------------------------------------------------------------

    public final SynchronizingState getTransportHandler()
    {
        return transportHandler;
    }

    public final PimChangeCheckState getEmailHandler()
    {
        return emailHandler;
    }

//-------------------------------------------------------------------------

    public final WaitingForNetworkState getEventHandler()
    {
        return eventHandler;
    }

    public final SyncController getContactsHandler()
    {
        return contactsHandler;
    }

    public final ProvisionRequiredState getResponseHandler()
    {
        return responseHandler;
    }

//-------------------------------------------------------------------------

    public final PingingState getConnectionMonitor()
    {
        return connectionMonitor;
    }

//-------------------------------------------------------------------------

    public final OutgoingTransportState getEmailStore()
    {
        return emailStore;
    }

//-------------------------------------------------------------------------

    public final SyncClient getSettings()
    {
        return settings;
    }

    public final PendingContexts getPendingContexts()
    {
        return pendingContexts;
    }

//-------------------------------------------------------------------------

    /**
     * Pause the address lookup and the state machine.
     */
    public final void pause()
    {
        // This does nothing until the state thread has set a current state. The lookup is paused
        // before the state machine, and resume() keeps the same order.
        if (stateChanger != null)
        {
            AppLog.logInfo("Requested pause.");
            syncRequest.pause();
            stateChanger.pause();
        }
    }

//-------------------------------------------------------------------------

    /**
     * Resume the address lookup and the state machine.
     */
    public final void resume()
    {
        if (stateChanger != null)
        {
            AppLog.logInfo("Requested resume.");
            syncRequest.resume();
            stateChanger.resume();
        }
    }

//-------------------------------------------------------------------------

    public final PausedState getStateNotifier()
    {
        return stateNotifier;
    }

//-------------------------------------------------------------------------

    /**
     * Returns the supported folders for the current configuration.
     */
    public final Vector getFolderList()
    {
        return AbstractSyncCollection.getSupportedFolders(settings.getConfig());
    }

//-------------------------------------------------------------------------

    /**
     * Pass the flag to the address lookup and to all sync collections.
     *
     * @param pause flag to pass on
     */
    public final void setEnabled(boolean pause)
    {
        // start() must have run, so that the lookup and all three collections exist. The flag is
        // passed to each of them unchanged.
        syncRequest.setDeviceActive(pause);
        emailCollection.onStateChange(pause);
        inboxCollection.onStateChange(pause);
        calendarCollection.onStateChange(pause);
    }

//-------------------------------------------------------------------------

    /**
     * On refresh restart the sync when waiting for the network.
     */
    public final void onRefresh()
    {
        // This is an identity check. Only while the current state is the WaitingForNetworkState
        // object does a refresh start a sync of the inbox collection's list.
        if (stateChanger == eventHandler)
        {
            syncCollections(settings.getConfig().collections, 0);
        }
    }
}
