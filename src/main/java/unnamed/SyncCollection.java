/*
 * Holds one collection's sync state: sync key (default "0"), collection id, filter type (-1 when
 * unset) and a list of queued ChangeRecords. That state is persisted in a KeyValueStore named
 * after the store name plus "CollectionData", next to a BidirectionalStore of the same base name.
 * open loads the state once, and addChange merges new records. takeChanges hands the queue out and
 * holds it as pending until clearPending or rollbackChanges. commitChanges writes everything back,
 * and changesLock guards the change lists.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.rms.RecordStoreException;

public final class SyncCollection implements StreamSerializable {
   private BidirectionalStore store;
   private Vector changes;
   private Vector pendingChanges;
   private int type;
   private String name;
   private String syncKey = "0";
   private String collectionId = "";
   private IdentifiedRecord folder = null;
   private int filterType = -1;
   private boolean opened = false;
   private final Object changesLock = new Object();

   public SyncCollection() {
   }

   public SyncCollection(String name, int type) {
      this.name = name;
      this.type = type;
      this.store = new BidirectionalStore(this.getStoreName());
   }

   public SyncCollection(IdentifiedRecord folder) {
      this.name = "Email";
      this.type = 0;
      this.folder = folder;
      this.collectionId = folder.id;
      this.store = new BidirectionalStore(this.getStoreName());
   }

   private String getStoreName() {
      // A folder not of type 2 gets "SC" plus its folder id as the name. Other collections use
      // their name, for example "Contacts".
      return this.folder != null && this.folder.type != 2?new StringBuffer().append("SC").append(MailStoreFactory.getFolderId(this.folder)).toString():this.name;
   }

   public final void open() throws DataStoreException {
      MethodTrace trace = new MethodTrace("SyncingCollectionMetaData", "open");
      trace.logEntry();

      try {
         // The opened guard makes repeated calls do nothing until close resets it.
         if(this.opened) {
            return;
         }

         KeyValueStore keyValueStore = null;
         try {
            keyValueStore = new KeyValueStore(new StringBuffer().append(this.getStoreName()).append("CollectionData").toString());
            // An empty store means first use, so a fresh change list is created. A missing
            // FilterType entry leaves the default -1.
            if(keyValueStore.getNumRecords() > 0) {
               this.syncKey = (String)keyValueStore.get("SyncKey");
               this.collectionId = (String)keyValueStore.get("CollectionID");
               this.changes = (Vector)keyValueStore.get("Changes");
               Integer storedFilterType;
               if((storedFilterType = (Integer)keyValueStore.get("FilterType")) != null) {
                  this.filterType = storedFilterType.intValue();
               }
            } else {
               this.changes = new Vector();
            }
         } catch (RecordStoreException e) {
            throw new DataStoreException(e.getMessage());
         } catch (RecordSerializationException e) {
            throw new DataStoreException(e.getMessage());
         } catch (CryptoException e) {
            throw new DataStoreException(e.getMessage());
         } finally {
            // The key-value store is closed on every path, including the rethrown failures.
            if(keyValueStore != null) {
               keyValueStore.close();
            }

         }

         // The id-mapping store opens only after the saved state has loaded. If loading throws,
         // opened stays false and a later open retries.
         this.store.open();
         this.opened = true;
      } finally {
         trace.exit();
      }

   }

   /**
    * Only closes the id-mapping store and does not save. Call commitChanges first to keep state
    * changes.
    */
   public final void close() throws DataStoreException {
      if(!this.opened) {
         return;
      }

      this.store.close();
      this.opened = false;
   }

   public final int getType() {
      return this.type;
   }

   public final String getName() {
      return this.name;
   }

   public final String getSyncKey() {
      return this.syncKey;
   }

   public final void setSyncKey(String syncKey) {
      if(syncKey == null) {
         throw new IllegalArgumentException("New sync key cannot be null");
      } else {
         this.syncKey = syncKey;
      }
   }

   public final IdentifiedRecord getFolder() {
      return this.folder;
   }

   public final String getCollectionId() {
      return this.collectionId;
   }

   public final void setCollectionId(String collectionId) {
      this.collectionId = collectionId;
   }

   public final BidirectionalStore getStore() {
      return this.store;
   }

   public final int getFilterType() {
      return this.filterType;
   }

   public final void setFilterType(int filterType) {
      this.filterType = filterType;
   }

   public final void commitChanges() throws DataStoreException {
      KeyValueStore keyValueStore = null;

      try {
         (keyValueStore = new KeyValueStore(new StringBuffer().append(this.getStoreName()).append("CollectionData").toString())).beginBatch();
         keyValueStore.put("SyncKey", (Object)this.syncKey);
         keyValueStore.put("CollectionID", (Object)this.collectionId);
         // The list is written under changesLock, so addChange cannot modify it during
         // serialization.
         synchronized(this.changesLock) {
            keyValueStore.put("Changes", this.changes);
         }

         keyValueStore.put("FilterType", new Integer(this.filterType));
      } catch (RecordStoreException e) {
         throw new DataStoreException(e.getMessage());
      } catch (RecordSerializationException e) {
         throw new DataStoreException(e.getMessage());
      } catch (CryptoException e) {
         throw new DataStoreException(e.getMessage());
      } finally {
         if(keyValueStore != null) {
            keyValueStore.endBatch();
            keyValueStore.close();
         }

      }

   }

   /**
    * Removes both the key-value data and the id-mapping store. Failures surface as
    * DataStoreException.
    */
   public final void destroy() throws DataStoreException {
      MethodTrace trace = new MethodTrace("SyncingCollectionMetaData", "destroy");
      trace.logEntry();

      try {
         (new KeyValueStore(new StringBuffer().append(this.getStoreName()).append("CollectionData").toString())).destroy();
         this.store.destroy();
      } catch (RecordStoreException e) {
         throw new DataStoreException(e.getMessage());
      } finally {
         trace.exit();
      }

   }

   public final void addChange(ChangeRecord change) {
      synchronized(this.changesLock) {
         this.mergeChange(change);
      }
   }

   /**
    * Callers must hold changesLock. A match is found with indexOf, which uses ChangeRecord.equals.
    * When no match exists the change is appended. A match with an unlisted incoming state leaves
    * the list unchanged.
    */
   private void mergeChange(ChangeRecord change) {
      int index;
      if((index = this.changes.indexOf(change)) > -1) {
         ChangeRecord existing = (ChangeRecord)this.changes.elementAt(index);
         switch(change.getState()) {
         // For state 0, the change is ignored if the queued one is state 1 or 2. Otherwise it
         // replaces the queued record and moves to the end of the list.
         case 0:
            if(existing.getState() == 1 || existing.getState() == 2) {
               return;
            }

            this.changes.removeElementAt(index);
            this.changes.addElement(change);
            return;
         case 1:
            // For state 1 (NEW, per the log text), a queued state 2 is removed and nothing is
            // added, so both cancel out. Otherwise the older record is replaced.
            if(existing.getState() == 2) {
               this.changes.removeElementAt(index);
            } else {
               AppLog.logWarn("Duplicate change records with state NEW, removing oldest");
               this.changes.removeElementAt(index);
               this.changes.addElement(change);
            }
            return;
         case 2:
            // For state 2, the queued record is always removed. If it was state 1 the pair
            // cancels, so adding 1 then 2 leaves no entry; otherwise the new record is appended.
            this.changes.removeElementAt(index);
            if(existing.getState() == 1) {
               return;
            }

            this.changes.addElement(change);
            return;
         default:
            return;
         }
      } else {
         this.changes.addElement(change);
      }

   }

   /**
    * Throws only when a non-empty batch is still pending. The returned Vector is the same object
    * kept as pendingChanges, and later changes go into a fresh list.
    */
   public final Vector takeChanges() {
      if(this.pendingChanges != null && this.pendingChanges.size() > 0) {
         throw new IllegalStateException("Previous changes not commited, commit changes or rollback before requesting more");
      } else {
         Vector taken;
         synchronized(this.changesLock) {
            taken = this.changes;
            this.pendingChanges = this.changes;
            this.changes = new Vector();
         }
         return taken;
      }
   }

   /**
    * Acknowledges the taken batch. Until this or rollbackChanges runs, the next takeChanges throws
    * if that batch was non-empty.
    */
   public final void clearPending() {
      synchronized(this.changesLock) {
         this.pendingChanges = null;
      }
   }

   public final void rollbackChanges() {
      MethodTrace trace = new MethodTrace("SyncingCollection", "rollbackChanges");
      trace.logEntry();
      synchronized(this.changesLock) {
         if(AppLog.isDebugLoggable()) {
            AppLog.logDebug(new StringBuffer().append("Rolling back changes in collection ").append(this.name).toString());
         }

         // If nothing new arrived since takeChanges, the pending list is restored as it was.
         // Otherwise each pending record is merged into the newer list as incoming. For example, a
         // newer state 2 plus a pending state 1 for the same item cancel out.
         if(this.changes.size() == 0 && this.pendingChanges != null) {
            this.changes = this.pendingChanges;
         } else if(this.pendingChanges != null) {
            Enumeration elements = this.pendingChanges.elements();

            while(elements.hasMoreElements()) {
               ChangeRecord change = (ChangeRecord)elements.nextElement();
               this.mergeChange(change);
            }
         }

         this.pendingChanges = null;

         try {
            // Compaction failures are logged only, and the rollback still counts as done.
            this.store.compact();
         } catch (DataStoreException e) {
            AppLog.logError(new StringBuffer().append("Unexpected error rolling back ID mapping. ").append(e.getMessage()).toString());
         }
      }

      // Runs only if nothing above throws, since it is not in a finally.
      trace.exit();
   }

   /**
    * Reads in fixed order: collection id as an int, name as UTF, sync key as an int, type as an
    * int, then the change vector. The rest of the stream is imported into a BidirectionalStore
    * named by name, which is opened and closed around the import. Store failures become
    * IOException.
    */
   public final void readFrom(DataInputStream stream, int version) throws IOException {
      this.collectionId = String.valueOf(stream.readInt());
      this.name = stream.readUTF();
      this.syncKey = String.valueOf(stream.readInt());
      this.type = stream.readInt();
      this.changes = RecordSerializer.readVector(stream);

      try {
         this.store = new BidirectionalStore(this.name);
         this.store.open();
         try {
            this.store.importFromStream(stream, this.collectionId);
         } finally {
            this.store.close();
         }
      } catch (DataStoreException e) {
         throw new IOException(e.getMessage());
      }
   }

   public final void writeTo(DataOutputStream stream) {
   }
}
