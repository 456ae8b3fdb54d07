/*
 * Carries email changes in both directions for one collection. getNewClientChanges takes client
 * changes from the collection and merges them with records kept in the persisted sync context.
 * preProcessClientChanges then batches them and attaches each record's outgoing data. During a
 * sync the handle methods only queue server deletions, flag changes and new messages. applyChanges
 * writes the three queues to a borrowed message store, enqueues listener events and saves the new
 * sync key. releaseClientIds later clears the id mappings of the batch's state 2 records, so it
 * relies on the pendingItems that preProcessClientChanges sets.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public final class EmailSyncHandler extends SyncHandler {
  private Email parser = new Email();
  /**
   * These queues are filled by the handle methods and drained by applyChanges. sync replaces them
   * with new vectors, so sync must run before any handle method or applyChanges.
   */
  private Vector addedEmails;
  private Vector modifiedEmails;
  private Vector deletedIds;
  
  /**
   * Holds the client change records not yet sent. preProcessClientChanges takes its batch from
   * here, and applyChanges reports more to sync while any remain.
   */
  private Vector mailRecords;
  /**
   * Both flags are set only by pushAdditions: hasPendingAdds whenever additions are stored, and
   * addsFlushed once any added message lacks flag 1. Neither is reset here.
   */
  boolean hasPendingAdds;
  boolean addsFlushed;
  
  public EmailSyncHandler(SyncCollection collection, SyncClient client,
      EmailSyncCollection connection, AccountSettings settings,
      int initialSyncKey) {
    super(collection, client, connection, settings, initialSyncKey);
  }
  
  /**
   * Attach the data to send to the server to each pending client change.
   * Updates whose message is gone, and deletions of messages the server
   * never knew about, are dropped.
   */
  public void preProcessClientChanges() throws SyncException {
    MethodTrace methodTrace =
      new MethodTrace("EmailSyncHandler", "preProcessClientChanges");
    methodTrace.logEntry();
    MessageStore store = null;
    try {
      // The batch holds at most settings.windowSize records taken from mailRecords; only records
      // that have no data yet are filled in below.
      Vector changes = SyncHandler.takeItems(this.mailRecords, this.settings.windowSize);
      BidirectionalStore idMap = this.collection.getStore();
      store = StoreFactoryHolder.borrowStore(this.collection.getFolder());
      // Iterating over a copy lets records be removed from changes inside the loop without
      // skipping the next element.
      final Object[] snapshot = new Object[changes.size()];
      changes.copyInto(snapshot);
      for (int i = 0; i < snapshot.length; i++) {
        final ChangeRecord record = (ChangeRecord) snapshot[i];
        if(record.getData() == null) {
          String serverId;
          try {
            // The reverse lookup turns the client key into the server id, which may be empty for
            // records the server has not seen.
            serverId = idMap.getReverse(record.getKey());
          } catch (DataStoreException e2) {
            throw new SyncException("Error retriving server ID for email record "
                + record.toString() + ".\r\n" + e2.getMessage(), false);
          }
          switch(record.getState()) {
            case 0: {
              // The client key is parsed as the message uid; a non-numeric key raises a
              // NumberFormatException, which is not caught here.
              final BaseMessage email =
                store.findMessageByUid(Integer.parseInt(record.getKey()));
              if(email != null) {
                final EmailChange change = new EmailChange();
                change.setMessage(email);
                change.setServerId(serverId);
                record.setData(change);
                break;
              }
              AppLog.logWarn("Dropping client email update as message content no longer present. ClientID: "
                  + record.getKey());
              changes.removeElement(record);
              break;
            }
            // State 2 records send only the server id; without one there is nothing for the server
            // to act on, so the record is dropped.
            case 2: {
              if(!StringUtil.isEmpty(serverId)) {
                record.setData(serverId);
                break;
              }
              changes.removeElement(record);
              break;
            }
            default:
              break;
          }
          // Progress counts every record that lacked data, whether it was kept or dropped.
          incrementProgress();
        }
      }
      // The filtered batch becomes pendingItems, which releaseClientIds reads after the sync
      // succeeds.
      this.pendingItems = changes;
    } catch(MessageStoreException e) {
      throw new SyncException(e.getMessage(), true);
    } finally {
      if(store != null) {
        StoreFactoryHolder.returnStore(store);
      }
      methodTrace.exit();
    }
  }
  
  protected Vector getPendingItems() {
    return mailRecords;
  }
  
  public void onResumed() {
    try {
      PersistSyncContext psc = PersistSyncContext.getInstance();
      psc.ensureLoaded();
      // Persisted records from slot 1 are merged in and the slot is then cleared, so they are
      // carried into the current list only once. The context is released even if loading fails.
      if(!psc.isEmptyInternal()) {
        synchronized(mailRecords) {
          mailRecords = SyncHandler.mergeVectors(
              mailRecords,
              ((Vector)psc.get((byte) 1)));
        }
        psc.reset((byte) 1);
      }
    } finally {
      PersistSyncContext.release();
    }
  }
  
  public int getNewClientChanges() {
    MethodTrace methodTrace =
      new MethodTrace("EmailSyncHandler", "getNewClientChanges");
    methodTrace.logEntry();
    try {
      // The collection's changes replace mailRecords before the persisted ones are merged in, and
      // pendingCount reports the merged size.
      this.mailRecords = this.collection.takeChanges();
      onResumed();
      this.pendingCount = mailRecords.size();
      return this.pendingCount;
    } finally {
      methodTrace.exit();
    }
  }
  
  public void onSyncStart() {
  }
  
  public void sync() throws SyncException {
    MethodTrace methodTrace = new MethodTrace("EmailSyncHandler", "sync");
    methodTrace.logEntry();
    try {
      // Each sync starts with new empty queues for the handle methods to fill.
      this.addedEmails = new Vector();
      this.modifiedEmails = new Vector();
      this.deletedIds = new Vector();
      super.sync();
    } finally {
      methodTrace.exit();
    }
  }
  
  /**
   * Queue the given server id to be deleted from the local cache
   */
  public void handleDeleted(
      String serverId) {
    MethodTrace methodTrace = new MethodTrace("EmailSyncHandler", "handleDeleted");
    methodTrace.logEntry();
    try {
      this.deletedIds.addElement(serverId);
    } finally {
      // Progress advances in finally, so it moves on even if queuing fails.
      incrementProgress();
      methodTrace.exit();
    }
  }
  
  /**
   * Queue the given 'modified' record to be applied to the local cache.
   */
  public void handleModified(
      String serverId,
      WbxmlReader wbxml) throws SyncException {
    MethodTrace methodTrace = new MethodTrace("EmailSyncHandler", "handleModified");
    methodTrace.logEntry();
    try {
      // A server id with no client mapping has no local message to change, so it is ignored,
      // though progress still advances in finally.
      if(StringUtil.isEmpty(lastSyncKey.getForward(serverId))) {
        return;
      }
      this.parser.readTokens(wbxml);
      final Options record = new Options();
      // count holds the client uid from the mapping; a non-numeric mapping throws a
      // NumberFormatException, which is not caught here.
      record.count = Integer.parseInt(this.lastSyncKey.getForward(serverId));
      
      if(this.parser.getRead() != null) {
        record.enabled = parser.getRead();
      }
      if(this.parser.getFlag() != null) {
        record.level = this.parser.getFlag();
      }
      if(!StringUtil.isEmpty(this.parser.getPriority())) {
        record.limit =
          Byte.parseByte(this.parser.getPriority());
      }
      // Only read or flag changes are queued. For example, priority "2" alone sets limit to 2 but
      // the record is discarded, while read plus priority "2" queues both values.
      if(parser.getRead() != null || parser.getFlag() != null) {
        this.modifiedEmails.addElement(record);
      }
    } catch (DataStoreException e) {
      throw new SyncException("Error processing modified email '" + serverId
          + "' from server.\r\n" + e.getMessage(), false);
    } catch (IOException e) {
      throw new SyncException("Error processing modified email '" + serverId
          + "' from server.\r\n" + e.getMessage(), false);
    } finally {
      incrementProgress();
      methodTrace.exit();
    }
  }
  
  /**
   * Queue the given new record to be added to the local cache
   */
  public void handleAdded(
      String serverId,
      WbxmlReader wbxml) throws SyncException {
    MethodTrace methodTrace = new MethodTrace("EmailSyncHandler", "handleAdded");
    methodTrace.logEntry();
    try {
      AppLog.sendRemoteSystemMessage("Syncing added email message with server id " + serverId);
      // The uid is taken before the duplicate check, so a skipped record still consumes one.
      int clientId = MessageStore.nextUid();
      if(serverId == null){
        AppLog.sendRemoteSystemMessage("Email message with client id " + clientId + " created on client to represent a null server exception");
      }
      // A server id already mapped to a client id was added before, so it is not added twice.
      if(!StringUtil.isEmpty(this.lastSyncKey.getForward(serverId))) {
        return;
      }
      this.parser.readTokens(wbxml);
      final BaseMessage email = new BaseMessage();
      this.parser.writeTo(email);
      email.setUid(clientId);
      // The pairing of the new uid with the server id is recorded before the message is stored, so
      // later server records with the same id count as known.
      this.lastSyncKey.put(String.valueOf(clientId), serverId);
      this.addedEmails.addElement(email);
    } catch (DataStoreException e) {
      throw new SyncException("Error processing new email '" + serverId
          + "' from server.\r\n" + e.getMessage(), false);
    } catch (IOException e) {
      throw new SyncException("Error processing new email '" + serverId
          + "' from server.\r\n" + e.getMessage(), false);
    } finally {
      incrementProgress();
      methodTrace.exit();
    }
  }
  
  /**
   * Apply the queued changes to the local cache
   */
  public void applyChanges() throws SyncException {
    // Deletions run first. Each server id is mapped to its client uid and the mapping is removed;
    // ids with no mapping are skipped, and uid -1 is unmapped but not deleted. For example, server
    // id s1 mapped to "17" and an unmapped s2 give ids {17}.
    if(this.deletedIds.size() != 0) {
      final int[] ids;
      {
        final IntList tempBuffer = new IntList(this.deletedIds.size());
        for (final Enumeration e = this.deletedIds.elements(); 
                e.hasMoreElements();) {
          final String serverId = (String) e.nextElement();
          String encodedId = null;
          try {
            encodedId = this.lastSyncKey.getForward(serverId);
          } catch (DataStoreException e2) {
            AppLog.logErrorWithThrowable("Processing deleted email '" + serverId, e2);
            throw new SyncException("Error retrieving client ID for deleted "
                + "email '" + serverId + "' from server.\r\n" + e2.getMessage(), false);
          }
          if(!StringUtil.isEmpty(encodedId)) {
            int clientId = 0;
            try {
              clientId = Integer.parseInt(encodedId);
            } catch (NumberFormatException e1) {
              AppLog.logErrorWithThrowable("Processing deleted email '" + serverId,
                  e1);
              throw new SyncException("Invalid client ID for deleted email '" + serverId
                  + "' from server.\r\n" + e1.getMessage(), false);
            }
            try {
              this.lastSyncKey.removeForward(serverId);
            } catch (DataStoreException e1) {
              AppLog.logErrorWithThrowable("Processing deleted email '" + serverId,
                  e1);
              throw new SyncException("Error removing ID mapping for deleted "
                  + "email '" + serverId + "' from server.\r\n" + e1.getMessage(), false);
            }
            if(clientId != -1) {
              tempBuffer.add(clientId);
            }
          }
        }
        ids = tempBuffer.toIntArray();
      }
      
      MessageStore store = null;
      try {
        store = StoreFactoryHolder.borrowStore(this.collection.getFolder());
        store.removeMessagesByUid(ids);
      } catch(MessageStoreException e) {
        throw new SyncException(e.getMessage(), true);
      } finally {
        if(store != null) {
          StoreFactoryHolder.returnStore(store);
        }
      }
      // Listeners learn of the removed uids and the folder through the task queue rather than
      // directly.
      final SettingsStore event = new SettingsStore();
      event.setObject("messages", ids);
      event.setObject("folder", this.collection.getFolder());
      TaskQueue.getInstance().enqueue("SyncCollection.notifyListenersRemoved",
          new MessagesEventHandler(this.connection), event);
    }
    
    pushModifications();
    pushAdditions();
    // More is left to sync while the server has more to send or client records remain.
    this.moreToSync = (this.result.isClosed())
                  || (this.mailRecords.size() > 0);
    // The new key is saved only after every local change has been applied without throwing, so a
    // failure leaves the previous key in place.
    this.collection.setSyncKey(this.result.getToken());
  }
  
  private void pushModifications() throws SyncException {
    if(this.modifiedEmails.size() == 0) {
      return;
    }
    
    final Vector items;
    {
      // The options are unpacked into parallel arrays with the same index, so entry i of each
      // array describes the same message.
      final int count = this.modifiedEmails.size();
      final int[] ids = new int[count];
      final Boolean[] enableds = new Boolean[count];
      final short[] levels = new short[count];
      final int[] limits = new int[count];
      for (int i = 0; i < count; i++) {
        final Options options = ((Options)this.modifiedEmails.elementAt(i));
        ids[i] = options.count;
        enableds[i] = options.enabled;
        levels[i] = options.level;
        limits[i] = options.limit;
      }
      
      MessageStore store = null;
      try {
        store = StoreFactoryHolder.borrowStore(this.collection.getFolder());
        items = store.updateMessages(ids, enableds, levels, limits);
      } catch(MessageStoreException e) {
        throw new SyncException(e.getMessage(), true);
      } finally {
        if(store != null) {
          StoreFactoryHolder.returnStore(store);
        }
      }
    }
    final SettingsStore event = new SettingsStore();
    event.setObject("messages", items);
    event.setObject("folder", this.collection.getFolder());
    TaskQueue.getInstance().enqueue("SyncCollection.notifyListenersUpdated",
        new UpdatedListenersNotifier(this.connection), event);
  }
  
  private void pushAdditions() throws SyncException {
    if(this.addedEmails.size() == 0) {
      return;
    }
    this.hasPendingAdds = true;
    if(!addsFlushed) {
      for (final Enumeration e = this.addedEmails.elements(); e
              .hasMoreElements();) {
        final BaseMessage email = (BaseMessage)e.nextElement();
        // One message lacking flag 1 is enough to set addsFlushed; once it is set, this scan is
        // skipped on later calls.
        if(!email.isSet(1)){
          addsFlushed = true;
          break;
        }
      }
    }
    
    MessageStore store = null;
    try {
      store = StoreFactoryHolder.borrowStore(this.collection.getFolder());
      store.addMessages(this.addedEmails, true);
    } catch(MessageStoreException e) {
      throw new SyncException(e.getMessage(), true);
    } finally {
      if(store != null) {
        StoreFactoryHolder.returnStore(store);
      }
    }
  }
  
  /**
   * Called when the sync has progressed successfully, and client-side ids
   * can be released
   */
  public void releaseClientIds() throws SyncException {
    // There is nothing to release when preProcessClientChanges produced no batch.
    if(this.pendingItems == null || this.pendingItems.size() <= 0) {
      return;
    }
    for (final Enumeration e = this.pendingItems.elements(); e
            .hasMoreElements();) {
      final ChangeRecord record = (ChangeRecord)e
.nextElement();
      switch(record.getState()) {
        // For state 2 records the reverse mapping of the client key is removed; records in other
        // states keep their mapping.
        case 2:
          try {
            this.lastSyncKey.removeReverse(record.getKey());
          } catch (DataStoreException e2) {
            throw new SyncException("Error removing client ID for message "
                + "change " + record.toString() + ".\r\n"
                + e2.getMessage(), false);
          }
          break;
        default:
          break;
      }
    }
  }
}
