/*
 * Ties the device contact list to a SyncCollection named "Contacts" of type 1. startSync creates
 * and opens that collection once. createHandler reloads its collection id and wraps it in a
 * PIMSyncHandler. checkForChanges scans the contact list through a PIMListStore from changesSince
 * onward, merges what it finds into the collection and persists it. stopSync removes the PIM-side
 * data and then the collection itself. setAddressLookup must be called before onSyncFinished,
 * which dereferences the lookup; checkForChanges also hands it to each fetcher.
 */
package unnamed;

import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMList;

public final class ContactsSyncCollection extends SyncCollectionBase {
   private ContactList contactList;
   private ContactAddressLookup addressLookup;

   public ContactsSyncCollection(SyncCollection syncCollection, AirSyncService service, ContactList contactList) {
      super(syncCollection, service);
      this.contactList = contactList;
   }

   /**
    * Returns at once when a collection already exists, so repeated calls keep the open one.
    * Otherwise a new "Contacts" collection is built, and opening it loads its saved sync key,
    * collection id, change list and filter type. Store failures are rethrown as a SyncException
    * that includes the store's message.
    */
   public final void startSync(IdentifiedRecord folder) throws SyncException {
      MethodTrace trace = new MethodTrace("ContactsSyncCollection", "startSyncing");
      trace.logEntry();
      trace.logProperties(new String[]{"Folder", "null folder"});

      try {
         // The early return sits inside the try, so the trace is still exited by the finally.
         if(this.hasCollection()) {
            return;
         }

         try {
            this.collection = new SyncCollection("Contacts", 1);
            this.collection.open();
            AppLog.sendRemoteSystemMessage(new StringBuffer().append("Syncing contact collection, folder: ").append((Object)null).toString());
         } catch (DataStoreException e) {
            throw new SyncException(new StringBuffer().append("Error loading collection data for Contacts.\n").append(e.getMessage()).toString(), false);
         }
      } finally {
         trace.exit();
      }

   }

   /**
    * Runs only while a collection exists. The collection is detached and destroyed only when
    * PIMListStore.destroy returns true; on false or a PIMException the field keeps the collection.
    */
   public final void stopSync() {
      MethodTrace trace = new MethodTrace("ContactSyncCollection", "stopSyncing");
      trace.logEntry();

      try {
         if(this.hasCollection()) {
            SyncCollection removed = null;

            try {
               server.getSettings().notifyStatus("Removing contacts collection data", 1, 0);
               if(PIMListStore.destroy(this.contactList, this.restricted)) {
                  // The reference moves to a local and the field is cleared before destroy runs. A
                  // DataStoreException from the destroy below is logged, not thrown, so stopSync
                  // never fails.
                  removed = this.collection;
                  this.collection = null;
               }
            } catch (PIMException e) {
               AppLog.logErrorWithThrowable("Exception stopping syncing", e);
            }

            if(removed != null) {
               try {
                  removed.destroy();
               } catch (DataStoreException e) {
                  AppLog.logErrorWithThrowable(new StringBuffer().append("Destroying collection ").append(removed.getName()).toString(), e);
               }
            }

            // Clears the status text shown during removal, whether or not the removal succeeded.
            server.getSettings().notifyStatus("", 1, 0);
         }
      } finally {
         trace.exit();
      }

   }

   /**
    * Requires an open contact list and a collection created by startSync. The collection id is
    * read again from folderSyncStore key 1 on every call. Both lookup failures become a
    * SyncException carrying CODE_RESET_COLLECTION_GENERIC.
    */
   public final SyncHandler createHandler(IdentifiedRecord folder, int filterType, boolean flag, int option) throws SyncException {
      if(this.contactList == null) {
         throw new SyncException("Unable to sync contacts, PIM list was not open.", false);
      } else {
         try {
            this.collection.setCollectionId(AbstractSyncCollection.folderSyncStore.getCollectionId(1));
         } catch (DataStoreException e) {
            AppLog.logError(new StringBuffer().append("Error retrieving collection id for contacts from folderSyncStore. ").append(e.toString()).toString());
            throw new SyncException("Error creating contacts collection sync handler.", false, ErrorCodes.CODE_RESET_COLLECTION_GENERIC.intValue());
         } catch (RecordSerializationException e) {
            AppLog.logError(new StringBuffer().append("Error retrieving collection id for contacts from folderSyncStore. ").append(e.toString()).toString());
            throw new SyncException("Error creating contacts collection sync handler.", false, ErrorCodes.CODE_RESET_COLLECTION_GENERIC.intValue());
         }

         // -1 is SyncCollection's default, meaning no filter has been stored. Only then is the
         // caller's filter adopted, so a stored filter wins. For example, stored 3 with caller 5
         // stays 3.
         if(this.collection.getFilterType() == -1) {
            this.collection.setFilterType(filterType);
         }

         return new PIMSyncHandler(this.collection, server.getSettings(), this, this.contactList, server.getSettings().getConfig(), flag, option, null, null, null);
      }
   }

   /**
    * Synchronized, so scans do not overlap. Returns false when there is no collection, when the
    * store cannot be opened, or when no changes are found. Returns true once at least one change
    * has been merged, even if saving it fails.
    */
   public final synchronized boolean checkForChanges() throws SyncException {
      if(!this.hasCollection()) {
         return false;
      } else {
         this.changeFetcher = null;
         PIMList list = this.contactList;
         SyncCollection syncCollection = this.collection;
         // The same config flag selects a full scan for getChanges and is passed as the second
         // open argument.
         boolean fullScan = server.getSettings().getConfig().includeContactCategories;
         this.changeFetcher = new PIMListStore(list, this.restricted, this.changesSince);

         try {
            // The first argument is true only when the server does not list ItemOperations among
            // its supported commands.
            this.changeFetcher.open(!server.getSettings().getServerInfo().supportsCommand("ItemOperations"), server.getSettings().getConfig().includeContactCategories);
         } catch (DataStoreException e) {
            AppLog.logErrorWithThrowable(new StringBuffer().append("Exception opening store for PIM list ").append(list.getName()).toString(), e);
            return false;
         }

         this.changeFetcher.setAddressLookup(this.addressLookup);

         Vector changes;
         try {
            changes = this.changeFetcher.getChanges(server.getSettings().getConfig().ignoreCalendarDeletionsThreshold, fullScan, server.getSettings().getConfig().deviceActiveDelayDurationInMillis, server.getSettings().getConfig().deviceActiveDelayFrequency);
            // The timestamp advances only after getChanges succeeds. It is persisted as
            // milliseconds, so the next scan starts from here. If getChanges throws, the old
            // timestamp stays and those changes are scanned again.
            this.changesSince = new Date();
            this.changesSinceStore.setKey(String.valueOf(this.changesSince.getTime()));
         } catch (SyncException e) {
            AppLog.logErrorWithThrowable(new StringBuffer().append("Exception getting changes to PIM collection ").append(list.getName()).toString(), e);
            throw e;
         } finally {
            // The fetcher is closed on every path, including the rethrown SyncException.
            this.changeFetcher.close();
         }

         this.changeFetcher = null;
         if(changes != null && changes.size() > 0) {
            Enumeration elements = changes.elements();

            while(elements.hasMoreElements()) {
               ChangeRecord change = (ChangeRecord)elements.nextElement();
               // Each record goes through SyncCollection.addChange, which merges it with any
               // record already queued for the same item.
               syncCollection.addChange(change);
            }

            try {
               // A failed save is only logged. The merged changes stay in memory and the method
               // still reports true.
               syncCollection.commitChanges();
            } catch (DataStoreException e) {
               AppLog.logError("Error saving change records for collection Contacts");
            }

            return true;
         } else {
            return false;
         }
      }
   }

   public final void resume() {
      // All of resume runs under stateLock, with super.resume first.
      synchronized(this.stateLock) {
         super.resume();

         boolean hasPendingChanges;
         try {
            PersistSyncContext context;
            (context = PersistSyncContext.getInstance()).ensureLoaded();
            // Any non-null contact-change value counts as pending, even an empty one.
            hasPendingChanges = context.getContactChanges() != null;
         } finally {
            PersistSyncContext.release();
         }

         // Pending contact changes are checked on a separate thread
         if(hasPendingChanges) {
            (new PimCheckThread(this, "stateChanger")).start();
         }

      }
   }

   /**
    * The server's adds and changes are now in the address book, so the address lookup is rebuilt
    * from it, as after the first sync.
    */
   public final void onSyncFinished() {
      // Base completion runs before the rebuild. This throws if setAddressLookup was never called.
      super.onSyncFinished();
      this.addressLookup.rebuild(true, true);
   }

   /**
    * Returns a record with only its id set from folderSyncStore key 1. On a lookup failure the
    * error is logged and the record is returned with its id left as constructed.
    */
   protected final IdentifiedRecord getFolder() {
      IdentifiedRecord folder = new IdentifiedRecord();

      try {
         folder.id = AbstractSyncCollection.folderSyncStore.getCollectionId(1);
      } catch (DataStoreException e) {
         AppLog.logErrorWithThrowable("Getting collection ids as folder.", e);
      } catch (RecordSerializationException e) {
         AppLog.logErrorWithThrowable("Getting collection ids as folder.", e);
      }

      return folder;
   }

   /**
    * Maps each field the contact list supports through ContactCard.supportedFieldsFor and keeps
    * each resulting id once, in order of first appearance. For example, if supported fields map to
    * [1,2] and [2,3], the result is [1,2,3] and the log reads "1, 2, (dropped duplicate: 2, )3, ".
    */
   protected final Vector createRequestList() {
      MethodTrace trace = new MethodTrace("ContactsSyncCollection", "getSupportedFields");
      trace.logEntry();

      try {
         Vector fields = new Vector();
         // Collects every mapped field id for logging; duplicates are skipped
         StringBuffer buffer = new StringBuffer();
         int[] supportedFields = ((PIMList)this.contactList).getSupportedFields();

         for(int i = 0; i < supportedFields.length; ++i) {
            int[] mappedFields = ContactCard.supportedFieldsFor(this.contactList, supportedFields[i]);

            for(int j = 0; j < mappedFields.length; ++j) {
               // The text "id, " serves as the log entry; duplicates are found by searching the
               // ids added so far.
               String entry = new StringBuffer().append(mappedFields[j]).append(", ").toString();
               // Vector.contains compares with equals, so Integer ids match by value, not by
               // instance.
               if(!fields.contains(new Integer(mappedFields[j]))) {
                  buffer.append(entry);
                  fields.addElement(new Integer(mappedFields[j]));
               } else {
                  buffer.append(new StringBuffer().append("(dropped duplicate: ").append(entry).append(")").toString());
               }
            }
         }

         // The collected list is written only when debug logging is on, though it is built on
         // every call.
         if(AppLog.isDebugLoggable()) {
            AppLog.logDebug(new StringBuffer().append("SupportedFields: ").append(buffer.toString()).toString());
         }

         return fields;
      } finally {
         trace.exit();
      }
   }

   /**
    * Rejects null, so a set lookup is never replaced by null through this method.
    */
   public final void setAddressLookup(ContactAddressLookup addressLookup) {
      if(addressLookup == null) {
         throw new IllegalArgumentException("AddressLookup must not be null in ContactsSyncCollection");
      } else {
         this.addressLookup = addressLookup;
      }
   }
}
