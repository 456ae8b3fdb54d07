/*
 * Runs one pass of the sync state machine and returns the handler that should run next. nextState
 * applies queued configuration changes, waits while no collection is active, resumes work saved by
 * an earlier pause, and drains pending fetches, moves and meeting responses. It then checks the
 * license, syncs the chosen collections, and lets resolveNextState and chooseNextState pick the
 * follow-on handler from host. Other threads call process, requestSync, requestStop, requestReset
 * and onConfigChanged, which set flags or queue collections and notify waitLock to cut the waits
 * short. The shared state field, read and written under lock, carries pause and resume: a 1 seen
 * between collections or folders becomes 2 and the remaining work is written to
 * PersistSyncContext, while a 3 makes the next pass reload it.
 */
package unnamed;

import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Prepares environment for synchronizing and initiates synchronization.
 */
public final class SynchronizingState extends StateMachine {

    /**
     * Starts at the epoch and is set only when syncCollections finishes without a pause, a config
     * break or an exception; activeConfig.syncSchedule.getSyncDelay measures from it.
     */
    private Date lastSyncTime;
    /**
     * Set by process and requestSync and read by isSyncDue. After a completed sync it stays true
     * only if process queued more collections meanwhile.
     */
    private boolean syncRequested;
    /**
     * Null means no delay. process sets it to now plus backoffTime, and isSyncDue lets a requested
     * sync through only once this time has passed; a zero schedule delay ignores it.
     */
    private Date backoffUntil;
    /**
     * Monitor for every wait in this class. Each notify from onConfigChanged, process or
     * requestStop wakes one waiting thread.
     */
    private Object waitLock;

    /**
     * Record copies queued by process for the next sync, guarded by synchronizing on the Vector
     * itself; nextState swaps it for a fresh Vector or for the persisted list when resuming.
     */
    private Vector pendingCollections;

    /**
     * Makes prepareSyncEnvironment run its server-info and folder setup at most once between
     * resets of this flag.
     */
    private boolean folderSetupDone = false;
    /**
     * Once set by requestStop it is never cleared here, so each later stop check makes the pass
     * return null.
     */
    private boolean stopRequested;
    /**
     * Set by requestReset; nextState clears it only after prepareSyncEnvironment succeeds on the
     * reset path.
     */
    private boolean resetRequested;

    /**
     * Constructor.
     */
    public SynchronizingState(AirSyncService host) {
        super(host);

        // All three objects must exist before any other thread can call process or requestStop,
        // which synchronize on them.
        this.waitLock = new Object();
        this.lastSyncTime = new Date(0);
        this.pendingCollections = new Vector();

        this.syncRequested = false;
        this.backoffUntil = null;

        // When isNetworkFree reports true, the first nextState call takes the resume branch and
        // reloads what an earlier pause saved.
        if (isNetworkFree()) {
            synchronized (lock) {
                // 3: resume the persisted sync on the next run
                state = 3;
            }
        }
    }

    /**
     * @see StateMachine#nextState()
     */
    public final StateMachine nextState() {

        // Entry is logged here and the trace exits in the finally block, so every return and
        // caught failure closes it.
        final MethodTrace trace = new MethodTrace("SynchronizingState", "run");
        trace.logEntry();

        try {

            // A stop checked before any work means nothing is started; returning null is how each
            // stop check in this class ends the pass.
            if (stopRequested) {
                return null;
            }

            host.getContactsHandler().setStatus("Pending Sync.");

            // Loops instead of calling once because applyConfigChanges drains only what was queued
            // when it took the lock, and more configs may arrive meanwhile.
            while (StateMachine.hasPendingConfigs()) {
                AppLog.logInfo(
                "SynchronizingState : Processing configuration changes");

                host.notifyStateMessageChanged("Processing configuration changes");
                applyConfigChanges();
            }

            // The reset path clears folderSetupDone first so prepareSyncEnvironment really
            // refetches folders. If provisioning is required, resetRequested stays set and the
            // reset is tried again on a later pass.
            if (resetRequested) {
                this.folderSetupDone = false;

                try {
                    prepareSyncEnvironment();
                }
                catch (ProvisionRequiredException pre) {
                    return host.getResponseHandler();
                }
                resetRequested = false;
                return host.getTransportHandler();
            }

            // With nothing active there is nothing to sync, so the thread blocks until a config
            // change, a sync request or a stop wakes it.
            if (!StateMachine.anyActive()) {
                synchronized (waitLock) {
                    host.notifyStateMessageChanged("No collections are configured for syncing.  Go to Menu > Options > Sync Settings and select one or more collections to sync.");

                    try {
                        // This wait has no timeout. Only a notify from onConfigChanged, process or
                        // requestStop ends it, which is why stopRequested is checked right after,
                        // and before it under the lock, as a stop asked for meanwhile notified no one.
                        if (!stopRequested) {
                            waitLock.wait();
                        }
                    }
                    catch (InterruptedException e) {
                        AppLog
                        .logWarnWithThrowable("Exception running SynchronizingState waiting for collection to be enabled", e);
                    }
                }

                // Checked after the wait because requestStop notifies waitLock to end it.
                if (stopRequested) {
                    return null;
                }

                AppLog.sendRemoteSystemMessage("Synchronization thread awoken.  Check if contacts to sync.");

                // The transport handler is returned even when nothing has changed, so the next
                // pass re-evaluates from the top.
                return host.getTransportHandler();
            }
            else if (host.getResponseHandler().policyRejected) {
                return host.getResponseHandler();
            }

            // Cleared so the folder setup below runs once for this pass, even if a previous pass
            // already did it.
            this.folderSetupDone = false;

            boolean doResume = false;

            // Reads and clears the resume marker under lock, so a pause request racing with this
            // check sees a consistent value and the resume runs only once.
            synchronized (lock) {
                if (state == 3) {
                    state = 0;
                    doResume = true;
                }
            }

            if (doResume) {
                if (state == 2) {
                    return host.getStateNotifier();
                }

                MethodTrace trace2 = new MethodTrace("SynchronizingState", "resumeSync");
                trace2.logEntry();

                AppLog.logInfo("resumeSync called");

                if (!stopRequested) {
                    try {
                        // Each getInstance is paired with release in a finally block, and
                        // ensureLoaded runs before any getter reads the saved context.
                        PersistSyncContext ctx = PersistSyncContext.getInstance();
                        ctx.ensureLoaded();

                        // Empty saved context means nothing to resume; the code then goes on to
                        // sync pendingCollections as they are.
                        if (!ctx.isEmptyInternal()) {
                            // Saved context without a collection list cannot say what to sync, so
                            // a full requested sync is started instead; release still runs in the
                            // finally block.
                            if (ctx.getCollections() == null) {
                                syncRequested = true;
                                return host.getTransportHandler();
                            }

                            syncRequested = ctx.isForceSync();

                            // The persisted list replaces pendingCollections, so the collections
                            // saved at the pause are what gets synced next.
                            synchronized (pendingCollections) {
                                pendingCollections = ctx.getCollections();

                                if (AppLog.isDebugLoggable()) {
                                    StringBuffer buf = new StringBuffer();

                                    // Names are appended with no separator, and the string is
                                    // built only when debug logging is on.
                                    Enumeration e = pendingCollections.elements();
                                    while (e.hasMoreElements()) {
                                        buf.append(((SyncRecord) e.nextElement()).getName());
                                    }

                                    AppLog.logDebug("ResumeSync is syncing collections: " + buf.toString());
                                }
                            }

                            // These two parts of the saved context are reset once they have been
                            // read, before release runs.
                            ctx.reset((byte) 3);
                            ctx.reset((byte) 2);
                        }
                    }
                    finally {
                        PersistSyncContext.release();
                    }

                    // Resumed collections are synced with the saved force flag. Afterwards
                    // syncRequested is set and the transport handler returned, so a further pass
                    // follows the resume.
                    syncCollections(pendingCollections, syncRequested);
                }
                else {
                    syncRequested = true;
                    return host.getTransportHandler();
                }

                syncRequested = true;
                return host.getTransportHandler();
            }

            // Each loop calls prepareSyncEnvironment, which does real work only on its first call
            // since folderSetupDone was cleared above.
            while (host.getFolderCollection().hasPendingFetches()) {
                AppLog.logInfo(
                "SynchronizingState : Processing pending fetch commands");

                host.notifyStateMessageChanged("Downloading messages");

                this.prepareSyncEnvironment();
                host.getFolderCollection().processPendingFetches();
            }

            while (host.getFolderCollection().hasPendingMoves()) {
                AppLog.logInfo("Processing pending move commands");

                host.notifyStateMessageChanged("Moving messages");

                this.prepareSyncEnvironment();
                host.getFolderCollection().processPendingMoves();
            }

            // A pause taken during the pending commands above goes to the state notifier before
            // meeting responses or a sync start.
            if (state == 2) {
                return host.getStateNotifier();
            }

            while (host.getFolderCollection().hasPendingMeetingResponses()) {
                AppLog.logInfo("Processing pending meeting response commands");

                host.notifyStateMessageChanged("Sending meeting response");

                this.prepareSyncEnvironment();
                host.getFolderCollection().processPendingMeetingResponses();
            }

            if (stopRequested) {
                return null;
            }

            // Due means either the schedule delay is zero, or a sync was requested and any backoff
            // has passed.
            if (isSyncDue()) {
                host.notifyStateMessageChanged("Initializing sync...");

                try {
                    // check license before syncing
                    int res = LicenseManager.checkLicense(activeConfig.getQualifiedUsername());
                    String message = null;

                    switch (res) {
                    case 0:
                    case 100:
                    case 920:
                        break;

                    case 910:
                        message = "Corvel was unable to read your licensing details from the device, please try a re-install";
                        break;

                    case 950:
                        message = "Corvel has not been registered.  Enter your license key using the Register screen.";
                        break;

                    case 30:
                        message = "Corvel licensing server responded with a clock error.";
                        break;

                    case 10:
                        message = "Your account (" +
                        host.getSettings().getConfig().username +
                        ") is not registered. Please check your Username and " +
                        "Domain settings, or register at www.corvel.example if you " +
                        "haven't already done so.";
                        break;

                    case 20:
                        message = "Your Corvel subscription has expired. Please visit www.corvel.example to renew.";
                        break;

                    case 40:
                        message = "Licensing server encountered an error, please try again later";
                        break;

                    case 940:
                        message = "Invalid response from licensing server";
                        break;

                    default:
                        AppLog.logError(
                                        "Unexpected response code " + res +
                                        " from licensing server.");

                        message = "Unknown error performing licensing check";
                        break;
                    }

                    // only the successful codes leave the message unset
                    if (message != null) {
                        throw new ErrorCodeException(message, res);
                    }
                }
                catch (ErrorCodeException ere) {
                    // License failures end this pass in the command queue, so no collection is
                    // synced.
                    host.getCommandQueue().setError(ere);
                    
                    return host.getCommandQueue();
                }

                Vector toSync = null;

                // Swapping under the Vector's monitor lets process keep queuing into a fresh
                // Vector while this list is synced.
                synchronized (pendingCollections) {
                    toSync = pendingCollections;
                    pendingCollections = new Vector();
                }

                // With nothing queued, every configured collection is synced. toSync is then the
                // config's own Vector, so the reordering below changes activeConfig.collections
                // itself.
                if (toSync.size() == 0) {
                    toSync = StateMachine.activeConfig.collections;
                }

                // move the first collection with id 0 to the front
                for (int i = 1; i < toSync.size(); i++) {
                    SyncRecord collection = (SyncRecord) toSync.elementAt(i);

                    if (collection.getId() == 0) {
                        toSync.removeElementAt(i);
                        toSync.insertElementAt(collection, 0);
                        break;
                    }
                }

                // A pause reached during the license check or list setup returns before any
                // collection is synced.
                if (state == 2) {
                    return host.getStateNotifier();
                }

                // Collections chosen by the schedule or a request are synced without forcing; only
                // a resumed sync passes its saved force flag.
                syncCollections(toSync, false);
            }

            // After the pending work and any sync, resolveNextState decides where to go, including
            // waits and stop checks.
            return resolveNextState();
        }
        catch (NetworkException ne) {
            AppLog.logErrorWithThrowable("Network error connecting to server", ne);

            // An I/O failure waits for the network through the event handler; any other network
            // error goes to the command queue as an error.
            if (ne.isIoFailure()) {
                AppLog.sendRemoteSystemMessage("Moving to waiting for networkstate.");
                return host.getEventHandler();
            }

            AppLog.sendRemoteSystemMessage("Moving to error state.");
            host.getCommandQueue().setError(ne);
            return host.getCommandQueue();
        }
        catch (ProvisionRequiredException pre) {
            // The exception is reported to host listeners before the response handler takes over
            // provisioning.
            host.notifyStateExceptionOccurred(pre);
            return host.getResponseHandler();
        }
        catch (InvalidCollectionException npe) {
            // The three collection failures below differ only in their log text; each is set as
            // the command queue's error.
            AppLog.logError("InvalidCollectionException syncing " + npe.id);

            host.getCommandQueue().setError(npe);
            return host.getCommandQueue();
        }
        catch (CollectionNotInitializedException csne) {
            AppLog.logError("CollectionNotInitializedException for collection " +
                            csne.id);

            host.getCommandQueue().setError(csne);
            return host.getCommandQueue();
        }
        catch (InvalidSyncKeyException rse) {
            AppLog.logError("InvalidSyncKeyException for collection " +
                            rse.id);

            host.getCommandQueue().setError(rse);
            return host.getCommandQueue();
        }
        catch (DefaultTextInput ase) {
            // reset folder collection store
            
            AppLog.logWarn(
            "Server responded invalid folder sync key.  Resetting folder collection.");

            // After the folder collection store is cleared, the transport handler starts the work
            // again.
            AbstractSyncCollection.resetStore();
            return host.getTransportHandler();
        }
        catch (CollectionSyncException cse) {
            // reset folder

            AppLog.logWarnWithThrowable(
            "Server responded invalid folder.  Removing folder.", cse);

            // syncCollections has already dropped the record from its list and notified
            // AutoDiscoveryManager before rethrowing; here the folder's saved state is removed
            // too.
            AbstractSyncCollection.removeFolderState(cse.getFolder());
            return host.getTransportHandler();
        }
        catch (SyncException se) {
            // A non-retryable failure ends in the command queue; a retryable one waits and then
            // restarts through the transport handler.
            if (!se.isRetryable()) {
                AppLog.logErrorWithThrowable(
                                             "Unexpected exception running SynchronizingState", se);
                host.getCommandQueue().setError(se);
                return host.getCommandQueue();
            }
            else {
                // sleep for thirty seconds and then continue

                AppLog.logWarnWithThrowable(
                                            "Temporary Exception during SynchronizingState", se);

                AppLog.sendRemoteSystemMessage("Going to sleep for thirty seconds.");

                // The status is set and the wait entered while holding waitLock, so a notify from
                // process, onConfigChanged or requestStop ends the 30000 ms wait early.
                synchronized (waitLock) {
                    host.notifyStateExceptionOccurred(se);

                    host.getSettings().notifyStatus("Waiting to retry.", 1, 0);

                    // sleep for thirty seconds then wake up and see
                    // if anything else has happened

                    try {
                        waitLock.wait(30000);
                    }
                    catch (InterruptedException e) {
                        AppLog.logWarnWithThrowable(
                                                    "Exception running SynchronizingState", e);
                    }

                    AppLog.sendRemoteSystemMessage(
                    "Changing to SynchronizingState");

                    // Checked after waking because requestStop uses the same notify that can end
                    // the retry wait early.
                    if (stopRequested) {
                        return null;
                    }

                    return host.getTransportHandler();
                }
            }
        }
        catch (OutOfMemoryError oome) {
            // A collection is requested before logging, so the log and error calls below have room
            // to allocate.
            System.gc();

            oome.printStackTrace();

            AppLog
            .logError("OutOfMemory Eexception " + oome.toString() + " running SynchronizingState.");

            AppLog.sendRemoteSystemMessage("Moving to error state.");
            host.getCommandQueue().setErrorMessage(
            "Device ran out of memory synchronizing collections.");

            return host.getCommandQueue();
        }
        catch (SecurityException se) {
            AppLog
            .logErrorWithThrowable("Unexpected exception " + se.getMessage() +
                                   " running SynchronizingState", se);

            // A SecurityException is turned into a non-retryable SyncException carrying
            // CODE_NO_SERVER_ACCESS and a restart instruction for the user.
            host.getCommandQueue().setError(
            new SyncException(
            "Error: Please shutdown and then relaunch Corvel making sure you select YES to the security prompts.",
                              false, ErrorCodes.CODE_NO_SERVER_ACCESS.intValue()));

            return host.getCommandQueue();
        }
        catch (Throwable t) {
            t.printStackTrace();

            AppLog
            .logError("Unexpected exception " + t.toString() + " running SynchronizingState.");

            AppLog.sendRemoteSystemMessage("Moving to error state.");

            // Any other failure ends in the command queue with its toString as the error message.
            host.getCommandQueue().setErrorMessage(t.toString());

            return host.getCommandQueue();
        }
        finally {
            trace.exit();
        }
    }

    /**
     * Runs after the sync work of a pass. sync turns false when config changes had to be applied,
     * which rules out the push branch in chooseNextState for this pass.
     */
    private StateMachine resolveNextState() throws SyncException {
        if (stopRequested) {
            return null;
        }

        // while config changes pending

        boolean sync = true;

        // Config changes that arrived during the sync, including those that made syncCollections
        // break early, are applied here before the next state is chosen.
        while (StateMachine.hasPendingConfigs()) {
            sync = false;

            AppLog.logInfo(
            "SynchronizingState : Processing configuration changes");

            host.notifyStateMessageChanged("Processing configuration changes");
            applyConfigChanges();
        }

        // Same blocking wait as in nextState when the new config has nothing active.
        if (!StateMachine.anyActive()) {
            synchronized (waitLock) {
                host.notifyStateMessageChanged("No collections are configured for syncing.  Go to Menu > Options > Sync Settings and select one or more collections to sync.");

                try {
                    if (!stopRequested) {
                        waitLock.wait();
                    }
                }
                catch (InterruptedException e) {
                    AppLog
                    .logWarnWithThrowable(
                                          "Exception running SynchronizingState waiting for collection to be enabled", e);
                }
            }

            AppLog
            .sendRemoteSystemMessage("Synchronizatiion thread awoken.  Check if contacts to sync.");

            return host.getTransportHandler();
        }
        else if (host.getFolderCollection().hasPendingFetches()) {
            AppLog
            .sendRemoteSystemMessage(
            "Pending fetches.  Changing to synchronizing state.");

            return host.getTransportHandler();
        }

        return chooseNextState(sync);
    }

    /**
     * Checks in order: queued outgoing email, pending changes, push ping, a due sync, and finally
     * a wait of up to 60000 ms; the first that applies wins.
     */
    private StateMachine chooseNextState(boolean sync) {
        // see if there is email to send/receive
        if (host.getEmailStore().hasQueuedMessages()) {
            AppLog.sendRemoteSystemMessage("Moving to message transport state");
            return host.getEmailStore();
        }

        // check the pim changes
        else if (host.getEmailHandler().hasPendingChanges()) {
            AppLog.sendRemoteSystemMessage(
            "Moving to checking pim changes state");

            return host.getEmailHandler();
        }

        // ping for changes when no config change was processed
        else if (sync &&
            activeConfig.syncSchedule.isAlwaysSync(new Date())) {
            AppLog
            .sendRemoteSystemMessage(
            "Direct push enabled.  Changing to pinging state.");

            return host.getConnectionMonitor();
        }

        // sync again if the schedule or a request asks for it
        if (isSyncDue()) {
            AppLog
            .sendRemoteSystemMessage(
            "Time to sync again.  Changing to synchronizing state.");

            return host.getTransportHandler();
        }

        // sleep for a minute and then check the pim changes again
        AppLog.sendRemoteSystemMessage("Going to sleep for sixty seconds.");

        // Delay until the next scheduled sync, measured from lastSyncTime. The status line is only
        // informative; the wait below is 60000 ms whatever the delay.
        long ms = activeConfig.syncSchedule
        .getSyncDelay(lastSyncTime);

        synchronized (waitLock) {
            // For ms 300000 the message reads 5 minutes, since 300000 / 60000 is 5; 90000 gives
            // the one-minute text; 30000 gives less than a minute; -1 asks for a manual sync; 0
            // and other negative values set no message.
            if (ms >= 120000) {
                host.notifyStateMessageChanged("Next sync in " +
                                               (ms / 60000) +
                                               " minutes");
            }
            else if (ms >= 60000) {
                host.notifyStateMessageChanged("Next sync in 1 minute.");
            }
            else if (ms > 0) {
                host.notifyStateMessageChanged("Next sync in less than 1 minute.");
            }
            else if (ms == -1) {
                host.notifyStateMessageChanged("Manual sync required.");
            }

            try {
                // Holding waitLock during the status update and the wait means a notify from
                // process, onConfigChanged or requestStop ends the wait early.
                waitLock.wait(60000);
            }
            catch (InterruptedException e) {
                AppLog
                .logWarnWithThrowable(
                                      "Exception running SynchronizingState getNextState", e);
            }
        }

        if (stopRequested) {
            return null;
        }

        AppLog.sendRemoteSystemMessage(
        "Time to wake up.  Changing to getting pim changes state.");

        // After the wait, the email handler runs next to check for changes again.
        return host.getEmailHandler();
    }

    /**
     * Syncs each active record in syncList in order, sending ids 0, 1 and 2 to the folder, inbox
     * and calendar handlers of host. It stops early on a pause, which saves the remaining work, on
     * a queued config, or on an exception. Only a full or config-broken run records lastSyncTime.
     */
    private void syncCollections(Vector syncList, boolean forceSync)
    throws SyncException, DataStoreException {

        // Built whatever the log level; logDebug decides whether it is written.
        StringBuffer buf = new StringBuffer();

        Enumeration e = syncList.elements();
        while (e.hasMoreElements()) {
            buf.append(((SyncRecord) e.nextElement()).getName());
        }

        AppLog.logDebug("synchronizeCollections called with: " + buf.toString());

        // Folders are set up before any collection syncs, so the folder tree read below is
        // current.
        this.prepareSyncEnvironment();

        boolean synced = false;

        Enumeration elements = syncList.elements();

        while (elements.hasMoreElements()) {
            // iterate over the list and sync each collection

            SyncRecord sync = (SyncRecord) elements.nextElement();

            // Inactive records are skipped, so they neither set synced nor take part in the pause
            // check.
            if (!sync.isActive()) {
                // do nothing
            }
            else {
                if (AppLog.isInfoLoggable()) {
                    AppLog.logInfo("Synchronizing collection " + sync.getName());
                }

                host.notifyStateMessageChanged(
                "Syncing " + sync.getName());

                // Id 0 syncs its folders one by one and then the folder collection with a null
                // folder, which the status text calls Inbox.
                if (sync.getId() == 0) {
                    FolderList flist = host.getFolderCollection()
                    .getFolderTree();

                    Enumeration allFolders = null;

                    try {
                        PersistSyncContext ctx = PersistSyncContext.getInstance();
                        ctx.ensureLoaded();

                        // Without a saved folder list, a saved inbox flag means only the inbox
                        // step is left, so an empty enumeration is used; otherwise every listener
                        // folder of the record is synced.
                        if (ctx.getFolders() == null) {
                            if (ctx.isSyncInbox()) {
                                allFolders = new Vector().elements();
                                ctx.reset((byte) 5);
                            }
                            else {
                                allFolders = sync.getListeners().elements();
                            }
                        }
                        else {
                            // Folders saved at a pause are resumed, and two parts of the saved
                            // context are reset while it is still held.
                            allFolders = ctx.getFolders().elements();

                            ctx.reset((byte) 4);
                            ctx.reset((byte) 5);
                        }
                    }
                    finally {
                        PersistSyncContext.release();
                    }

                    while (allFolders.hasMoreElements()) {
                        IdentifiedRecord folder = (IdentifiedRecord) allFolders.nextElement();
                        // startSyncing is called for every folder, including type 2 ones, before
                        // the type check.
                        host.getFolderCollection().startSyncing(folder);

                        // folders of type 2 are not synced on their own
                        
                        if (folder.type != 2) {
                            // A folder missing from the current folder tree fails the whole sync
                            // with InvalidCollectionException before the server is contacted for
                            // it.
                            if (!flist.containsFolder(folder)) {
                                throw new InvalidCollectionException(folder);
                            }

                            host.notifyStateMessageChanged(
                            "Syncing folder " + folder.name);

                            // this might throw collection sync exception

                            try {
                                host.getFolderCollection().syncCollection(
                                folder, forceSync,
                                sync.getPriority(),
                                sync.isFinished());
                            }
                            catch (CollectionSyncException cse) {
                                // On a failed folder the record is dropped from syncList and the
                                // new list is sent to AutoDiscoveryManager; the exception is
                                // rethrown so nextState removes the folder's stored state.
                                syncList.removeElement(sync);

                                AppLog.logDebug(
                                "Collection was removed from config because folder did not exist: " +
                                folder);

                                AutoDiscoveryManager.notifyCollections(syncList);

                                throw cse;
                            }
                        }

                        // on a pause request, persist the remaining work and stop

                        if (storeRemainingFolders(
                            sync, elements,
                            forceSync, folder,
                            allFolders)) {
                            AppLog.logDebug(
                            "synced some folders and paused");

                            return;
                        }
                    }

                    // now sync the inbox
                    if (storeRemainingFolders(sync, elements, forceSync, null,
                                              allFolders)) {
                        AppLog.logDebug("synced all folders, and paused before syncing inbox");
                        return;
                    }

                    host.notifyStateMessageChanged("Syncing folder Inbox");

                    try {
                        host.getFolderCollection().startSyncing(null);
                        host.getFolderCollection().syncCollection(
                        null, forceSync,
                        sync.getPriority(),
                        sync.isFinished());
                    }
                    catch (CollectionSyncException cse) {
                        syncList.removeElement(sync);

                        AppLog.logDebug("Inbox was removed from config");

                        AutoDiscoveryManager.notifyCollections(syncList);

                        throw cse;
                    }
                }
                else if (sync.getId() == 1) {
                    // Id 1 uses the inbox collection's startSync and syncCollection with a null
                    // folder; a CollectionSyncException drops the record and is rethrown, as for
                    // folders.
                    host.getInboxCollection().startSync(null);

                    try {
                        host.getInboxCollection().syncCollection(
                        null,
                        forceSync,
                        sync.getPriority(),
                        sync.isFinished());
                    }
                    catch (CollectionSyncException cse) {
                        syncList.removeElement(sync);

                        AppLog.logDebug("Contacts were removed from config");

                        AutoDiscoveryManager
                        .notifyCollections(syncList);

                        throw cse;
                    }
                }
                else if (sync.getId() == 2) {
                    // Id 2 follows the same pattern with the calendar collection.
                    host.getCalendarCollection().startSyncing(null);

                    try {
                        host.getCalendarCollection().syncCollection(
                        null,
                        forceSync,
                        sync.getPriority(),
                        sync.isFinished());
                    }
                    catch (CollectionSyncException cse) {
                        syncList.removeElement(sync);

                        AppLog.logDebug("Calendar was removed from config");

                        AutoDiscoveryManager
                        .notifyCollections(syncList);

                        throw cse;
                    }
                }

                // Set only after an active record synced without throwing, so notifyFinished runs
                // only if at least one collection completed.
                synced = true;

                // Called after each synced collection, not once per sync.
                LicenseManager.startTrial();

                // see if a new config is pending, bail out
                synchronized (pendingConfigs) {
                    // A queued config stops the loop, skipping the pause check; the rest of this
                    // method still runs, and resolveNextState then applies the config.
                    if (pendingConfigs.size() > 0) {
                        break;
                    }
                }

                boolean paused = false;

                synchronized (lock) {
                    // The same state 1 to 2 step as in storeRemainingFolders, here between
                    // collections.
                    if (state == 1) {
                        paused = true;
                        state = 2;
                    }
                }

                if (paused) {
                    try {
                        PersistSyncContext ctx = PersistSyncContext.getInstance();
                        ctx.ensureLoaded();

                        ctx.setCollections(null);

                        // The collection just synced is saved again only if its handler is still
                        // active; every remaining active record is then saved from the shared
                        // enumeration.
                        if (sync.getId() == 0 &&
                            host.getFolderCollection().isHandlerActive()) {
                            ctx.addCollection(sync);
                        }
                        else if (sync.getId() == 1 &&
                                host.getInboxCollection().isHandlerActive()) {
                            ctx.addCollection(sync);
                        }
                        else if (sync.getId() == 2 &&
                                host.getCalendarCollection().isHandlerActive()) {
                            ctx.addCollection(sync);
                        }

                        while (elements.hasMoreElements()) {
                            SyncRecord alsoSync = (SyncRecord) elements.nextElement();

                            if (alsoSync.isActive()) {
                                ctx.addCollection(alsoSync);
                            }
                        }

                        // The force flag is saved with the list, so the resume branch of nextState
                        // replays the sync with the same setting.
                        ctx.setForceSync(forceSync);
                        ctx.save();
                    }
                    finally {
                        PersistSyncContext.release();
                    }

                    // Returning here skips notifyFinished and leaves lastSyncTime and
                    // syncRequested unchanged.
                    return;
                }
            }
        }

        if (synced) {
            host.getSettings().notifyFinished();
        }

        // Reached only without a pause or an exception. lastSyncTime feeds timeUntilNext in
        // isSyncDue and chooseNextState. Collections that process() queued while this sync ran
        // (a Sync Now meanwhile) keep their request.
        synchronized (this.pendingCollections) {
            this.syncRequested = this.pendingCollections.size() > 0;
        }
        // A completed sync clears any backoff, so the next requested sync is not delayed by an old
        // one.
        this.backoffUntil = null;
        this.lastSyncTime = new Date();
    }

    /**
     * If a pause was requested, stores the collections and folders still to
     * sync and returns true; otherwise clears leftover persisted state and
     * returns false.
     */
    private boolean storeRemainingFolders(SyncRecord sync, Enumeration elements,
        boolean forceSync, IdentifiedRecord folder,
        Enumeration allFolders) {
        // elements and allFolders are the caller's live enumerations; on a pause they are drained
        // into the saved context, and the caller returns without reading them again.
        boolean paused = false;

        // Only a 1 is turned into 2; any other value leaves state untouched and no pause is taken.
        synchronized (lock) {
            if (state == 1) {
                paused = true;
                state = 2;
            }
        }

        if (paused) {
            AppLog.logDebug("Storing folders still to sync");

            try {
                PersistSyncContext ctx = PersistSyncContext.getInstance();
                ctx.ensureLoaded();

                // more processing needs to be done of this folder collection.

                ctx.reset((byte) 2);
                ctx.setCollections(null);

                ctx.addCollection(sync);

                while (elements.hasMoreElements()) {
                    SyncRecord alsoSync = (SyncRecord) elements.nextElement();

                    if (alsoSync.isActive()) {
                        ctx.addCollection(alsoSync);
                    }
                }

                ctx.reset((byte) 3);

                ctx.setForceSync(forceSync);

                ctx.reset((byte) 5);

                ctx.setSyncInbox();

                ctx.reset((byte) 4);
                ctx.setFolders(null);

                // The current folder is saved only when it is non-null and the folder handler is
                // active; the null call before the inbox step saves just the folders left.
                if (host.getFolderCollection().isHandlerActive() && folder != null) {
                    ctx.addFolder(folder);
                }

                while (allFolders.hasMoreElements()) {
                    ctx.addFolder((IdentifiedRecord) allFolders.nextElement());
                }

                // The context is saved before release runs, so a later run can resume from it.
                ctx.save();
            }
            finally {
                PersistSyncContext.release();
            }

            return true;
        }
        else {
            try {
                PersistSyncContext ctx = PersistSyncContext.getInstance();
                ctx.ensureLoaded();

                // Any context left over when no pause was taken is cleared, so a later resume does
                // not replay stale work.
                if (!ctx.isEmpty()) {
                    AppLog
                    .logDebug("The Persistent Sync State structure was not empty. Resetting from: " +
                              ctx.toString());

                    // truncate if left in an inconsistent state
                    ctx.reset((byte) 2);
                    ctx.reset((byte) 4);
                    ctx.reset((byte) 3);
                    ctx.reset((byte) 5);
                }
            }
            finally {
                PersistSyncContext.release();
            }

            return false;
        }
    }

    /**
     * @return whether a sync should run now.
     */
    private boolean isSyncDue() {
        // A zero delay from the schedule means the sync is due at once, whatever syncRequested or
        // the backoff say.
        if (0 == activeConfig.syncSchedule
        .getSyncDelay(lastSyncTime)) { return true; }

        if (syncRequested) {
            if (this.backoffUntil == null) { return true; }

            // After process(list, 5000) at time t, a check at t + 2000 falls through to false
            // unless the schedule delay is zero, while a check at t + 6000 returns true.
            if (this.backoffUntil.getTime() < new Date().getTime()) { return true; }
        }

        return false;
    }

    /**
     * Sets up protocol info and folders once before syncing.
     *
     * @throws SyncException
     */
    private void prepareSyncEnvironment() throws SyncException {
        // Later callers in the same pass return at once; the flag is set only at the end, so a
        // failure retries the whole setup on the next call.
        if (folderSetupDone) { return; }

        ProtocolInfo info = host.getSettings().getServerInfo();

        // reset the protocol info when nothing is known about the server yet

        if ((info.protocolVersion == 0) &&
            info.serverName.equals("unknown") &&
            (info.servers.size() == 0)) {
            host.getSettings().fetchAndSaveServerInfo();
        }

        // Folders are synced and the new folder list passed on to the settings listeners.
        if (host.getFolderCollection() != null) {
            host.getFolderCollection().syncFolders();
            host.getSettings().notifyFoldersChanged(host.getFolderList());
        }

        this.folderSetupDone = true;
    }

    /**
     * @see StateMachine#onConfigChanged()
     */
    protected final void onConfigChanged() {
        // wake the waiting sync thread

        synchronized (waitLock) {
            // Wakes one thread waiting on waitLock so it re-reads the pending configs and flags.
            waitLock.notify();
        }
    }

    /**
     * Queues copies of the given records for the next sync and marks a sync requested, with an
     * optional delay in milliseconds.
     */
    public final void process(Vector forceCollections, int backoffTime) {
        // force sync something

        synchronized (this.pendingCollections) {
            Enumeration e = forceCollections.elements();

            while (e.hasMoreElements()) {
                SyncRecord sync = (SyncRecord) e.nextElement();

                // contains and removeElement use equals. A record already queued is replaced by a
                // fresh copy at the end: pending [A, B] with forceCollections [A] gives [B, A
                // copy].
                if (!this.pendingCollections.contains(sync)) {
                    this.pendingCollections.addElement(sync.copy());
                }
                else {
                    this.pendingCollections.removeElement(sync);
                    this.pendingCollections.addElement(sync.copy());
                }
            }
        }

        this.syncRequested = true;

        // A positive backoffTime delays requested syncs: 5000 at time t sets backoffUntil to t +
        // 5000. Zero or less clears any backoff.
        if (backoffTime > 0) {
            this.backoffUntil = new Date(new Date().getTime() + backoffTime);
        }
        else {
            this.backoffUntil = null;
        }

        // Notified after the queue and flags are set, so the woken thread sees the new request.
        synchronized (waitLock) {
            waitLock.notify();
        }
    }

    /**
     * Applies the pending configuration changes.
     *
     * @throws SyncException
     */
    private void applyConfigChanges() throws SyncException {
        // The queue is moved into a local Vector under its lock, so the slow work below does not
        // block other threads from queuing configs.
        Vector copy = new Vector();

        synchronized (pendingConfigs) {
            while (pendingConfigs.size() > 0) {
                copy.addElement(pendingConfigs.elementAt(0));
                pendingConfigs.removeElementAt(0);
            }
        }

        if (AppLog.isInfoLoggable()) {
            AppLog.logInfo("Processing changes to " + copy.size() +
                           " configs.");
        }

        Enumeration constructs = copy.elements();
        while (constructs.hasMoreElements()) {
            AccountSettings newConfig = (AccountSettings) constructs.nextElement();

            // Collections are compared only when an active config exists; the first config is
            // simply taken.
            if (activeConfig != null) {
                // find collections that need to be resynced
                // or no longer synced.

                Enumeration newCollections = newConfig.collections
                .elements();

                while (newCollections.hasMoreElements()) {
                    SyncRecord newCollection = (SyncRecord) newCollections
                    .nextElement();

                    SyncRecord oldCollection = activeConfig
                    .findCollectionByType(newCollection.getId());

                    // A collection absent from the active config is started: every listener folder
                    // for id 0, or the inbox or calendar handler for ids 1 and 2. continue skips
                    // the deactivation checks, which need an old record.
                    if (oldCollection == null) {
                        // turn on collection code to handle sync requests
                        if ((newCollection.getId() == 0) &&
                            (host.getFolderCollection() != null)) {
                            Enumeration folders = newCollection.getListeners()
                            .elements();

                            while (folders.hasMoreElements()) {
                                IdentifiedRecord folder = (IdentifiedRecord) folders
                                .nextElement();

                                host.getFolderCollection().startSyncing(folder);
                            }
                        }
                        else if ((newCollection.getId() == 1) &&
                                (host.getInboxCollection() != null)) {
                            host.getInboxCollection().startSync(null);
                        }
                        else if ((newCollection.getId() == 2) &&
                                (host.getCalendarCollection() != null)) {
                            host.getCalendarCollection()
                            .startSyncing(null);
                        }

                        continue;
                    }

                    // An active collection switched off is stopped. For id 0, removeStaleFolders
                    // with an empty list stops every non-type-2 folder, then the folder found by
                    // findInbox(2) is stopped too.
                    if (oldCollection.isActive() && !newCollection.isActive()) {
                        // clear pending stuff
                        if (AppLog.isInfoLoggable()) {
                            AppLog.logInfo(
                            "Config changed.  Stop syncing collection " +
                            newCollection.getName());
                        }

                        if ((oldCollection.getId() == 0) &&
                            (host.getFolderCollection() != null)) {
                            removeStaleFolders(
                            oldCollection.getListeners(),
                            new Vector());

                            IdentifiedRecord inbox = null;

                            try {
                                inbox = host.getFolderCollection()
                                .getFolderTree().findInbox(2);
                            }
                            catch (DataStoreException e) {
                                AppLog
                                .logError(
                                "Error getting folder id for inbox from folder tree. " +
                                e.toString());

                                // Both lookup failures are logged and rethrown as the same
                                // SyncException.
                                throw new SyncException(
                                "Error getting folder id for inbox from folder tree.",
                                false);
                            }
                            catch (RecordSerializationException e) {
                                AppLog
                                .logError(
                                "Error getting folder id for inbox from folder tree. " +
                                e.toString());

                                throw new SyncException(
                                "Error getting folder id for inbox from folder tree.",
                                false);
                            }

                            host.getFolderCollection()
                            .stopSyncing(inbox);
                        }
                        else if ((oldCollection.getId() == 1) &&
                                (host.getInboxCollection() != null)) {
                            host.getInboxCollection().stopSync();
                        }
                        else if ((oldCollection.getId() == 2) &&
                                (host.getCalendarCollection() != null)) {
                            host.getCalendarCollection()
                            .stopSyncing();
                        }
                    }
                    else if (oldCollection.isActive() &&
                             (oldCollection.getId() == 0)) {
                        removeStaleFolders(oldCollection.getListeners(),
                                           newCollection.getListeners());
                    }
                }
            }

            // A copy is stored, so later changes to newConfig do not reach activeConfig.
            activeConfig = newConfig.copy();

            // With no collection active after the change, cached sync state is cleared.
            if (!StateMachine.anyActive()) {
                // clear all processing caches
                AbstractSyncCollection.resetStore();
            }

            ConnectionManager.getInstance().configure(activeConfig);

            host.getSettings().setConfig(activeConfig);
        }

        // After any config change every collection of the new config is queued with no backoff, so
        // isSyncDue reports a sync at the next check.
        if (copy.size() > 0) {
            process(activeConfig.collections, 0);
        }
    }

    /**
     * Folders of the old list that are missing from the new list are removed,
     * except folders of type 2.
     */
    private void removeStaleFolders(Vector oldFolders, Vector newFolders) {
        // Runs for a config change on the collection whose id is 0; membership uses
        // Vector.contains, so folders are matched by equals.
        Enumeration folders = oldFolders.elements();

        while (folders.hasMoreElements()) {
            IdentifiedRecord folder = (IdentifiedRecord) folders.nextElement();

            if ((folder.type != 2) &&
                !newFolders.contains(folder)) {
                host.getFolderCollection().stopSyncing(folder);
            }
        }
    }

    /**
     * Makes the startup settings the active ones until the first queued config replaces them.
     */
    public final void setStartupConfig(AccountSettings config) {
        // Holds a copy of the startup settings; applyConfigChanges compares against and then
        // replaces it.
        activeConfig = config.copy();
    }

    /**
     * @see StateMachine#getPriority()
     */
    public final int getPriority() {
        return 1;
    }

    public final void requestSync() {
        // There is no notify, so a thread already waiting sees the request only after its wait
        // ends or something else wakes it.
        this.syncRequested = true;
    }

    public final void requestStop() {
        // The flag is set before the notify, so the woken thread sees it when it re-checks
        // stopRequested.
        this.stopRequested = true;

        synchronized (waitLock) {
            waitLock.notify();
        }
    }

    public final void requestReset() {
        // Acted on at the start of the next nextState pass, after any queued config changes have
        // been applied.
        this.resetRequested = true;
    }
}
