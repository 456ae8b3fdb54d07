/*
 * Drives email synchronization for mail folders and runs the mail work that happens between syncs.
 * Folders are registered with startSyncing, which borrows a collection into syncingCollections.
 * syncCollection, createHandler and getCollection only work on folders registered this way, and
 * stopSyncing returns and destroys them. Message fetches, attachment saves, moves and meeting
 * responses wait in Vectors, each guarded by its own monitor, and are drained head first by the
 * process methods. Delayed removals and updates wait in delayedChanges until onSyncStart groups
 * them by folder and writes them to the local store and the change log. Plain sends go straight to
 * the server, and SmartReply and SmartForward fall back to a plain send when the original message
 * has no server id.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * The queues and the map of syncing collections belong to the instance. The inherited handler
 * field holds the handler from the most recent syncCollection call, and onSyncFinished reads that
 * handler back.
 */
public final class EmailSyncCollection extends AbstractSyncCollection
{
    /**
     * Filled by queueMeetingResponse. Each entry stays at the head until
     * processPendingMeetingResponses removes it after a success, a final failed attempt or an
     * exception. Every access synchronizes on this Vector.
     */
    private Vector pendingMeetingResponses = new Vector();
    /**
     * A mixed queue of EntryKey message fetches and FolderEntry attachment saves, and
     * processPendingFetches throws IllegalStateException for any other type. Duplicates are
     * skipped with Vector.contains, so the entries' equals decides which requests count as the
     * same.
     */
    private Vector pendingFetches = new Vector();
    /**
     * Set to true by scheduleBackgroundTask and reset by clearScheduledFlag. While it is true, the
     * queue methods enqueue no further task, so items queued in the meantime share the one task
     * already scheduled.
     */
    private boolean backgroundTaskScheduled;

    // Information for Delayed writes.
    private Vector delayedChanges = new Vector();

    /**
     * Built on first use by getFolderTree from the inherited folderSyncStore, then reused.
     */
    private FolderList folderTree = null;
    
    /**
     * Maps each registered folder to the SyncCollection borrowed for it in startSyncing, which
     * stays borrowed until stopSyncing returns it. Keys are folder objects, so lookups depend on
     * IdentifiedRecord's equals and hashCode.
     */
    private Hashtable syncingCollections = new Hashtable();

    //Queue of pending message moves.
    private Vector pendingMoves = new Vector();

    public EmailSyncCollection(AirSyncService server)
    {
        // The base class gets null as its first argument, and each method here names its folder
        // instead, with null standing for the inbox.
        super(null, server);
    }

    /**
     * Runs one sync of a registered folder, or of the inbox when folder is null. The folder must
     * have been passed to startSyncing first, or getCollection throws IllegalArgumentException. If
     * runSync does not return normally, an email handler's collection has its pending changes
     * rolled back and then committed, so the sync leaves no half-applied change set.
     */
    public final void syncCollection(IdentifiedRecord folder,
            boolean processChanges, int filterType, boolean getChanges)
            throws SyncException
    {
        MethodTrace verboseTrace = new MethodTrace("EmailSyncCollection",
                "syncCollection");
        verboseTrace.logEntry();
        if (verboseTrace.isVerbose())
        {
            verboseTrace.logProperties(new String[] {"EmailSyncCollection", "inbox"});
        }

        boolean completed = false;
        try
        {
            if (folder == null)
            {
                try {
                    // The inbox is looked up with findInbox(2). Both failure kinds become a
                    // SyncException with the reset-email-collection code, so the caller gets one
                    // error type whatever went wrong in the store.
                    folder = getFolderTree().findInbox(2);
                } catch (DataStoreException e) {
                    AppLog.logError("Error getting folder id for inbox from " +
                            "folder tree. " + e.toString());
                    throw new SyncException("Error getting folder id for inbox from folder tree.",
                            false, ErrorCodes.CODE_RESET_EMAIL_COLLECTION.intValue());
                } catch (RecordSerializationException e) {
                    AppLog.logError("Error getting folder id for inbox from " +
                            "folder tree. " + e.toString());
                    throw new SyncException("Error getting folder id for inbox from folder tree. ",
                            false, ErrorCodes.CODE_RESET_EMAIL_COLLECTION.intValue());
                }
            }

            // This check comes before getCollection, so a folder that no longer exists surfaces as
            // a CollectionSyncException naming it, not as the registration error.
            if (!folderExists(folder))
            {
                throw new CollectionSyncException("Folder does not exist: " + folder, folder);
            }

            // Called only for its check: it throws IllegalArgumentException when the folder was
            // never registered, before any handler is built.
            getCollection(folder);
            // The inherited state value goes in as the handler's last argument. The handler is
            // kept in the inherited field, so onSyncFinished and the rollback below can reach it.
            handler = createHandler(folder, filterType, getChanges, state);
            if (handler != null)
            {
                try
                {
                    runSync(processChanges);
                    // Set only after runSync returns, so any exception leaves it false and
                    // triggers the rollback in the outer finally.
                    completed = true;
                }
                finally
                {
                    handler.onSyncStart();
                }
            }
        }
        finally
        {
            // Undo the pending changes of an unfinished email sync
            if (handler != null && !completed && handler instanceof EmailSyncHandler)
            {
                try
                {
                    // The rollback is followed by a commit so that the reverted state is saved. A
                    // failure here is only logged, so an exception that is already propagating
                    // from the sync is not replaced.
                    handler.collection.rollbackChanges();
                    handler.collection.commitChanges();
                }
                catch (Exception e)
                {
                    AppLog.logError("Error rolling back changes to collection " + folder.id);
                }
            }
            verboseTrace.exit();
        }
    }
    
    /**
     * Builds the handler for a registered folder. The collection's filter type is set only while
     * it is still -1, so the first filterType given to a collection sticks, and later calls with
     * another value leave it unchanged. The method always returns a new EmailSyncHandler, which
     * the cast in onSyncFinished depends on.
     */
    public final SyncHandler createHandler(
            IdentifiedRecord mailFolder, int filterType, boolean getChanges,
            int bytePreferenceToReplace)
    {
        if (getCollection(mailFolder).getFilterType() == -1)
        {
            getCollection(mailFolder).setFilterType(filterType);
        }
        SyncCollection collection = getCollection(mailFolder);
        SyncClient settings = server.getSettings();
        getCollection(mailFolder).getSyncKey().equals("0");
        return new EmailSyncHandler(collection,
                settings, this, server.getSettings().getConfig(),
                bytePreferenceToReplace);
    }

    /**
     * Called after sync handling is complete for mail collections.
     */
    public final void onSyncFinished()
    {
        MethodTrace verboseTrace = new MethodTrace("EmailSyncCollection",
                "syncProcessFinished");
        verboseTrace.logEntry();

        try
        {
            // Clears the collection's pending state first. The casts below hold because
            // createHandler only ever creates an EmailSyncHandler.
            handler.collection.clearPending();

            // Listeners hear about the folder only when the handler saw additions, and addsFlushed
            // is passed on to them as the hasPendingAdds flag.
            if (((EmailSyncHandler)handler).hasPendingAdds)
            {
                notifyNewMessageListAvailable(handler.collection.getFolder(),
                        ((EmailSyncHandler)handler).addsFlushed);
            }
        }
        finally
        {
            verboseTrace.exit();
        }
    }

    /**
     * Retrieves a mail folder collection.
     *
     * @param folder the folder of the collection to retrieve, or null for the
     * inbox
     *
     * @return The mail folder collection for the given folder.
     * @throws IllegalArgumentException if syncing of the collection has not
     * been started
     */
    protected final SyncCollection getCollection(IdentifiedRecord folder)
    {
        // A null folder is replaced by the inbox. Lookup errors are only logged here, not thrown.
        if(folder == null)
        {
            try {
                folder = getFolderTree().findInbox(2);
            } catch (DataStoreException e) {
                AppLog.logError("Error getting folder id for inbox from " +
                        "folder tree. " + e.toString());
            } catch (RecordSerializationException e) {
                AppLog.logError("Error getting folder id for inbox from " +
                        "folder tree. " + e.toString());
            }
        }
        
        // Only startSyncing puts entries in this map, so the lookup finds only registered folders.
        SyncCollection collection =
            (SyncCollection)syncingCollections.get(folder);

        // Don't implicitly start mail sync collection when used.
        if(collection == null)
        {
            throw new IllegalArgumentException("Must start syncing collection before it can be used");
        }

        return collection;
    }

    /**
     * Runs ensureFolderSync, then gives each registered collection whose sync key is still "0" its
     * first sync. Each request carries createRequestList and a NoOpSyncListener, so any items in
     * the reply are dropped and only the returned token is kept as the new sync key. Collections
     * with any other key are left alone. The method always returns false.
     */
    protected final boolean performInitialSyncIfNeeded() throws SyncException
    {
        ensureFolderSync();

        Enumeration syncingColls = syncingCollections.keys();
        SessionState syncResponse;
        
        while(syncingColls.hasMoreElements())
        {
            // Each key from the enumeration is looked up again to get its collection. The loop
            // does not change the map, so every registered collection is visited once.
            SyncCollection syncingCollection =
                (SyncCollection)syncingCollections.get(syncingColls.nextElement());
            
            // Perform initial sync, if needed
            if (syncingCollection.getSyncKey().equals("0")) {
                if (AppLog.isInfoLoggable()) {
                    AppLog.logInfo("First sync for collection " + 
                            syncingCollection.getName() + "," +
                            " performing initial sync with server");
                }
    
                SyncRequest request = new SyncRequest(
                        syncingCollection.getName(),
                        syncingCollection.getSyncKey(),
                        syncingCollection.getCollectionId(), false, null,
                        -1);
                request.setSyncIds(createRequestList());
                request.setItemSink(new NoOpSyncListener());
                syncResponse = server.getSettings().parseSyncResponse(request,
                        syncingCollection);
                syncingCollection.setSyncKey(syncResponse.getToken());
                if (AppLog.isInfoLoggable()) {
                    AppLog.logInfo("Initial sync was successful, synckey: " + 
                            syncResponse.getToken());
                }
            }
        }
        return false;
    }

    public final boolean hasCollection()
    {
        return true;
    }

    public final boolean hasPendingMeetingResponses()
    {
        // The size is read under the queue's lock, the same lock that producers and the draining
        // loop use.
        synchronized(this.pendingMeetingResponses)
        {
            return this.pendingMeetingResponses.size() > 0;
        }
    }

    public final boolean hasPendingFetches()
    {
        synchronized(this.pendingFetches)
        {
            return this.pendingFetches.size() > 0;
        }
    }

    // Processes queued message and attachment fetches until the queue is empty.
    public final void processPendingFetches() throws NetworkException
    {
        // Each pass takes the head and removes it under the lock, then does the network work
        // outside the lock, so other threads can keep queueing while a fetch runs. A removed item
        // is never put back: a failed fetch is reported to its listener and dropped.
        while(true)
        {
            Object first = null;

            synchronized(this.pendingFetches)
            {
                if(this.pendingFetches.size() == 0)
                {
                    return;
                }

                first = this.pendingFetches.elementAt(0);
                this.pendingFetches.removeElementAt(0);
            }

            if(first instanceof EntryKey)
            {
                EntryKey fetch = ((EntryKey)first);
                MessageStore store = null;

                try
                {
                    // Message path: fetch from the server, save to the folder's store, load the
                    // body, then hand the message to the listener. The borrowed store is returned
                    // in finally even if saving throws.
                    BaseMessage message = fetchMessageFromServer(fetch.flags, fetch.folder);

                    store = MailStoreFactory.borrowStore(fetch.folder);
                    store.saveMessage(message);

                    message.loadBody();
                    
                    fetch.header.onValueChanged(fetch.contentInfo, message);
                }
                catch (NetworkException e)
                {
                    fetch.header.onTextChanged(fetch.contentInfo, "There was a problem contacting the server.");
                    // A network failure is reported to the listener and rethrown, which ends the
                    // loop. Later items stay queued for the next call.
                    throw e;
                }
                catch(AuthFailedException authException)
                {
                    // An authentication failure only sets the listener's text, and the loop moves
                    // on to the next item.
                    fetch.header.onTextChanged(fetch.contentInfo, "Failed to authenticate with server");
                }
                catch(MessageStoreException storeException)
                {
                    AppLog.logErrorWithThrowable("Exception saving message to store", storeException);
                    fetch.header.onTextChanged(fetch.contentInfo, storeException.getMessage());
                }
                catch(SyncException e)
                {
                    AppLog.logErrorWithThrowable("Exception fetching message from server", e);
                    fetch.header.onTextChanged(fetch.contentInfo, e.getMessage());
                }
                finally
                {
                    if(store != null)
                    {
                        MailStoreFactory.returnStore(store);
                    }
                }
            }
            else if(first instanceof FolderEntry)
            {
                FolderEntry fetch = ((FolderEntry)first);

                try
                {
                    // Attachment path: saveAttachment returns the path it wrote, and the listener
                    // receives that path on success.
                    String filename = saveAttachment(fetch.account, fetch.path, fetch.label);

                    fetch.store.onValueChanged(fetch.settings, filename);
                }
                catch (NetworkException ne)
                {
                    fetch.store.onTextChanged(fetch.settings, "There was a problem contacting the server.");
                    // As on the message path, a network failure ends the loop after the listener
                    // is told, and the rest of the queue stays queued.
                    throw ne;
                }
                catch (SyncException e)
                {
                    AppLog.logErrorWithThrowable("Exception fetching attachment from server", e);
                    fetch.store.onTextChanged(fetch.settings, e.getMessage());
                }
            }
            else
            {
                // The unknown item has already been removed from the queue when this is thrown.
                throw new IllegalStateException("Only attachment and message fetches can be processed");
            }
        }
    }

    public final boolean hasPendingMoves()
    {
        synchronized(this.pendingMoves)
        {
            return this.pendingMoves.size() > 0;
        }
    }

    /**
     * Works through queued moves one at a time until the queue is empty or an authentication
     * failure stops it.
     */
    public final void processPendingMoves()
    {
        // Each pass peeks at the head without removing it. The finally removes it only when
        // removeFromPendingQueue was set, so an item whose processing stops early stays first in
        // line.
        while(true)
        {
            PairKey moveObject = null;
            boolean removeFromPendingQueue = false;
            SyncCollection source = null;
            MessageStore srcStore = null;

            synchronized(this.pendingMoves)
            {
                if(this.pendingMoves.size() == 0)
                {
                    return;
                }

                moveObject = (PairKey)this.pendingMoves.elementAt(0);
            }

            try
            {
                // Both the source folder's collection and its store are borrowed, and the finally
                // returns both whatever happens.
                source = SyncingCollectionFactory.borrowCollection(moveObject.firstKey);
                srcStore = MailStoreFactory.borrowStore(moveObject.firstKey);
                String messageID =
                    String.valueOf(moveObject.hashSeed);
                // The message uid, as a string, is the key for the server id lookup. A null result
                // means the server cannot be asked to move the message.
                String serverID = source.getStore().lookupServerId(String.valueOf(messageID));

                if (serverID == null)
                {
                    AppLog.logError("Error processing message move.  No server" +
                            " id found for " + messageID +
                            ", move cancelled.");
                    if (moveObject.header != null) {
                      moveObject.header.onTextChanged(
                          moveObject.contentInfo,
                          "No server id found for " + messageID +
                          ", move cancelled.");
                    }            
                    // A move without a server id can never succeed, so it is dropped rather than
                    // retried.
                    removeFromPendingQueue = true;
                } else{
                    MoveItemsCommand moveCommand = new MoveItemsCommand(
                            moveObject.firstKey.id, serverID,
                            moveObject.secondKey.id);
                    server.getSettings().runCommand(moveCommand);

                    // The command result is a ResultHolder whose kind is checked below. Any kind
                    // other than 3 is reported to the listener, and the move is still dropped
                    // afterwards.
                    int resultStatus = ((ResultHolder)moveCommand.getResult()).kind;
                    if (resultStatus == 3)
                    {
                        //On a successful move, remove the message from the
                        //source folder.
                        source.getStore().removeServerId(messageID);  
                        // The server id mapping is forgotten and the message is removed from the
                        // source store by uid, so the source folder no longer lists it.
                        srcStore.removeMessagesByUid(new int[]{ moveObject.hashSeed });
                        if (moveObject.header != null) {
                            moveObject.header.onRemoved(moveObject.contentInfo);
                        }
                    }
                    else if (moveObject.header != null) {
                        moveObject.header.onTextChanged(
                            moveObject.contentInfo,
                            "MoveItemsCommand returned status " +
                                resultStatus);
                    }
                    removeFromPendingQueue = true;
                }
            }
            catch(AuthFailedException authException)
            {
                AppLog.logError("Error processing message move " +
                        authException.getMessage());
                if (moveObject.header != null) {
                    moveObject.header.onTextChanged(moveObject.contentInfo,
                            "AuthenticationException executing MoveItems command");
                }
                // Returning without setting the flag leaves this move at the head, so it is the
                // first one tried on the next call, and the moves behind it wait too.
                return;
            }
            catch(SyncException e)
            {
                AppLog.logError("Error processing message move " +
                        e.getMessage());
                if (moveObject.header != null) {
                    moveObject.header.onTextChanged(moveObject.contentInfo,
                            "AirSyncException executing MoveItems command");
                }
                // Sync, data store and mail store errors all drop the move after the listener is
                // told, so one bad item does not block the queue.
                removeFromPendingQueue = true;
            }
            catch(DataStoreException e)
            {
                AppLog.logError("Error processing message move " +
                        e.getMessage());
                if (moveObject.header != null) {
                    moveObject.header.onTextChanged(moveObject.contentInfo,
                            "ObjectStoreException accessing SyncingCollection.");
                }
                removeFromPendingQueue = true;
            }
            catch (MessageStoreException e)
            {
                AppLog.logError("Error processing message move " +
                        e.getMessage());
                if (moveObject.header != null) {
                    moveObject.header.onTextChanged(moveObject.contentInfo,
                            "MailStoreException accessing source folder store.");
                }
                removeFromPendingQueue = true;
            }
            finally {
                if (source != null) {
                    SyncingCollectionFactory.returnCollection(source);
                }
                if (srcStore != null) {
                    MailStoreFactory.returnStore(srcStore);
                }
                if (removeFromPendingQueue) {
                    synchronized(this.pendingMoves) {
                        this.pendingMoves.removeElementAt(0);
                    }
                }
            }
        }
    }

    /**
     * Sends queued meeting responses one at a time. attempt counts the tries for the head item and
     * goes back to 0 whenever an item leaves the queue. A reply count other than 1 leaves the item
     * in place, and the check runs before attempt is incremented. Example: the tries made with
     * attempt 0, 1 and 2 keep the item, and the fourth try, with attempt 3, drops it.
     */
    public final void processPendingMeetingResponses()
    {
        int attempt = 0;

        while(true)
        {
            AddressEntry request = null;
            boolean removeFromPendingQueue = false;

            synchronized(this.pendingMeetingResponses)
            {
                if(this.pendingMeetingResponses.size() == 0)
                {
                    return;
                }

                request = (AddressEntry)this.pendingMeetingResponses.elementAt(0);
            }

            try
            {
                CalendarEntry entry = new CalendarEntry();
                entry.setSummary(request.comment);
                entry.setDescription(request.address);
                short responseValue = 0;
                // Maps the queued message type to the response value: 8 gives 1, 9 gives 2, 10
                // gives 3. Any other type is logged and sent as 3.
                switch(request.flags)
                {
                    case 8:
                        responseValue = 1;
                        break;
                    case 9:
                        responseValue = 2;
                        break;
                    case 10:
                        responseValue = 3;
                        break;
                    default:
                        AppLog.logError("Unrecognised messageClass given in meeting response: " + request.flags);
                        responseValue = 3;
                        break;
                }
                entry.setStatus(responseValue);

                MeetingResponseCommand responseCommand = new MeetingResponseCommand(request.comment,
                                                                                    request.address,
                                                                                    responseValue);
                server.getSettings().runCommand(responseCommand);

                // The command result is a Counter, and only a count of exactly 1 counts as
                // success.
                Counter resultCount = (Counter)responseCommand.getResult();

                if(resultCount.count == 1)
                {
                    removeFromPendingQueue = true;
                    OutgoingMessage original = request.account;
                    // The server has the response, so its mail no longer waits to be sent.
                    original.setServerId(request.address);
                    server.onStart(original);
                }
                else if(attempt > 2)
                {
                    removeFromPendingQueue = true;
                }
            }
            catch(AuthFailedException authException)
            {
                AppLog.logError("Error processing meeting response " + authException.getMessage());
                // Authentication and sync errors drop the item at once, without using up the retry
                // count.
                removeFromPendingQueue = true;
            }
            catch(SyncException e)
            {
                AppLog.logError("Error processing meeting response " + e.getMessage());
                removeFromPendingQueue = true;
            }
            finally
            {
                // Incremented in finally, so every try counts, including tries that end in an
                // exception.
                attempt++;

                if(removeFromPendingQueue)
                {
                    synchronized(this.pendingMeetingResponses)
                    {
                        this.pendingMeetingResponses.removeElementAt(0);
                        attempt = 0;
                    }
                }
            }
        }
    }

    /**
     * Returns the locally stored message for uid, or null if there is none. When requestQueued is
     * true and nothing is stored, an EntryKey fetch carrying the listener is queued unless an
     * equal one is already there, and processPendingFetches later fetches it and notifies the
     * listener. With requestQueued false the method only reads the store.
     */
    public final BaseMessage getOrQueueMessage(IdentifiedRecord folder, int uid, boolean requestQueued, ValueListener contentListener, SettingsStore contentInfo) throws MessageStoreException
    {
        BaseMessage message = null;
        MessageStore store = null;

        try
        {
            // The store goes back in finally even if getMessage2 throws, and the
            // MessageStoreException still propagates.
            store = MailStoreFactory.borrowStore(folder);

            message = store.getMessage2(uid);
        }
        finally
        {
            if(store != null)
            {
                MailStoreFactory.returnStore(store);
            }
        }

        if(requestQueued && message == null)
        {
            EntryKey fetch = new EntryKey(folder, uid, contentListener, contentInfo);
            synchronized(this.pendingFetches)
            {
                if(this.pendingFetches.contains(fetch) == false)
                {
                    this.pendingFetches.addElement(fetch);
                }
            }
        }

        return message;
    }

    /**
     * Fetches the contents of a specific message from the server.
     * @param uid the local id of the message
     * @param folder the folder holding the message
     * @return the fetched message
     * @throws SyncException
     */
    private BaseMessage fetchMessageFromServer(int uid, IdentifiedRecord folder) throws SyncException
    {
        SyncCollection source = null;
        Email email = new Email();

        try
        {
            source = SyncingCollectionFactory.borrowCollection(folder);

            // A server without ItemOperations gets a SyncRequest holding one change record of kind
            // 4 for the message's server id, and MessageFetchListener fills email. Otherwise an
            // ItemOperationsCommand with a MailboxHandler fills email. Either way the fetched data
            // ends up in email.
            if(server.getSettings().getServerInfo().supportsCommand("ItemOperations") == false)
            {
                Vector ids = new Vector(1);
                try {
                    ids.addElement(new ChangeRecord(null, 4,
                            source.getStore().lookupServerId(String.valueOf(uid)), -1));
                } catch (DataStoreException e) {
                    throw new SyncException("Error retrieving server ID", false);
                }
                SyncRequest request = new SyncRequest(
                        source.getName(), source.getSyncKey(),
                        source.getCollectionId(), false, ids, 
                        server.getSettings().getConfig().
                            findCollectionByType(0).getPriority());
                request.setListener(new MessageFetchListener(email));

                server.getSettings().runCommand(request);
            }
            else
            {
                try {
                    MailboxHandler handler =
                        new MailboxHandler(source.getCollectionId(),
                            source.getStore().lookupServerId(String.valueOf(uid)), email, true);
                    ItemOperationsCommand itemOperation =
                        new ItemOperationsCommand(handler);
                    server.getSettings().runCommand(itemOperation);
                } catch (DataStoreException e) {
                    throw new SyncException("Error retrieving server ID", false);
                }
            }
        }
        catch(DataStoreException e)
        {
            AppLog.logError("Error retrieving SyncingCollection to fetch item " + uid + " in folder " + folder.id);
            throw new SyncException("Error retrieving SyncingCollection for folder " + folder.id, false);
        }
        finally
        {
            if(source != null)
            {
                SyncingCollectionFactory.returnCollection(source);
            }
        }

        BaseMessage msg;
        try
        {
            // Reads the current local copy with queueing turned off, so fetching a message never
            // queues another fetch of it.
            msg = getOrQueueMessage(folder, uid, false, null, null);
        }
        catch (MessageStoreException e)
        {
            AppLog.logErrorWithThrowable("MailStoreException fetching exiting message", e);
            throw new SyncException("Unexpected error fetching exiting message.\r\n" + 
                    e.getMessage(), false);
        }
        // Without a local copy, a new BaseMessage for the folder gets the uid and all the fetched
        // data. An existing copy only has the content written into it.
        if(msg == null)
        {
            msg = new BaseMessage(folder);
            msg.setUid(uid);
            email.writeTo2(msg);
        }
        else
        {
            email.writeContent(msg);
        }
        
        // Marked not dirty because its content now matches what the server sent.
        msg.setDirty(false);
        return msg;
    }

    /**
     * Sends a message directly to the server.
     */
    public final boolean sendMessage(BaseMessage message)
    {
        // Stays false unless the server returns true. An exception while building or running the
        // command therefore leaves the failure status posted by the finally, and the exception
        // still propagates.
        boolean success = false;

        try
        {
            if(AppLog.isDebugLoggable())
            {
                AppLog.logDebug("Building message");
            }

            server.getSettings().notifyStatus("Sending message " + message.getSubject(),
                    1,
                    0);

            // The configured email address goes to the builder. The payload is sent as bytes in
            // the platform default encoding, with the savingInSent setting passed to the command.
            String payload = MailMessageBuilder
                .buildMessage(message, server.getSettings().getConfig().emailAddress);
            MailCommand send = new MailCommand(payload.getBytes(), 
                    server.getSettings().getConfig().savingInSent);
            server.getSettings().runCommand(send);

            Boolean result = (Boolean)send.getResult();
            success = result.booleanValue();
        }
        finally
        {
            if(success)
            {
                server.getSettings().notifyStatus(
                        "Sent message " + message.getSubject(), 
                        1, 
                        1);
            }
            else
            {
                server.getSettings().notifyStatus(
                        "Message failed to send: " + message.getSubject(), 
                        1, 
                        1);
            }
        }

        return success;
    }
    
    /**
     * Sends msg as a reply that the server completes from the original message, by way of
     * sendWithServerReference.
     */
    public final boolean sendSmartReply(OutgoingMessage msg) throws SyncException
    {
        return sendWithServerReference(msg, "SmartReply");
    }

    
    /**
     * Sends msg as a forward that the server completes from the original message, by way of
     * sendWithServerReference.
     */
    public final boolean sendSmartForward(OutgoingMessage msg) throws SyncException
    {
        return sendWithServerReference(msg, "SmartForward");
    }
    
    /**
     * Sends msg with a SmartMailCommand named by sendFormat, passing the original message's server
     * id and collection so the server can add the original. If the original has no server id, the
     * method falls back to sendMessage with a note appended. In that case sending is false, so the
     * outer finally posts no status, because sendMessage posts its own.
     */
    private boolean sendWithServerReference(
            OutgoingMessage msg, String sendFormat) throws SyncException
    {
        boolean success = false;
        
        boolean sending = true;
        try
        {
            server.getSettings().notifyStatus(
                    "Sending message " + msg.getSubject(),
                    1,
                    0);
            // The placeholder is replaced before the payload is built, so the payload carries
            // msg.originalHeader in its place.
            msg.setContent(StringUtil.replace(
                    msg.getContent(), "[Original message and attachments will be added by server]",
                    msg.originalHeader));
            // The payload is built before the server id lookup, so the fallback path builds its
            // own payload inside sendMessage from the updated content.
            String payload =
                MailMessageBuilder.buildMessage(
                        msg, server.getSettings().getConfig().emailAddress);
            
            String serverID;
            SyncCollection source = null;
            
            try
            {
                // The collection is borrowed for msg's folder and returned in the inner finally,
                // including on the early return below.
                source = 
                        SyncingCollectionFactory.borrowCollection(msg.folder);
                try
                {
                    serverID = 
                            source.getStore().lookupServerId(String.valueOf(msg.uid));
                    if(serverID == null)
                    {
                        sending = false;
                        
                        AppLog.logInfo(
                                "Original message ID could not be found, changing send method.");
                        String content = msg.getContent();
                        content += "<<Original message unavailable>>";
                        msg.setContent(content);
                        success = sendMessage(msg);
                        // This return still passes through both finally blocks: the collection is
                        // returned, and because sending is false no second status is posted.
                        return success;
                    }
                }
                catch (DataStoreException e)
                {
                    throw new SyncException("Error retrieving server ID", false);
                }
                
                MailCommand sendCmd = new SmartMailCommand(payload.getBytes(),
                        sendFormat, serverID, source.getCollectionId(),
                        server.getSettings().getConfig().savingInSent);
                // The command result is read as a Boolean, and its value becomes the method's
                // return value.
                server.getSettings().runCommand(sendCmd);
                
                Boolean result = (Boolean)sendCmd.getResult();
                
                success = result.booleanValue();                
            }
            catch(DataStoreException e)
            {
                throw new SyncException(
                        "Error retrieving SyncingCollection for folder " +
                            msg.getFolder().id, false);
            }

            finally
            {
                if(source != null)
                {
                    SyncingCollectionFactory.returnCollection(source);
                }
            }
        }
        finally
        {
            if (sending)
            {
                if(success)
                {
                    server.getSettings().notifyStatus(
                            "Sent message " + msg.getSubject(), 
                            1, 
                            1);
                }
                else
                {
                    server.getSettings().notifyStatus(
                        "Message failed to send: " + msg.getSubject(), 
                        1, 
                        1);
                }
            }
        }
        return success;
    }
    
    /**
     * Queues an attachment save as a FolderEntry unless an equal one is already queued.
     * processPendingFetches later writes the file with saveAttachment and reports the file name or
     * the error to the listener. Unlike queueMove, this schedules no background task.
     */
    public final void storeAttachment(
            FileAttachment attachment, String destinationFolder,
            String filename, ValueListener store, SettingsStore settings)
    {
        FolderEntry fetch = new FolderEntry(attachment, destinationFolder, filename, store, settings);
        synchronized(this.pendingFetches)
        {
            if(this.pendingFetches.contains(fetch) == false)
            {
                this.pendingFetches.addElement(fetch);
            }
        }
    }

    /**
     * Looks up the server id and collection id of responseMsg and queues an AddressEntry with its
     * message type, skipping duplicates. If the collection cannot be borrowed or read, the error
     * is only logged and nothing is queued. The collection goes back in finally.
     */
    public final void queueMeetingResponse(OutgoingMessage responseMsg, ValueListener responseText, SettingsStore listenerData)
    {
        SyncCollection source = null;
        try {
            source = SyncingCollectionFactory.borrowCollection(responseMsg.folder);
            String messageID = String.valueOf(responseMsg.uid);
            String serverID = source.getStore().lookupServerId(String.valueOf(messageID));
            String collectionId = source.getCollectionId();
            short messageClass = responseMsg.getType();
            AddressEntry response = new AddressEntry(responseMsg, serverID, collectionId, messageClass);
            synchronized(this.pendingMeetingResponses) {
                if(this.pendingMeetingResponses.contains(response) == false)
                {
                    this.pendingMeetingResponses.addElement(response);
                }
            }
        } catch (DataStoreException e) {
            AppLog.logError("Error retrieving collection " +
                    responseMsg.getFolder().id);
        } finally {
            if (source != null) {
                SyncingCollectionFactory.returnCollection(source);
            }
        }
    }

    /**
     * Like listMessages, but a store that can't be opened is reported to the caller.
     */
    public final Vector getMessages(IdentifiedRecord folder) throws MessageStoreException
    {
        // Unlike listMessages, a failure to borrow the store propagates. The store is returned
        // only once it was actually borrowed.
        MessageStore store = MailStoreFactory.borrowStore(folder);
        try
        {
            return store.getMessages();
        }
        finally
        {
            MailStoreFactory.returnStore(store);
        }
    }

    /**
     * Returns null instead of throwing when the store cannot be opened or read, and the store is
     * still returned.
     */
    public final Vector listMessages(IdentifiedRecord folder)
    {
        MessageStore store = null;

        try
        {
            store = MailStoreFactory.borrowStore(folder);

            return store.getMessages();
        }
        catch (MessageStoreException e)
        {
            return null;
        }
        finally
        {
            if(store != null)
            {
                MailStoreFactory.returnStore(store);
            }
        }
    }

    /**
     * Handles one folder's queued updates. It drops any pending fetch for the same uids, removes
     * the messages from the local store, then records a state 2 change keyed by each uid and
     * commits. Null or empty input does nothing. A store failure throws before any change record
     * is written, while a collection failure is only logged.
     */
    private void applyFolderChanges(Vector changes, IdentifiedRecord folder) throws MessageStoreException
    {
        if (changes == null || changes.size() == 0)
        {
            return;
        }

        for(int index = 0; index < changes.size(); index++)
        {
            SyncItem change = (SyncItem)changes.elementAt(index);
            // The probe carries no listener, so indexOf finds a queued fetch only if EntryKey's
            // equals treats the two as equal.
            EntryKey fetch = new EntryKey(folder, change.getRecurrence(), null, null);

            synchronized(this.pendingFetches)
            {
                // Remove this item from the list of pending fetches
                if(this.pendingFetches.size() > 0)
                {
                    int fetchIndex = this.pendingFetches.indexOf(fetch);

                    if(fetchIndex > -1)
                    {
                        this.pendingFetches.removeElementAt(fetchIndex);
                    }
                }
            }
        }

        MessageStore store = null;

        try
        {
            store = MailStoreFactory.borrowStore(folder);

            // A store failure propagates as MessageStoreException before any change record is written.
            store.removeMessages(changes);
        }
        finally
        {
            if(store != null)
            {
                MailStoreFactory.returnStore(store);
            }
        }

        SyncCollection collection = null;

        try
        {
            collection = SyncingCollectionFactory.borrowCollection(folder);

            for(int index = 0; index < changes.size(); index++)
            {
                SyncItem change = (SyncItem)changes.elementAt(index);
                ChangeRecord record = null;

                record = new ChangeRecord();
                // The uid, as a string, is the change key, the same form the server id lookups
                // use.
                record.setKey(String.valueOf(change.getRecurrence()));
                record.setState(2);

                collection.addChange(record);
            }

            collection.commitChanges();
        }
        catch(DataStoreException e)
        {
            AppLog.logError("Error adding change record to collection " + folder.id);
        }
        finally
        {
            if(collection != null)
            {
                SyncingCollectionFactory.returnCollection(collection);
            }
        }
    }

    /**
     * Applies queued removals for one folder. The messages are saved to the local store and each
     * that still has its server id gets a state 0 change carrying it.
     */
    private static void addDeleteChanges(Vector deleted, IdentifiedRecord folder) throws MessageStoreException
    {
        MessageStore store = null;

        try
        {
            store = MailStoreFactory.borrowStore(folder);

            // The messages are saved to the local store before any change is recorded, so a store
            // failure throws and no change is added.
            store.saveMessages(deleted);
        }
        finally
        {
            if(store != null)
            {
                MailStoreFactory.returnStore(store);
            }
        }

        SyncCollection collection = null;

        try
        {
            collection = SyncingCollectionFactory.borrowCollection(folder);

            for(Enumeration it = deleted.elements(); it.hasMoreElements();)
            {
                SyncItem item = (SyncItem)it.nextElement();
                ChangeRecord change = null;

                change = new ChangeRecord();
                change.setKey(String.valueOf(item.getRecurrence()));
                change.setState(0);

                ReplySettings update = new ReplySettings();
                // The ReplySettings copies the item's fields, then takes the message's server id
                // as its tag.
                update.readFields(item);

                try {
                    update.setTag(collection.getStore().
                        lookupServerId(change.getKey()));
                } catch (DataStoreException e) {
                    AppLog.logWarnWithThrowable("Retrieving server ID for message", e);
                    // A lookup failure ends the method at once. Changes already added for earlier
                    // items are not committed here, though the finally still returns the
                    // collection.
                    return;
                }
                change.setData(update);

                // A message moved away since it was queued has no server id left: no change for it.
                if(update.getTag() != null)
                {
                    collection.addChange(change);
                }
            }

            collection.commitChanges();
        }
        catch(DataStoreException e)
        {
            AppLog.logError("Error adding change record for collection " + folder.id);
        }
        finally
        {
            if(collection != null)
            {
                SyncingCollectionFactory.returnCollection(collection);
            }
        }
    }

    /**
     * Creates a new file under outLocation, streams the attachment from the server into it, and
     * returns outLocation plus the chosen name. The name is split at its last dot, so "report.pdf"
     * tries report.pdf, then report-1.pdf, report-2.pdf and so on until one is unused. A name
     * whose only dot comes first, such as ".profile", gets no suffix, because extensionPos must be
     * above 0.
     */
    private String saveAttachment(FileAttachment attachment, String outLocation, String filename) throws SyncException
    {
        int extensionPos = filename.lastIndexOf('.');
        String suffix = "";

        if(extensionPos > 0)
        {
            suffix = filename.substring(extensionPos);
            filename = filename.substring(0, extensionPos);
        }

        FileConnection outFile = null;
        OutputStream fileData = null;
        String name;

        try
        {
            int counter = 0;
            while(true)
            {
                String number = "";

                if(counter > 0)
                {
                    number = new StringBuffer("-").append(counter).toString();
                }

                name = new StringBuffer(filename)
                                    .append(number)
                                    .append(suffix)
                                    .toString();

                // Only the name is URL-encoded in the file URL. The path returned at the end uses
                // the plain name.
                outFile = (FileConnection)Connector.open("file:///" + outLocation + StringUtil.urlEncodeUtf8(name));

                // Find an unused file name
                if(outFile.exists())
                {
                    // The connection for a name that is already taken is closed before the next
                    // number is tried.
                    outFile.close();
                    counter++;
                }
                else
                {
                    break;
                }
            }

            outFile.create();
            fileData = outFile.openOutputStream();
        }
        catch (IOException e)
        {
            if(outFile != null)
            {
                try
                {
                    outFile.close();
                }
                catch (IOException closeException)
                {
                    AppLog.logError("Error closing file. " + closeException.getMessage());
                }
            }
            // If the file cannot be created, the connection is closed, with close errors only
            // logged, and a SyncException is thrown before any command is sent.
            throw new SyncException("Unable to create file.\r\n" + e.getMessage(), false);
        }

        ActiveSyncCommand fetchItem = null;

        // Without ItemOperations, a GetAttachmentCommand with the attachment's path writes into
        // the stream. Otherwise a BodyPartHandler inside an ItemOperationsCommand writes into it.
        if(server.getSettings().getServerInfo().supportsCommand("ItemOperations") == false)
        {
            fetchItem = new GetAttachmentCommand(attachment.getPath(), fileData);
        }
        else
        {
            BodyPartHandler handler = new BodyPartHandler(attachment, fileData);
            fetchItem = new ItemOperationsCommand(handler);
        }

        try
        {
            server.getSettings().runCommand(fetchItem);
        }
        finally
        {
            // The stream is closed before the connection. By Java's finally rules, a close failure
            // throws a SyncException that takes the place of any exception from the command.
            try
            {
                if(fileData != null)
                {
                    fileData.close();
                }

                if(outFile != null)
                {
                    outFile.close();
                }
            }
            catch (IOException e)
            {
                throw new SyncException("Error closing file.\r\n" + e.getMessage(), false);
            }
        }

        return new StringBuffer().append(outLocation)
                                 .append(name)
                                 .toString();
    }

    /**
     * listeners is inherited. A listener that is already present is not added a second time.
     */
    public final void addListener(AppController listener)
    {
        synchronized(this.listeners)
        {
            if(this.listeners.contains(listener) == false)
            {
                this.listeners.addElement(listener);
            }
        }
    }

    /**
     * Calls refreshFolder on each registered listener in the order they were added.
     */
    private void notifyNewMessageListAvailable(IdentifiedRecord folder, boolean hasPendingAdds)
    {
        MethodTrace verboseTrace = new MethodTrace("EmailSyncCollection",
                "notifyListenersNewMessageListAvaialble");
        verboseTrace.logEntry();

        try
        {
            for(Enumeration it = this.listeners.elements(); it.hasMoreElements();)
            {
                AppController listener = (AppController)it.nextElement();

                listener.refreshFolder(folder, hasPendingAdds);
            }
        }
        finally
        {
            verboseTrace.exit();
        }
    }

    /**
     * Initializes and/or retrieves the folder tree.
     * @return The folder tree
     */
    public final FolderList getFolderStore()
    {
        return getFolderTree();
    }

    /**
     * Creates the folder tree on first use from the inherited folderSyncStore. getFolderStore
     * returns the same object.
     */
    public final FolderList getFolderTree()
    {
        if (this.folderTree == null)
        {
            this.folderTree = new FolderList(folderSyncStore);
        }

        return this.folderTree;
    }
    
    /**
     * Registers a folder, with null meaning the inbox, by borrowing its collection into
     * syncingCollections. A folder that is already registered is left as it is. Every failure is
     * only logged and leaves the folder unregistered, so a later getCollection for it throws.
     */
    public final void startSyncing(IdentifiedRecord folder) {
        MethodTrace verboseTrace = new MethodTrace("EmailSyncCollection",
        "startSyncing");
        verboseTrace.logEntry();
        if (folder != null) {
            verboseTrace.logProperties(new String[] {"Folder", folder.name});
        }
        else {
            verboseTrace.logProperties(new String[] {"Folder", "null folder"});
        }

        try {
	    if(folder == null)
	    {
                try {
                    folder = getFolderTree().findInbox(2);
		    if(folder == null)
		    {
		        AppLog.logError("Couldn't retrieve inbox folder");
		        return;
		    }
                } catch (DataStoreException e) {
                    AppLog.logError("Error getting folder id for inbox from " +
                            "folder tree. " + e.toString());
                    return;
                } catch (RecordSerializationException e) {
                    AppLog.logError("Error getting folder id for inbox from " +
                            "folder tree. " + e.toString());
                    return;
                }
            }
            // Checking the map first keeps one borrowed collection per folder, even when
            // startSyncing is called again.
            SyncCollection collection =
                (SyncCollection)syncingCollections.get(folder);
            if(collection == null) {
                try {
                    collection =
                        SyncingCollectionFactory.borrowCollection(folder);
                    syncingCollections.put(folder, collection);
                    AppLog.sendRemoteSystemMessage("Syncing email collection, folder: " + folder);
                } catch (DataStoreException e) {
                    AppLog.logError("Error borrowing email collection: " +
                            folder.id);
                    AppLog.logDebug("Underlying exception: " + e.getMessage());
                }
            }
        } finally {
            verboseTrace.exit();
        }
    }

    /**
     * Unregisters a folder: the borrowed collection goes back to the factory and is then opened
     * and destroyed before leaving the map. A folder that was never registered is logged and ends
     * the method before its store is touched. Afterwards the store is borrowed and returned with
     * true, which the log text treats as destroying the mail store. Errors are logged, not thrown.
     */
    public final void stopSyncing(IdentifiedRecord folder) {

        SyncCollection existingCollection;

        server.getSettings().notifyStatus("Removing email collection folder data", 1, 0);
        try
        {
            existingCollection = (SyncCollection)syncingCollections.get(folder);
            if(existingCollection == null)
            {
                AppLog.logError("Existing collection is null in " +
                                "EmailSyncCollection::stopSyncing for folder: " +
                                folder.name);
                return;
            }
            SyncingCollectionFactory.returnCollection(existingCollection);
            existingCollection.open();
            existingCollection.destroy();
            syncingCollections.remove(folder);
        }
        catch(Exception e)
        {
            AppLog.logError("Error " +
                            e.getMessage() + 
                            " destroying syncing collection for folder " +
                            folder);
        }

        MessageStore existingStore = null;
        try {
            existingStore = MailStoreFactory.borrowStore(folder);
            MailStoreFactory.returnStore(existingStore, true);
        }
        catch(Exception e)
        {
            AppLog.logError("Error " +
                            e.getMessage() + 
                            " destroying mail store for folder " +
                            folder);
        }
    }

    protected final IdentifiedRecord getFolder() {
        return null;
    }

    /**
     * Queue a removal for delayed processing.
     *
     * @param semail the message whose removal is to be queued
     * @param folder the folder holding the message
     */
    public final void queueDelayedRemoval(SyncItem semail, IdentifiedRecord folder)
    {
        // Tag 0 marks a removal, and onSyncStart groups it with the other removals for its folder.
        this.delayedChanges.addElement(new PendingItem(semail,
                folder, 0));
        if(this.backgroundTaskScheduled == false)
        {
            scheduleBackgroundTask();
        }
    }

    /**
     * Queue a deletion for delayed processing.
     *
     * @param semail the message whose deletion is to be queued
     * @param folder the folder holding the message
     */
    public final void queueDelayedDeletion(SyncItem semail, IdentifiedRecord folder)
    {
        // Uses the same tag 0 as queueDelayedRemoval, so onSyncStart handles deletions and
        // removals in the same way.
        this.delayedChanges.addElement(new PendingItem(semail,
                folder, 0));
        if(this.backgroundTaskScheduled == false)
        {
            scheduleBackgroundTask();
        }
    }

    /**
     * Queue an update for delayed processing.
     *
     * @param semail the message whose update is to be queued
     * @param folder the folder holding the message
     */
    public final void queueDelayedUpdate(SyncItem semail, IdentifiedRecord folder)
    {
        // Tag 2 marks an update, and onSyncStart passes it to applyFolderChanges.
        this.delayedChanges.addElement(new PendingItem(semail, folder, 2));
        if(this.backgroundTaskScheduled == false) {
            scheduleBackgroundTask();
        }
    }

    /**
     * Queues a move keyed by source folder, message uid and destination folder, skipping it if an
     * equal move is already queued. It then schedules the background task unless one is already
     * pending.
     */
    public final void queueMove(SyncItem semail,
            IdentifiedRecord sourceFolder, IdentifiedRecord destFolder) {
        int messageUID = semail.getRecurrence();
        PairKey move = new PairKey(sourceFolder, messageUID, destFolder);
        synchronized(this.pendingMoves) {
            if(this.pendingMoves.contains(move) == false)
            {
                this.pendingMoves.addElement(move);
            }
        }
        if(this.backgroundTaskScheduled == false)
        {
            scheduleBackgroundTask();
        }
    }

    /**
     * Sets the flag, then enqueues a FolderTypeCallback with this instance and the result of the
     * config's copy(), not the live config object.
     */
    private void scheduleBackgroundTask()
    {
        AccountSettings data = server.getSettings().getConfig().copy();

        backgroundTaskScheduled = true;
        TaskQueue.getInstance().enqueue("EmailSyncCollection.createBackgroundTask",
                new FolderTypeCallback(this, data), null,
                -5000L, 50);
    }

    /**
     * Update the mail folders with the information we've been holding
     * for queued removals and updates, then notify listeners of the folders
     * that had removals.
     */
    protected final void onSyncStart()
    {
        MethodTrace verboseTrace = new MethodTrace("EmailSyncCollection",
                "updateWithDelayedChanges");
        verboseTrace.logEntry();

        try
        {
            // Taking the Vector and replacing it at once means items added during this run go into
            // the new Vector, not into the one being processed.
            Vector changes = this.delayedChanges;
            this.delayedChanges = new Vector();

            Hashtable removals = new Hashtable();
            Hashtable changeRequests = new Hashtable();

            // Groups the requests by folder, in queue order: tag 2 goes to the update lists and
            // tag 0 to the removal lists. Items with any other tag are ignored.
            for(int index = 0; index < changes.size(); index++)
            {
                PendingItem request = (PendingItem)changes.elementAt(index);

                if(request.index == 2)
                {
                    if(changeRequests.containsKey(request.folder) == false)
                    {
                        changeRequests.put(request.folder, new Vector());
                    }

                    Vector folderRequests = (Vector)changeRequests.get(request.folder);

                    folderRequests.addElement(request.connection);
                }
                else if(request.index == 0)
                {
                    if(removals.containsKey(request.folder) == false)
                    {
                        removals.put(request.folder, new Vector());
                    }

                    Vector folderRemovals = (Vector)removals.get(request.folder);

                    folderRemovals.addElement(request.connection);
                }
            }

            try
            {
                // All removal folders are handled before any update folder. Example: one removal
                // for folder A and one update for folder B result in addDeleteChanges for A first,
                // then applyFolderChanges for B.
                for(Enumeration folderRemovalsEnum =
                        removals.keys(); folderRemovalsEnum.hasMoreElements();)
                {
                    IdentifiedRecord folder =
                        (IdentifiedRecord)folderRemovalsEnum.nextElement();

                    Vector folderRemovals = (Vector)removals.get(folder);

                    // Removals are applied before updates. A MessageStoreException from any folder skips
                    // the remaining folders of both kinds.
                    addDeleteChanges(folderRemovals, folder);
                }

                for(Enumeration folderChangesEnum =
                        changeRequests.keys(); folderChangesEnum.hasMoreElements();)
                {
                    IdentifiedRecord folder =
                        (IdentifiedRecord)folderChangesEnum.nextElement();

                    applyFolderChanges((Vector)changeRequests.get(folder), folder);
                }
            }
            catch(MessageStoreException e)
            {
                AppLog.logErrorWithThrowable("Updating with delayed changes.", e);
            }

            // Only folders that had removals are notified, each with hasPendingAdds false. The
            // notices are sent even when the loop above stopped on an exception.
            for(Enumeration folderUpdateEnum =
                    removals.keys(); folderUpdateEnum.hasMoreElements();)
            {
                IdentifiedRecord folder =
                    (IdentifiedRecord)folderUpdateEnum.nextElement();
                notifyNewMessageListAvailable(folder, false);
            }
        }
        finally
        {
            verboseTrace.exit();
        }
    }
    
    /**
     * Clears the flag so the next queueing call schedules a new task. An assignment expression has
     * the assigned value, so this always returns false.
     */
    static boolean clearScheduledFlag(EmailSyncCollection coll) {
        return coll.backgroundTaskScheduled = false;
    }
}
