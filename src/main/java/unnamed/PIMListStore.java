/*
 * Tracks which contacts or calendar events on the device were added, changed or deleted since the
 * last check by keeping a 16-byte MD5 digest per item, keyed by UID, in a B-tree store. For events
 * it also keeps a persisted UID-to-start-date table and always keeps a store of each item's extra
 * serialized fields; contacts get that store only when asked for. Callers construct the object,
 * call open, then call getChanges, which either reads change records from the idle listener's
 * changes-since service or enumerates the whole list, and returns ChangeRecords whose state is 1
 * for new, 0 for updated and 2 for deleted. A long enumeration can be paused, which saves its
 * progress in PersistSyncContext to resume on the next call, and a batch with too many deletions
 * aborts with a SyncException.
 */
package unnamed;

import com.melreno.bramble.monitor.api.changesSince.ChangesUnavailableException;
import com.melreno.bramble.monitor.api.interfaces.IChangeRecord;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.Event;
import javax.microedition.pim.EventList;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMItem;
import javax.microedition.pim.PIMList;
import javax.microedition.pim.RepeatRule;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Keeps track of the entities of a PIMList on the device by persisting a hash
 * for each PIM entity, keyed by the entity's UID.<br>
 * Use by first instantiating the class and passing it the PIMList to be
 * managed. Next open it at which time the internal store will be created for any
 * new PIMLists<br>
 * To get changes one would use {@link #getChanges(int, boolean, int, int)} which
 * builds, compares and persists the new set of hash codes.<br>
 * If a Contact is created all that's needed is to call {@link #add(PimItemHandler)}.
 * The internal store is also maintained since
 * {@link #getChanges(int, boolean, int, int)} can be called after each small
 * add/update to the device.
 */

public final class PIMListStore {

	/**
	 * The record names of this store are the set of tracked items; the deletion checks count them,
	 * and a UID with no record here is treated as not yet known.
	 */
	private BTreeObjectStore hashStore;		// Stores GUID -> Hash
	/**
	 * Holds the bytes written by a handler's writeState for each UID; stays null for contacts
	 * opened without storeUnsupportedFields.
	 */
	private BTreeObjectStore extraFieldsStore;		// Stores GUID -> UserFields
	/**
	 * Holds one Hashtable under the key "eventDateStamps"; it is created only for an EventList, so
	 * it is null for contacts.
	 */
	private KeyValueStore dateStampStore;
	/**
	 * In-memory copy of that table, mapping UID to the event's START Date; loadDateStamps fills
	 * it, storeStartDate edits it, saveDateStamps writes it back and close drops it.
	 */
	private Hashtable dateStamps = null;
	
	private PIMList pimList;
	private boolean isOpen;
	/**
	 * Set by open to Contact.UID or Event.UID and reset to 0 by close; getUid reads it, so UID
	 * lookups need the store to be open.
	 */
	private int uidFieldId;
	/**
	 * Only assigned for an EventList, where storeStartDate uses it.
	 */
	private int startFieldId;
	
	private boolean storeUnsupportedFields;
	private boolean includeCategories;
	
	/**
	 * Passed as is to the changes-since service to bound the records it returns.
	 */
	private Date sinceDate;
	
	/**
	 * Monitor that guards paused and deviceActive; it is also handed to DeviceInfo.throttle, and
	 * pause, resume and setDeviceActive notify it to wake a throttling wait early.
	 */
	private Object lock = new Object();
	
	private boolean deviceActive = false;
	private boolean paused = false;
	
	/**
	 * Optional; when set, each full enumeration of a ContactList replaces its contents with one
	 * ContactRecord per email value.
	 */
	private ContactAddressLookup addressLookup;

	/**
	 * Constructor
	 * 
	 * @param pimList
	 *            PIMList to track.
	 * @throws IllegalArgumentException
	 *             if pimList is null.
	 */
	public PIMListStore(PIMList pimList, boolean open, Date since) {
		MethodTrace trace = new MethodTrace("PIMListStore", ".ctor");
		trace.logEntry();
		
		// This block runs before the null check, so a null list is logged as "Unknown list type"
		// and the exception below is still thrown.
		if (trace.isVerbose()) {
			Vector args = new Vector(2);
			args.addElement("list");
			if (pimList instanceof ContactList) {
				args.addElement("ContactList"); 
			} else if (pimList instanceof EventList) {
				args.addElement("EventList");
			} else {
				args.addElement("Unknown list type");
			}
			trace.logPropertyList(args);
		}

		if (pimList == null) {
			throw new IllegalArgumentException("PIMList cannot be null");
		}

		this.pimList = pimList;
		this.isOpen = false;
		// The open argument sets deviceActive, not isOpen; the stores stay closed until open is
		// called.
		this.deviceActive = open;
		this.sinceDate = since;
		
		trace.exit();
	}

	/**
	 * Opens the storage for reading and writing.
	 * 
	 * @throws DataStoreException
	 *             on any storage problem.
	 */
	public final void open(
			boolean storeUnsupportedFields, 
			boolean includeCategories) throws DataStoreException {
		
		MethodTrace trace = new MethodTrace("PIMListStore", "open");
		trace.logEntry();
		
		if (trace.isVerbose()) {
			Vector args = new Vector(2);
			args.addElement("this.isOpen");
			args.addElement(String.valueOf(this.isOpen));
			trace.logPropertyList(args);
		}
		
		// A second call is a no-op, so the flags given to the first call stay in force until
		// close.
		if (this.isOpen) {
			trace.exit();
			return;
		}
		
		this.storeUnsupportedFields = storeUnsupportedFields;
		this.includeCategories = includeCategories;
		
		if (pimList instanceof ContactList) {
			
			hashStore = BTreeUpgrade.openOrUpgrade("ContactStore", true);
			hashStore.setIndexCacheSize();
			hashStore.setDataCacheSize();
			hashStore.open();
			this.uidFieldId =  Contact.UID;
			
			// delete and saveUnsupportedFields test this same flag before touching the extra
			// fields store for contacts.
			if (this.storeUnsupportedFields) {
				extraFieldsStore = new BTreeObjectStore( 
						"ContactStoreExtraFields");
				extraFieldsStore.open();
			}
			
			
			
		} else if (pimList instanceof EventList) {
			
			hashStore = BTreeUpgrade.openOrUpgrade("EventStore", true);
			hashStore.setIndexCacheSize();
			hashStore.setDataCacheSize();
			hashStore.open();
			this.uidFieldId =  Event.UID;
			this.startFieldId = Event.START;
			
			// Events always get an extra fields store, whatever storeUnsupportedFields says.
			extraFieldsStore = new BTreeObjectStore( 
					"EventStoreExtraFields");
			extraFieldsStore.open();
			
			try {
				dateStampStore = new KeyValueStore("EventStoreUtoDS");
				
				// When nothing is persisted yet, an empty table is written; dateStamps itself
				// stays null, so the next loadDateStamps call retrieves that empty table.
				Hashtable uidToDs = loadDateStamps();
				
				if (uidToDs == null) {
					
					dateStampStore.add(
							new Hashtable(),
							"eventDateStamps");
				}
			} catch (RecordStoreException e) {
				// Each of the three record store failures is wrapped the same way, keeping the
				// original class name and message.
				throw new DataStoreException("creating uid to datestamp store: " 
						+ e.getClass().getName() + ", " + e.getMessage());
			} catch (RecordSerializationException e) {
				throw new DataStoreException("creating uid to datestamp store: " 
						+ e.getClass().getName() + ", " + e.getMessage());
			} catch (CryptoException e) {
				throw new DataStoreException("creating uid to datestamp store: " 
						+ e.getClass().getName() + ", " + e.getMessage());
			}
			
		} else {
			// Other list types are only logged; the store is still marked open, with no hash store
			// and uidFieldId left at 0.
			AppLog.logError(
					"Only ContactList and EventList are supported at this time");
		}

		this.isOpen = true;
		
		trace.exit();
	}
	
	/**
	 * Closes the store.
	 */
	public final void close() {
		MethodTrace trace = new MethodTrace("PIMListStore", "close");
		trace.logEntry();
		
		// Nothing was opened, so there is nothing to release.
		if (!this.isOpen) {
			return;
		}
		
		MethodTrace reset = new MethodTrace("PIMListStore", "reset");
		reset.logEntry();

		// Each store is closed in its own try so that a failure on one still lets the others close
		// and the state reset.
		try {
			hashStore.close();
		} catch (DataStoreException ex) {
			AppLog.logError(
					"Unexpected error closing store. " + ex.getMessage());
		}
		
		try {
			if (extraFieldsStore != null) {
				extraFieldsStore.close();
			}
		} catch (DataStoreException ex) {
			AppLog.logError(
					"Unexpected error closing unsuppoorted fields store. " 
					+ ex.getMessage());
		}
		
		if (dateStampStore != null) {
			dateStampStore.close();
			// Dropping the cache makes the next open reload the table from the store.
			dateStamps = null;
		}
		this.uidFieldId = 0;
		this.isOpen = false;
		
		reset.exit();

		trace.exit();
	}

	/**
	 * Returns the item whose UID equals uid exactly, or null when there is none or the PIM query
	 * fails. Contacts are searched with a template contact holding only the UID, events with the
	 * string form of items; either can match more than the exact UID, so every result is checked
	 * again with getUid.
	 */
	private PIMItem findItem(String uid) {
		
		MethodTrace trace = new MethodTrace("PIMListStore", "findItem");
		trace.logEntry();
		
		try {
			if (pimList instanceof ContactList) {
				Contact searchFor 
					= ((ContactList) pimList).createContact();

				searchFor.addString(uidFieldId, 0, uid);

				Enumeration i = pimList.items(searchFor);

				while (i.hasMoreElements()) {
					PIMItem item = (PIMItem) i.nextElement();

					if (getUid(item).equals(uid)) {
						
						trace.exitWithResult(true);
						return item;
					}
					
				}
			} else if (pimList instanceof EventList) {

				Enumeration i = pimList.items(uid);
				
				while (i.hasMoreElements()) {
					PIMItem item = (PIMItem) i.nextElement();
					if (getUid(item).equals(uid)) {
						trace.exitWithResult(true);
						return item;
					}
				}
			} 
			
			trace.exitWithResult(false);
			return null;
		
		} catch (PIMException pe) {
			trace.exitWithResult(false);
			return null;
		}
	}

	/**
	 * Adds an item to the PIMList
	 * 
	 * @param handler
	 * @return the UID of the added item
	 */
	public final String add(PimItemHandler handler) throws PIMException {
		
		MethodTrace trace = new MethodTrace("PIMListStore", "add");
		trace.logEntry();

		PIMItem item;
		
		try {
			// The handler kind has to match the list kind; any other pairing throws
			// IllegalArgumentException before any item is created.
			if (handler instanceof ContactCard && pimList instanceof ContactList) {

				item = ((ContactList) pimList).createContact();
			
			} else if (handler instanceof CalendarEvent 
					&& pimList instanceof EventList) {
				
				item = ((EventList) pimList).createEvent();
			} else  {
				throw new IllegalArgumentException(
						"Only ASContact and ASEvent ASPimEntities are supported");
			}
	
			// Fields are filled in before commit, and the UID is read only after the item has been
			// committed to the list.
			handler.applyTo(pimList, item);
			
			item.commit();
	
			String newUid = getUid(item);
			
			// A ContactReadException from postCommit is only logged; the item stays in the list
			// and its UID is still returned.
			try {
				handler.postCommit(pimList, item);
			} catch (ContactReadException ex) {
				AppLog.logErrorWithThrowable(
						"Error performing postCommit.", ex);
			}

			
			// The hash store is not touched here; unless recordUpdatedUids is later called with
			// this UID, the next getChanges reports the item as new.
			if (handler.hasUnsupportedFields()) {
				saveUnsupportedFields(handler, newUid);
			}
			 

			return newUid;

		} finally {
			trace.exit();
		}
	}
	
	/**
	 * Recomputes and stores the hash, and for events the start date, of each given UID, so that
	 * the next getChanges does not report the caller's own writes as changes. The whole list is
	 * walked while the PIM lock is held.
	 */
	public final void recordUpdatedUids(
			Vector updatedUids, 
			boolean includeCategories) {
		
		MethodTrace trace = new MethodTrace(
				"PIMListStore", "recordUpdatedUids");
		trace.logEntry();
		
		// An empty vector returns at once, without taking the PIM lock.
		if (updatedUids != null && updatedUids.size() <= 0) {
			return;
		}
		
		// The cache has to be loaded first, or storeStartDate silently skips every event.
		loadDateStamps();
		
		boolean have_lock = false;
		try {

			have_lock = lockPimList("PIMListStore::recordUpdateUids");
			
			/*
			 * Iterate through the entire list to regenerate the hashes of
			 * the updated uids.
			 */
			Enumeration i = pimList.items();
			
			while (i.hasMoreElements()) {
				String uid = null;
				try {
					PIMItem item = (PIMItem)i.nextElement();
					
					uid = getUid(item);
					
					// Items whose UID is not in the vector keep their stored hash unchanged.
					if (updatedUids.contains(uid)) {
						hashStore.saveRecord(uid, computeHash(item, includeCategories));
						storeStartDate(uid, item);
					}
				} catch (DataStoreException ex) {
					AppLog.logError(
							"Unexpected error update store for uid " + uid + ". " + ex.getMessage());
				} catch (PIMException ex) {
					AppLog.logError(
							"Unexpected exception updating hash.\r\n" + 
							ex.getMessage());
				}
			}
			
			// The date table is written once, after the walk, instead of once for each item.
			saveDateStamps();
			
		} catch (IllegalArgumentException ex) {
			
			//Special check for Yearly Relative Recurring Calendar events.
			if (pimList instanceof EventList) {
				// For an event list this enumeration failure ends the sync with a SyncException
				// whose flag is false; for other lists it is only logged.
				String message = 
					"Failed to sync yearly relative recurring calendar event.\n" +
					"Please see: http://forum.kestrel.example/Default.aspx?g=posts&t=590 for details.";
				
				throw new SyncException(message, false);
			}
			
			//Some other exception has occurred.
			AppLog.logError(
					"Unexpected exception enumerating list to record updated uids.\r\n" 
					+ ex.getMessage());
			
		} catch (PIMException ex) {
			AppLog.logError(
					"Unexpected exception enumerating list to record updated uids.\r\n" 
					+ ex.getMessage());
		} finally {
			// The lock is released only when it was acquired, on both the normal and the exception
			// paths.
			if (have_lock) {
				PimUtil.releasePim();
			}
			
			trace.exit();
		}
	}
	
	/**
	 * Records the item's START date in the cached table only; nothing is persisted until
	 * saveDateStamps runs. Contacts, and events whose cache was never loaded, are skipped.
	 */
	private void storeStartDate(String uid, PIMItem item) {
		
		if (!(pimList instanceof EventList) || dateStamps == null) {
			return;
		}
		
		try {
			
			Hashtable uidToDs = dateStamps; 
			
			if (!(this.pimList instanceof EventList)) {
				throw new PIMException(
						"The item needs an EventList", 1);
			}
			if (!this.pimList.isSupportedField(this.startFieldId)) {
				throw new PIMException(
						"The list associated with this item does not support START attribute", 0);
			}
			
			// An event without START is logged and skipped, and any date already stored for its
			// UID stays.
			if (item.countValues(this.startFieldId) < 1) {
				throw new PIMException(
						"The item does not contain a START attribute", 1);
			}
			
			// Replaces any earlier date for the UID, so a moved event keeps its newest start.
			uidToDs.put(uid, new Date(item.getDate(this.startFieldId, 0)));
			
		} catch (PIMException ex) {
			AppLog.logErrorWithThrowable(
					"storing startdate for: " +  uid, ex);
		}
	}
	
	/**
	 * Writes the whole cached table under its key; on failure the error is logged and the
	 * in-memory table is kept as it is.
	 */
	private void saveDateStamps() {
		
		if (!(pimList instanceof EventList) 
				|| dateStamps == null) {
			return;
		}
		
		try {
			dateStampStore.updateOrInsert(
					"eventDateStamps", 
					dateStamps);
			
		} catch (RecordStoreFullException ex) {
			AppLog.logErrorWithThrowable("Updating event timestamps", ex);
		} catch (RecordStoreException ex) {
			AppLog.logErrorWithThrowable("Updating event timestamps", ex);
		} catch (RecordSerializationException ex) {
			AppLog.logErrorWithThrowable("Updating event timestamps", ex);
		} catch (CryptoException ex) {
			AppLog.logErrorWithThrowable("Updating event timestamps", ex);
		}
	}

	/**
	 * Update the item whose uid matches the given uid.
	 * @param handler
	 * @param uid
	 * @return false if no item with the uid was found
	 */
	public final boolean updateItem(PimItemHandler handler, String uid) throws PIMException {
		// An unknown UID returns false without touching the list or any store.
		PIMItem item = findItem(uid);
		if (item == null) {
			return false;
		}

		// Like add, this does not refresh the stored hash; only the extra fields are saved.
		handler.applyTo(pimList, item);
		item.commit();
		
		if (handler.hasUnsupportedFields()) {
			saveUnsupportedFields(handler, getUid(item));
		}

		return true;
	}
	
	/**
	 * Delete an item from the PIMList.
	 * @param uid
	 */
	public final void delete(String uid) throws PIMException {
		// Only the first item whose UID matches exactly is removed, after which the loop breaks.
		Enumeration i = pimList.items(String.valueOf(uid));		
		
		while (i.hasMoreElements()) {
			PIMItem item = (PIMItem)i.nextElement();
			String foundUid = getUid(item);
			if (foundUid.equals(String.valueOf(uid))) {
				
				if (item instanceof Contact) {
					
					((ContactList)pimList).removeContact((Contact)item);
					
					try {
						
						// Contacts have an extra fields store only when storeUnsupportedFields was
						// set in open.
						if (this.storeUnsupportedFields) {
							extraFieldsStore.delete(foundUid);
						}
						
					} catch (DataStoreException ex) {
						AppLog.logError(
								"Unexpected error deleting unsupported fields "
								+ "from store for uid " + foundUid + ". " 
								+ ex.getMessage());
					}
					
				} else if (item instanceof Event) {
					
					// Events are removed through PimUtil, and their extra fields are always
					// deleted.
					PimUtil.removeEvent( 
							(Event)item, 
							(EventList)pimList);
					
					try {
						extraFieldsStore.delete(foundUid);
					} catch (DataStoreException ex) {
						AppLog.logError(
								"Unexpected error deleting unsupported fields "
								+ "from store for uid " + foundUid + ". " 
								+ ex.getMessage());
					}
				} 
				
				try {
					// Dropping the hash stops the next getChanges from reporting this deletion
					// back to the caller as a device deletion.
					hashStore.delete(foundUid);
				} catch (DataStoreException ex) {
					AppLog.logError(
							"Unexpected error deleting hash for uid "
							+ foundUid + " from store. " 
							+ ex.getMessage());
				}
				break;
			}
		}		
	}

	public final PimItemHandler loadItem (PIMItem item) throws IOException, PIMException {
		
		// A contact list opened without the flag has no extra fields store to read from.
		if (!this.storeUnsupportedFields && item instanceof Contact) {
			throw new IllegalStateException(
					"PIM store not configured to store unsupported fields");
		}
		
		// Builds a fresh handler for the list type and restores its state from the saved extra
		// fields; with no saved record, the handler comes back without any restored state.
		PimItemHandler handler = null;
		
		if (pimList instanceof ContactList) {
			handler = new ContactCard();
		} else if (pimList instanceof EventList) {
			handler = new CalendarEvent();
			((CalendarEvent) handler).setWriteAttendees(this.includeCategories);
		}

		String uid = getUid(item);
		try {
			byte[] extra = (byte[])extraFieldsStore.loadRecord(uid);

			if (extra != null) {
				handler.readState(
						new DataInputStream(
								new ByteArrayInputStream(extra)));
			}

		} catch (DataStoreException ex) {
			// A store failure is logged and the handler is returned without restored state.
			AppLog.logError(
					"Unexpected error retrieving fields for uid " 
					+ uid + ". " + ex.getMessage());
		}
		
		return handler;
	}

	private void saveUnsupportedFields(PimItemHandler handler, String uid) {
		// Contact state is saved only when the flag is set; event state is always saved.
		if (handler instanceof ContactCard && !storeUnsupportedFields) {
			return;
		}
		
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		handler.writeState(new DataOutputStream(bOut));
	
		try {
			// A store failure is logged and the caller is not told.
			extraFieldsStore.saveRecord(uid, bOut.toByteArray());
		} catch (DataStoreException ex) {
			AppLog.logError(
					"Unexpected error adding unsupported contacts "
					+ "fields to store for uid " + uid + ". " 
					+ ex.getMessage());
		}
	}

	/**
	 * Get the changes between our previous records and current entries.
	 * 
	 * @return Vector of change records for the items that were added,
	 *         updated or deleted.
	 */
	
	public final Vector getChanges(
			int maxDeletionsSafe,
			boolean includeCategories, 
			int monitorWindow, 
			int monitorWait) {
		
		// Prefers the idle listener's changes-since records when that service is supported and
		// falls back to a full enumeration when it reports the changes unavailable or times out;
		// other exceptions reach the caller.
		MethodTrace trace = new MethodTrace(
				"PIMListStore", "getChanges");
		trace.logEntry();
		
		try {
		
			Vector changes = null;

			/*
			 * Use the changes since service when it is available, otherwise
			 * enumerate the PIM list.
			 */
			if (DeviceInfo.getIdleListener() != null && 
					DeviceInfo.getIdleListener().supportsChangesSince()) {
				
				AppLog.logInfo("attempting changes since");
				try {
					
					Vector changesSince;
					
					if (pimList instanceof ContactList) {
						changesSince = DeviceInfo.getIdleListener().getContactChangesSince(sinceDate);
					} else {
						// Every list that is not a ContactList is queried for event changes.
						changesSince = DeviceInfo.getIdleListener().getEventChangesSince(sinceDate);
					}

					changes = getChangesFromChangeSince(
							maxDeletionsSafe, 
							includeCategories,
							changesSince);
				
				} catch (ChangesUnavailableException ex) {
					
					AppLog.logInfo("ChangesUnavailable remotely. getChanges by enumeration");
					changes = getChangesByEnumerating(
							maxDeletionsSafe, 
							includeCategories, 
							monitorWindow, 
							monitorWait);

				} catch (RemoteTimeoutException ex) {
				
					AppLog.logInfo("Remote source timed out. getChanges by enumeration");
					changes = getChangesByEnumerating(
							maxDeletionsSafe, 
							includeCategories, 
							monitorWindow, 
							monitorWait);
					
				}
				
			} else {
				AppLog.logInfo("getChanges by enumeration");
				changes = getChangesByEnumerating(
						maxDeletionsSafe, 
						includeCategories, 
						monitorWindow, 
						monitorWait);
			}

			return changes;
			
		} finally {
			trace.exit();
		}
	}
	
	/**
	 * Turns changes-since records into ChangeRecords, keeping the hash store in step with them:
	 * state 1 adds a hash, state 0 updates a hash that differs or is missing, and state 2 reports
	 * a deletion only for a tracked UID.
	 */
	private Vector getChangesFromChangeSince(
			int maxDeletionsSafe, 
			boolean includeCategories,
			Vector changesSince) {
		
		MethodTrace trace = new MethodTrace(
				"PIMListStore", "getChangesFromChangeSince");
		trace.logEntry();
		
		try {
			
			final long cutoffDays = 30L;
			final long msPerDay = 86400000L;
			Date currentDate = new Date();
			long currentMS = currentDate.getTime();
			// Thirty days is 30 × 86,400,000 = 2,592,000,000 ms, more than an int can hold, so the
			// arithmetic stays in long.
			long cutoffMS = currentMS - (msPerDay * cutoffDays);
		
			Vector removals = new Vector();
			int oldDeleted = 0;
			Vector updates = new Vector();

			Hashtable uidToDs = loadDateStamps();
			
			
			AppLog.logDebug("Processing: " + changesSince.size() + ", change records");
			
			for (int i = 0; i < changesSince.size(); i++) {
				
				IChangeRecord changeRecord = (IChangeRecord) 
					changesSince.elementAt(i);
				
				// A fresh record with no data and index -1 is built for each change, so the
				// caller's records are never changed here.
				ChangeRecord stateRecord = new ChangeRecord(
						changeRecord.getKey(), 
						changeRecord.getState(), 
						null, 
						-1);
				
				PIMItem item = findItem(stateRecord.getKey());
				
				// State 2 is a deletion
				if (item == null && changeRecord.getState() != 2) {
					AppLog.logError("Item with key: " + stateRecord.getKey() +
							", could not be found.");
					continue;
				}
				
				byte[] knownHash = null;
				try {
					// A null hash, whether there is no record or the read failed, means the UID is
					// not tracked.
					knownHash = (byte[])hashStore.loadRecord(stateRecord.getKey());
				} catch (DataStoreException ex) {
					AppLog.logErrorWithThrowable(
							"Getting stored hash.", ex);
				}
		
				switch (changeRecord.getState()) {
					case 1:
						// An add for an item that is already tracked produces no record, and its
						// stored hash is left alone.
						if (item != null && knownHash == null) {
							
							String message = "new";
							
							stateRecord.setData(item);
							updates.addElement(stateRecord);
							byte[] hash = computeHash(
									item,
									includeCategories);
			
							try {
								hashStore.add(
										hash,
										stateRecord.getKey());
		
								storeStartDate(stateRecord.getKey(), item);
								
							} catch (DataStoreException ex) {
								AppLog.logError(
										"Unexpected error adding hash for uid " 
										+ stateRecord.getKey() + " to store. " 
										+ ex.getMessage());
							}
							AppLog.logDebug(message);
						}
						break;
		
					case 0:
						// An update whose hash equals the stored one produces no record.
						if (item != null) {
							byte[] hash = computeHash(
									item,
									includeCategories);
							
							//If the hash is known let's see if it is changed...
							if (knownHash != null) {
								if (!hashesEqual(hash, knownHash)) {
									String message = "updated"; //changed
									stateRecord.setData(item);
									updates.addElement(stateRecord);
									try {
										hashStore.saveRecord(
												stateRecord.getKey(), 
												hash);
										
										storeStartDate(stateRecord.getKey(), item);
									} catch (DataStoreException ex) {
										AppLog.logErrorWithThrowable("Getting changes for PIMList.", ex);
									}
									AppLog.logDebug(message);
								}
							} else {
								/*
								 *  Otherwise store a new hash for the item.
								 */
								
								String message = "updated"; //changed
								stateRecord.setData(item);
								updates.addElement(stateRecord);
								try {
									hashStore.saveRecord(
											stateRecord.getKey(), 
											hash);
									
									storeStartDate(stateRecord.getKey(), item);
									
								} catch (DataStoreException ex) {
									AppLog.logErrorWithThrowable("Getting changes for PIMList.", ex);
								}
								AppLog.logDebug(message);
							}
						}
						break;
		
					case 2:
						//If the item doesn't exist on the device...
						if (item == null) {
							/* ...was it one we were tracking? */
							if (knownHash != null) {
								// An event whose stored start is more than 30 days old is counted
								// in oldDeleted and left out of the removals, so its hash stays in
								// the store. With a start 45 days back it is skipped; with one 10
								// days back it is removed.
								if (pimList instanceof EventList && uidToDs != null) {
									Date entryDate = (Date)uidToDs.get(stateRecord.getKey());
									if (entryDate == null) {
										// A tracked event with no stored start date is reported as
										// deleted, as the enumeration path does.
										removals.addElement(stateRecord);
										break;
									} else if (entryDate.getTime() < cutoffMS) {	
										oldDeleted++;
										break;
									}
								}
								//Yes, this item is deleted as we previously knew about it.
								removals.addElement(stateRecord);
							}
						} else {
							
							//Record a deletion though the item is retrievable on the device.
							if (knownHash != null) {
								// Whether or not the item is tracked, a deletion for an item still
								// on the device only logs and produces no record.
								AppLog.logError("If the device recorded a deletion, but we " +
										"found the item on the device then something's gone wrong");
							} else {
								/* 
								 * If we have an unknown hash, don't remove anything; we already
								 * don't know about it, so no point in removing it.
								 */
								AppLog.logError("If the device recorded a deletion, but we " +
										"found the item on the device then something's gone wrong");
							}
						}
						break;
				}
			}
			
			
			AppLog.logDebug("Detected: " + oldDeleted + ", deleted events that are older than 30 days");
			
			int totalEntries = 0;
			try {
				// The tracked count is read after any adds above, so it includes them.
				totalEntries = hashStore.getRecordNames().size();
			} catch (DataStoreException ex) {
				AppLog.logErrorWithThrowable("Getting size of store names", ex);
			}
			
			/* If we are attempting to remove  > maxDeletionsSafe
			 * and the number of items to remove is more than 1/2 the number of tracked 
			 * items raise an error in the UI.
			 */
			if (totalEntries > maxDeletionsSafe 
					&& removals.size() > (totalEntries - oldDeleted) / 2) {
				
				String entityType = "";
				int errorCode = -1;
				
				if (pimList instanceof EventList) {
					entityType = "calendar";
					errorCode = ErrorCodes.CODE_LARGE_CALENDAR_DELETIONS;
				} else if (pimList instanceof ContactList) {
					entityType = "contact";
					errorCode = ErrorCodes.CODE_LARGE_CONTACT_DELETIONS;
				}
				
				throw new SyncException(
						"Kestrel detected a large number of " + entityType + 
						" deletions. Since this is likely an " +
						"unintended result of removing a BIS account Kestrel " +
						"will not perform the deletion. " +
						"Turning " + entityType + " syncing off and on will " +
						"re-sync items from the server. Contact support for " +
						"more assistance.", false, errorCode);
			}
		
			// Deletion records are added after the adds and updates, and their hashes are removed.
			applyDeletions(removals, updates);
			
			saveDateStamps();
			
			return updates;
			
		} finally {
			trace.exit();
		}
	}
	
	/**
	 * Loads the table once and caches it; errors are logged and null is returned, so it is tried
	 * again on the next call. For a contact list it always returns null.
	 */
	private Hashtable loadDateStamps() {
		if (pimList instanceof EventList && dateStamps == null) {
			try {
				dateStamps = (Hashtable) dateStampStore.retrieve("eventDateStamps");
			} catch (RecordStoreException ex) {
				AppLog.logErrorWithThrowable("Retrieving datestamps", ex);
			} catch (RecordSerializationException ex) {
				AppLog.logErrorWithThrowable("Retrieving datestamps", ex);
			} catch (CryptoException ex) {
				AppLog.logErrorWithThrowable("Retrieving datestamps", ex);
			}
		}
		
		return dateStamps;
	}
	
	/**
	 * Compares a hash of every item in the list with the stored hashes. It resumes from progress
	 * saved by an earlier pause when there is some, and otherwise starts from a fresh enumeration
	 * and a fresh idStore.
	 */
	private Vector getChangesByEnumerating(
			int maxDeletionsSafe, 
			boolean includeCategories, 
			int monitorWindow, 
			int monitorWait) {
		
		MethodTrace trace = new MethodTrace(
				"PIMListStore", "getChangesByEnumerating");
		trace.logEntry();
		
		try {
		
			Vector hashedPimList = null;
			Hashtable idStore = null;
			int pimIndex = 0;		
	 		int totalEntries = 0;
	 		Vector updates = null;
	 		PimChangeSet changeSet = null;
	 		
	 		final long cutoffDays = 30L;
			final long msPerDay = 86400000L;
			Date currentDate = new Date();
			long currentMS = currentDate.getTime();
			long cutoffMS = currentMS - (msPerDay * cutoffDays);
			
			loadDateStamps();
			
	 		try {
	 			
	 			PersistSyncContext syncContext = PersistSyncContext.getInstance();
	 			
	 			// The context must be loaded before its saved change sets can be read.
	 			syncContext.ensureLoaded();
	 		
				/*
				 * Only retrieve context info if we are not coming in as a new
				 * sync
				 */
				if (!syncContext.isEmptyInternal()) {
				
					if (pimList instanceof ContactList) {
						
						changeSet = syncContext.getContactChanges();
						
					} else if (pimList instanceof EventList) {
						
						changeSet = syncContext.getCalendarChanges();
					} 
	
					if (changeSet != null) {
						hashedPimList = changeSet.getHashedPimList();
						pimIndex = changeSet.getPimListIndex();
						idStore = changeSet.getIdStore();
						updates = changeSet.getChangeRecords();
						
						//Reset the context information now
						if (pimList instanceof ContactList) {
							syncContext.reset((byte) 6);
							
						} else if (pimList instanceof EventList) {
							syncContext.reset((byte) 7);
						}
						
						AppLog.logDebug("Retrieved data.");
					}
				}
				
			} finally {
				// Paired with getInstance above, and runs even when reading the context throws.
				PersistSyncContext.release();
			}
		
	 		// Anything not restored from a pause is rebuilt; getHashedPimList holds the PIM lock
	 		// while it enumerates.
	 		if (hashedPimList == null) {
	 			hashedPimList = getHashedPimList(
	 					pimList,
	 					includeCategories,
	 					monitorWindow,
	 					monitorWait);
	 		}
	 		if (idStore == null) {
	 			idStore = loadStoredHashes();
	 		}
	 		if (updates == null) {
	 			updates = new Vector();
	 		}
			totalEntries = hashedPimList.size();
			AppLog.logDebug("Comparing " + hashedPimList.size() + " " +	pimList.getName() + " items" +
		 			" in PIM list, against " + idStore.size() + " currently tracked items.");
			AppLog.logDebug("Starting at pimIndex: " + pimIndex);

			while (pimIndex < totalEntries) {
				// The call may wait on lock while the device is busy; its result is only used for
				// logging.
				if (DeviceInfo.throttle(
				    pimIndex, 
					monitorWait, 
					monitorWindow, 
					this.paused, 
					this.lock, 
					false)) {
				
					AppLog.logDebug("PIM Checks delayed.  Device is not idle.");
				}
				
				// A pause saves the index, the idStore, the hashed list and the records so far,
				// then returns an empty vector; hashes already saved for processed items stay.
				if (pauseIfRequested(pimIndex, hashedPimList, idStore, updates)) {
					
					//Paused; the progress has been saved to the sync context
					return new Vector();
				}
				
				// The store is reopened with the flags from the last open when it was closed while
				// this loop ran, for example during a throttling wait.
				if (!this.isOpen) {
					
					try {
						open(this.storeUnsupportedFields, this.includeCategories);
					} catch (DataStoreException ex) {
						AppLog.logErrorWithThrowable("GetChanges", ex);
						return new Vector();
					}
				} 
				
				/* Note as we find matches we mark the hash in the idStore
				 * as enabled. When we're done comparing we see which ones didn't
				 * get marked and treat them as deletions.
				 */	
				NamedBlob entry = (NamedBlob)hashedPimList.elementAt(pimIndex);
				NamedBlob idStoreEntry 
					= (NamedBlob)idStore.get(entry.name);

				// A UID with no entry in idStore is new: a state 1 record is made and its digest
				// becomes the stored hash.
				if (idStoreEntry == null) { 
					String message = "new";
					
					PIMItem item = findItem(entry.name);
					
					if (item == null) {
						AppLog.logError("Item with key: " + entry.name +
								", could not be added.");
						// An item that cannot be found gets no record and no hash, so it shows up
						// as new again on a later check.
						pimIndex++;
						continue;
					}
					
					updates.addElement(
							new ChangeRecord(
									entry.name, 
									1, 
									item, 
									pimIndex));
					
					try {
						hashStore.add(
								entry.data,
								entry.name);
								
						storeStartDate(entry.name, item);
						
					} catch (DataStoreException ex) {
						AppLog.logError(
								"Unexpected error adding hash for uid " 
								+ entry.name + " to store. " 
								+ ex.getMessage());
					}
					AppLog.logDebug(message);
					pimIndex++;
					continue;
				} 



				byte[] knownHash = null;
				try {
					knownHash = (byte[])hashStore.loadRecord(idStoreEntry.name);
				} catch (DataStoreException ex) {
					AppLog.logErrorWithThrowable(
							"Getting stored hash.", ex);
				}


				// Both entries are marked so that the deletion scan below skips this UID.
				entry.enabled = true;
				idStoreEntry.enabled = true;
				
				byte[] hash = entry.data;
				
				// The fresh digest differs from the stored one, so the item is reported with state
				// 0 and the new digest replaces the old one.
				if (!hashesEqual(hash, knownHash)) {
					String message = "updated"; //changed
					
					PIMItem item = findItem(entry.name);
					
					// The entry is already marked, so an item that has vanished is reported
					// neither as updated nor as deleted.
					if (item == null) {
						AppLog.logError("Item with key: " + entry.name +
								", could not update.");
						pimIndex++;
						continue;
					}
					
					updates.addElement(
							new ChangeRecord(
									entry.name, 
									0, 
									item, 
									pimIndex));
					
					try {
						hashStore.saveRecord(
								entry.name, 
								hash);
						
						storeStartDate(entry.name, item);
						
					} catch (DataStoreException ex) {
						AppLog.logErrorWithThrowable(
								"Getting changes for PIMList.", ex);
					}
					
					AppLog.logDebug(message);
				} 
				
				pimIndex++;
			}
			
			/*
			 * Entries in idStore that have not been marked enabled have been
			 * deleted from the device. They are collected first and only
			 * removed after the deletion count has been checked.
			 */

			Enumeration keys = idStore.keys();
			
			int oldDeleted = 0;
			Vector removeIds = new Vector();
			while (keys.hasMoreElements()) {
				NamedBlob dataEntry 
					= (NamedBlob)idStore.get(
							(String)keys.nextElement());
				if (!dataEntry.enabled) {
					
					// Only events with a stored start date are held as EventMetaData, so only
					// those can be kept back by the 30-day cutoff.
					if (dataEntry instanceof EventMetaData) {
						Date entryDate = ((EventMetaData)dataEntry).getStartDate();
						if (entryDate.getTime() < cutoffMS) {	
					
							oldDeleted++;
							continue;
						}
					} 
					
					// At this point pimIndex equals totalEntries, and each deletion record carries
					// that index.
					removeIds.addElement(
							new ChangeRecord(
									dataEntry.name, 
									2, 
									null, 
									pimIndex));
				}
			}

			AppLog.logDebug("Detected: " + oldDeleted + ", deleted events that are older than 30 days");
			
			/* If we are attempting to remove  > maxDeletionsSafe
			 * and the number of items to remove is more than 1/2 the number of tracked 
			 * items raise an error in the UI.
			 */
			if (idStore.size() > maxDeletionsSafe 
					&& totalEntries < (idStore.size() - oldDeleted) / 2) {
				
				String entityType = "";
				int errorCode = -1;
				
				if (pimList instanceof EventList) {
					entityType = "calendar";
					errorCode = ErrorCodes.CODE_LARGE_CALENDAR_DELETIONS;
				} else if (pimList instanceof ContactList) {
					entityType = "contact";
					errorCode = ErrorCodes.CODE_LARGE_CONTACT_DELETIONS;
				}
				
				throw new SyncException(
						"Kestrel detected a large number of " + entityType + 
						" deletions. Since this is likely an " +
						"unintended result of removing a BIS account Kestrel " +
						"will not perform the deletion. " +
						"Turning " + entityType + " syncing off and on will " +
						"re-sync items from the server. Contact support for " +
						"more assistance.", false, errorCode);
			}
			
			// Deletions go after the adds and updates in the same vector, which is what the method
			// returns.
			applyDeletions(removeIds, updates);
			
			saveDateStamps();
			
			return updates;
		} finally {
			
			trace.exit();
		}
	}

	/**
	 * Appends each deletion record to updates and removes its hash; a failure to remove a hash is
	 * logged, and the record is still reported.
	 */
	private void applyDeletions(Vector deleted, Vector updates) {
		String message = "deleted";
		
		for (int i = 0; i < deleted.size(); i++) {
			ChangeRecord record = (ChangeRecord)deleted.elementAt(i);
			
			updates.addElement(record);
			
			try {
				hashStore.delete(record.getKey());
			} catch (DataStoreException ex) {
				AppLog.logError(
						"Unexpected error deleting hash for hashId " 
						+ record.getKey() + " from store. " 
						+ ex.getMessage());
			}
			AppLog.logDebug(
					message + record.getKey());
		}
	}
	
	private boolean pauseIfRequested(
			int pimIndex, 
			Vector hashedPimList, 
			Hashtable idStore, 
			Vector updates) {	
	
		// Taken under the lock so that it sees paused in step with pause and resume.
		synchronized (this.lock) {
			if (this.paused && pimIndex >= 0) {
				AppLog.logDebug(
						"Pausing at pimIndex: " + pimIndex);
				
				try {
					PersistSyncContext syncContext = PersistSyncContext.getInstance();
					
					// The snapshot is stored under the slot for this list type, which is the same
					// slot getChangesByEnumerating reads when it resumes.
					if (pimList instanceof ContactList) {
						syncContext.setContactChanges(
							new PimChangeSet(						
							pimIndex, 
							idStore, 
							hashedPimList, 
							updates));
					} else if (pimList instanceof EventList) {
						syncContext.setCalendarChanges(
							new PimChangeSet(						
							pimIndex, 
							idStore, 
							hashedPimList, 
							updates));
					}
					
					// The saved context is what lets the next getChanges resume at this index
					// instead of starting over.
					syncContext.save();
				} finally {					
					PersistSyncContext.release();
				}
				AppLog.logDebug("PIMListStore has paused.");
				return true;
			}				
		}
		
		return false;
	}
	
	/**
	 * Builds the idStore from the stored UIDs: each entry carries no hash data, since the hash is
	 * read from the store when it is needed, and events with a stored start date get EventMetaData
	 * for the 30-day cutoff. Returns null when the store's names cannot be read.
	 */
	private Hashtable loadStoredHashes() {
 		Hashtable idstore = new Hashtable();
 		
 		try {
 			
 			Hashtable uidToDs = loadDateStamps();
 			
			Enumeration entries = hashStore.getRecordNames().elements();
			
			while (entries.hasMoreElements()) {
				String entry = (String)entries.nextElement();
				
				NamedBlob pair = null;
				if (pimList instanceof EventList && uidToDs != null) {
					Date date = (Date)uidToDs.get(entry);
					
					if (date != null ) {
						pair = new EventMetaData(entry, date);
					} else {
						pair = new NamedBlob(entry, null);
					}
				} else {
					pair = new NamedBlob(entry, null);
				}
				
				idstore.put(entry, pair);
			}
	
			return idstore;
		} catch (DataStoreException ex) {
			AppLog.logErrorWithThrowable("Getting stored hashes", ex);
		}
		
		return null;
 	}
	
	
	private Vector getHashedPimList(
			PIMList pimList, 
			boolean includeCategories,
			int monitorWindow, 
			int monitorWait) {
		
		boolean have_lock = false;
		try {
			Vector hashedPimList = new Vector();
			
			// The lock is held for the whole enumeration so the list is not changed by another
			// user while it is read.
			have_lock = lockPimList("PIMListStore::getHashedPimList");
			
			Vector contactRecords = new Vector();
			
			try {
				Enumeration items = pimList.items();
		
				int pimIndex = 0;		
				while (items.hasMoreElements()) {
					if (DeviceInfo.throttle(
							pimIndex, 
							monitorWait, 
							monitorWindow, 
							this.paused, 
							this.lock, 
							false)) {
						AppLog.logDebug("PIM Checks delayed.  Device is not idle.");
					}
					
					PIMItem item = (PIMItem)items.nextElement();
					
					hashedPimList.addElement(
							new NamedBlob(
									getUid(item), 
									computeHash(
											item, 
											includeCategories)));
		
					// One ContactRecord is made per email value of each contact, ready to hand to
					// the address lookup.
					if (pimList instanceof ContactList && 
							pimList.isSupportedField(Contact.EMAIL)) {
						
						int emails = item.countValues(Contact.EMAIL);
						
						for (int i = 0; i < emails; i++) {
							contactRecords.addElement(
									new ContactRecord(
											((Contact)item), 
											((ContactList)pimList), 
											i));
						}
					}
					pimIndex++;
				}
				
			} catch (IllegalArgumentException ex) {
				
				// The lock is released and the flag cleared before the throw, so the finally block
				// does not release it a second time.
				if (have_lock) {
					PimUtil.releasePim();
					have_lock = false;
				}
				
				//Special check for Yearly Relative Recurring Calendar events.
				if (pimList instanceof EventList) {
					String message = 
						"Failed to sync yearly relative recurring calendar event.\n" +
						"Please see: http://forum.kestrel.example/Default.aspx?g=posts&t=590 for details.";
					
					// Unlike recordUpdatedUids, these SyncExceptions pass true as their flag.
					throw new SyncException(message, true);
				}
				
				//Some other exception has occurred.
				throw new SyncException(
						"Unable to retrieve the PIM list for syncing", true);
				
			} catch (PIMException ex) {
				if (have_lock) {
					PimUtil.releasePim();
					have_lock = false;
				}
				
				throw new SyncException(
						"Unable to retrieve the PIM list for syncing", true);
			}
			
			/*
			 *  If an addressLookup is set and this is a ContactList, update it
			 *  with the new list of contacts.
			 */
			if (pimList instanceof ContactList && this.addressLookup != null) {
				AppLog.logDebug("Setting new contact address lookup list from pim checks");
				this.addressLookup.setContacts(contactRecords);	
			}
	
			return hashedPimList;
			
		} finally {
			if (have_lock) {
				PimUtil.releasePim();
			}
		}
	}
	
	/**
	 * Polls tryAcquirePim once a second until it succeeds; interrupts are only reported and do not
	 * end the wait, so a normal return is always true.
	 */
	private static boolean lockPimList(String reason) {
		
		boolean have_lock = false;
		try {
			have_lock = PimUtil.tryAcquirePim();
			
			while (!have_lock) {
				try {
					AppLog.logDebug(
							"PIMListStore delayed for a second.  PIMList is in use.");
					Thread.sleep(1000);
				} catch (InterruptedException e) { 
					if (AppLog.isRemoteLogging()) {
						AppLog.sendRemoteSystemMessage(
								"PIMListStore: wait was interrupted");
					}
				}
				
				have_lock = PimUtil.tryAcquirePim();
			}

		} finally {
			
			if (have_lock) {
				// Each successful lock is reported remotely with the caller's reason.
				AppLog.sendRemoteSystemMessage("PIM locked by: " + reason);
			}
		}
		
		return have_lock;
	}

	/**
	 * Deletes all the tracked items on the list and the storage used to
	 * persist the state of the items.
	 * @param pimList
	 * @return false if the store could not be opened or the list items could
	 *         not be retrieved
	 */
	public final static boolean destroy(PIMList pimList, boolean includeCategories) throws PIMException {
		MethodTrace trace = new MethodTrace("PIMListStore", "destroy");
		trace.logEntry();
		
		try {
			// includeCategories here lands in the constructor's open parameter, and open(true,
			// true) opens the extra fields store for contacts too, so destroy can remove it.
			PIMListStore store = new PIMListStore(pimList, includeCategories, new Date());
			
			try {
				store.open(true, true);
			} catch (DataStoreException ex) {
				AppLog.logErrorWithThrowable(
						"Exception opening store for list " + pimList.toString(),
						ex);
				return false;
			}
			
			try {
				
				int uidFieldId = -1;
				if (pimList instanceof ContactList) {
					uidFieldId = Contact.UID;
				} else if (pimList instanceof EventList) {
					uidFieldId = Event.UID;
				}
				
	
				Enumeration pimItemsEnum = pimList.items();
				// Both the device items and the tracked UIDs are sorted so that one merge walk
				// finds the tracked items. With items [a, c, d] and UIDs [b, c, e]: a < b moves i,
				// c > b moves j, c == c removes c and moves both, d < e moves i and ends the walk.
				Vector pimItems = mergeSort(
						pimItemsEnum, 
						new FieldComparator(uidFieldId));
	
				Vector uids = null;
				
				try {
					uids = mergeSort(
							store.hashStore.getRecordNames().elements(), 
							new StringComparator());
				} catch (DataStoreException ex) {
					AppLog.logError(
							"Unexpected error retrieving names of items on device. " 
							+ ex.getMessage());
					uids = new Vector();
				}
	
				int i = 0;
				int pimLength = pimItems.size();
				int j = 0;
				int uidLength = uids.size();
	
				while (i < pimLength && j < uidLength) {
					PIMItem item = (PIMItem) pimItems.elementAt(i);
					String uid = (String) uids.elementAt(j);
					
					try {
						// An item without a UID compares as an empty string.
						String pimUid = "";
						if (item.countValues(uidFieldId) >= 1) {
							pimUid = item.getString(uidFieldId, 0);
						}
		
						int result = pimUid.compareTo(uid);
						if (result < 0) {
							i = i + 1;
						} else if (result == 0) {
							
							if (pimList instanceof ContactList) {
								((ContactList)pimList).removeContact((Contact)item);
							} else if (pimList instanceof EventList) { 
								PimUtil.removeEvent( 
										(Event)item, 
										(EventList)pimList); 

							}
							
							i = i + 1;
							j = j + 1;
						} else {
							j = j + 1;
						}
					} catch (PIMException ex) {
						// An item that fails is skipped by advancing only i, so the current UID is
						// still compared with the next item.
						AppLog.logErrorWithThrowable(
								"Exception deleting PIM item: " 
								+ item.toString(), ex);
						// Skip the item that could not be processed
						i = i + 1;
					}
				}
	
				
				try {
					// The stores are destroyed even when some items could not be removed.
					store.hashStore.destroy();
				} catch (DataStoreException ex) {
					AppLog.logError(
							"Unexpected error destroying store. " 
							+ ex.getMessage());
				}
				
				/*
				 * The extra fields store may or may not have been opened by this
				 * PIMListStore
				 */
				try {
					if (store.extraFieldsStore != null) {
						store.extraFieldsStore.destroy();
					}
				} catch (DataStoreException ex) {
					AppLog.logError(
							"Unexpected error destroying unsupported fields store. " 
							+ ex.getMessage());
				}
				
			} catch (PIMException ex) {
				AppLog.logErrorWithThrowable(
						"Failed get PIMList items for " + pimList.getName(), ex);
				return false;
			} catch (IllegalArgumentException ex) {
				
				//Special check for Yearly Relative Recurring Calendar events.
				if (pimList instanceof EventList) {
					String message = 
						"Failed to sync yearly relative recurring calendar event.\n" +
						"Please see: http://forum.kestrel.example/Default.aspx?g=posts&t=590 for details.";
					
					// For an event list the enumeration failure is passed to the caller as a
					// PIMException instead of returning false.
					throw new PIMException(message);
				}
				
				//Some other exception has occurred.
				AppLog.logErrorWithThrowable(
						"Failed get PIMList items for " + pimList.getName(), ex);
				return false;
				
			} finally {
				// Runs on every path, including the early returns of false.
				store.close();
			}
			// Reaching here means the stores were handled, though items or stores that failed
			// along the way were only logged.
			return true;
		} finally {
			trace.exit();
		}
	}
	
	private static boolean hashesEqual(byte[] hash1, byte[] hash2) {
		// Digests of different lengths never match; otherwise they are compared byte by byte.
		if (hash1.length != hash2.length) {
			return false;
		}
		
		for (int i = 0; i < hash1.length; i++) {
			if (hash1[i] != hash2[i]) {
				return false;
			}
		}
		
		return true;
	}

	private String getUid(PIMItem item) throws PIMException {
		
		// Both failures throw PIMException, which the callers treat as a failure for that item.
		if (!pimList.isSupportedField(this.uidFieldId)) {
			throw new PIMException(
					"The list associated with this item does not support UIDs", 
					0);
		}
		
		if (item.countValues(this.uidFieldId) < 1) {
			throw new PIMException(
					"The item dose not contain a UID", 1);
		}

		return item.getString(this.uidFieldId, 0);	
	}
	
	/*
	 * Computes an MD5 hash over the categories, the supported field values
	 * and the repeat rule of the item.
	 */
	private static byte[] computeHash(
			PIMItem item, 
			boolean includeCategories) {
		
		// The supported fields come from the list in its own order, so an unchanged item gives the
		// same digest each time. Any change to this byte layout changes every digest, and every
		// tracked item would then be reported as updated.
		byte[] separator = "|".getBytes();
		byte[] valueSeparator = ":".getBytes();
		PIMList pimList = item.getPIMList();
		int[] fields = pimList.getSupportedFields();
	
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		
		// Categories are written only when asked for, as "|" followed by the names joined with
		// ":"; with the flag off, changing an item's categories does not change its digest.
		if (includeCategories) {
			bOut.write(separator, 0, separator.length);
			String[] categories = item.getCategories();
			for (int i = 0, n = categories.length; i < n; i++) { 
				String category = categories[i];
				if (category != null) {
					bOut.write(category.getBytes(), 0, category.getBytes().length);
				}
				
				if (i < n - 1) {
					bOut.write(valueSeparator, 0, valueSeparator.length);
				}
			}
		}
		
		for (int i = 0; i < fields.length; i++) {
			int field = fields[i];
	
			// Each supported field writes "|" even when it has no values, so an empty field still
			// holds its place in the layout.
			bOut.write(separator, 0, separator.length);
	
			if (pimList.isSupportedField(field)) {
				int valueCount = item.countValues(field);
	
				for (int j = 0; j < valueCount; j++) {
					// Values are turned into text bytes in the platform's default encoding: an INT
					// of 42 becomes "42", a DATE becomes its millisecond count in decimal, a
					// BOOLEAN a single byte of 1 or 0. Values of the same field are written back
					// to back with no separator.
					int dataType = pimList.getFieldDataType(field);
					byte[] tmpArray = null;
					switch (dataType) {
					case (PIMItem.BINARY):
						tmpArray = item.getBinary(field, j);
						break;
					case (PIMItem.BOOLEAN):
						tmpArray = new byte[] { 
								item.getBoolean(field, j) ? (byte)01 : 0 };
						break;
					case (PIMItem.DATE):
						tmpArray = new Long(item.getDate(field, j)).toString()
								.getBytes();
						break;
					case (PIMItem.INT):
						tmpArray = new Integer(item.getInt(field, j))
								.toString().getBytes();
						break;
					case (PIMItem.STRING):
						tmpArray = item.getString(field, j).getBytes();
						break;
					case (PIMItem.STRING_ARRAY):
	
						ByteArrayOutputStream tmpMiniOut = new ByteArrayOutputStream();
						String[] strings = item.getStringArray(field, j);
	
						for (int k = 0, n = strings.length; k < n; k++) {
							String str = strings[k];
	
							if (str != null)
								tmpMiniOut.write(str.getBytes(), 0, str.getBytes().length);
							if (k < n - 1)
								tmpMiniOut.write(valueSeparator, 0,
										valueSeparator.length);
						}
						tmpArray = tmpMiniOut.toByteArray();
						break;
					// Data types not listed here add no bytes to the digest.
					default:
						tmpArray = new byte[] {};
					}
					bOut.write(tmpArray, 0, tmpArray.length);
				}
			}
		}
	
		// A repeat rule is appended as ":RR:", its field values joined by ":" with END as a
		// millisecond date, then ":RREX:" and the exception dates in milliseconds joined by ":".
		if (item instanceof Event) {
			RepeatRule repeat = ((Event) item).getRepeat();
	
			if (repeat != null) {
				byte[] repeatMarker = ":RR:".getBytes();
				bOut.write(repeatMarker, 0, repeatMarker.length);
	
				int[] repeatFields = repeat.getFields();
				for (int i = 0, n = repeatFields.length; i < n; i++) {
					int field = repeatFields[i];
	
					byte[] dataValue = null;
	
					if (field == RepeatRule.END) {
						long date = repeat.getDate(field);
						dataValue = new Long(date).toString().getBytes();
					} else {
						int data = repeat.getInt(field);
						dataValue = new Integer(data).toString().getBytes();
					}
	
					bOut.write(dataValue, 0, dataValue.length);
	
					if (i < n - 1) {
						bOut.write(valueSeparator, 0, valueSeparator.length);
					}
				}
	
				byte[] exceptMarker = ":RREX:".getBytes();
				bOut.write(exceptMarker, 0, exceptMarker.length);
	
				int i = 0;
				for (Enumeration j = repeat.getExceptDates(); j
						.hasMoreElements(); i++) {
					if (i != 0) {
						bOut.write(valueSeparator, 0, valueSeparator.length);
					}
	
					long exception = ((Date) j.nextElement()).getTime();
					byte[] dataValue = new Long(exception).toString().getBytes();
					bOut.write(dataValue, 0, dataValue.length);
				}
			}
		}
	
		// MD5 always yields 16 bytes, which is the length hashesEqual compares.
		MD5Digest digest = new MD5Digest();
		digest.update(bOut.toByteArray(), 0, bOut.size());
	
		byte[] hash = new byte[16];
		digest.digest(hash);
	
		return hash;
	}

	/**
	 * Collects the enumerated objects and merge sorts them.
	 * 
	 * @param items
	 *            Enumeration of objects to sort.
	 * @param converter
	 *            Comparator that determines the order of the objects.
	 * @return New Vector of sorted objects.
	 */
	public static Vector mergeSort(Enumeration items,
			Comparator converter) {
		MethodTrace trace = new MethodTrace(
				"PIMListStore", "mergeSort");
		trace.logEntry();
		
		try {
			
			Vector array = new Vector();
			
			// The enumeration is drained into a new Vector, which is handed to MergeSort along
			// with the comparator.
			while (items.hasMoreElements()) {
				array.addElement(items.nextElement());
			}
			
			return MergeSort.mergeSort(array, converter);
			
		} finally {
			trace.exit();
		}
	}
	
	public final void pause() {
		AppLog.logDebug("PIMListStore::pause");
		// Setting paused under the lock lets pauseIfRequested stop the enumeration at its next
		// item, and the notify wakes a throttling wait only when the device is not active.
		synchronized (this.lock) {
			this.paused = true;
			if (!this.deviceActive) {
				AppLog.logDebug("PIMListStore::pause waking up " +
						"wait early");
				this.lock.notify();
			}
		}
	}
	
	public final void resume() {
		AppLog.logDebug("PIMListStore::resume");
		// Clearing paused only lets a later enumeration run to the end; progress saved by an
		// earlier pause is picked up by the next getChanges.
		synchronized (this.lock) {
			this.paused = false;
			if (!this.deviceActive) {
				AppLog.logDebug("PIMListStore::resume waking up " + 
						"wait early");
				this.lock.notify();
			}
		}
	}
	
	public final void setDeviceActive(boolean active) {
		AppLog.logDebug("PIMListStore::deviceActive(" + active + ")");
		synchronized (this.lock) {
			// While paused, changes to device activity are ignored and the old value is kept.
			if (this.paused) {
				AppLog.logDebug("PIMListStore paused, deviceActive has no effect.");
			} else {
				this.deviceActive = active;
				if (!this.deviceActive) {	
					AppLog.logDebug(
										"PIMListStore::deviceActive waking up " +
										"wait early.");
									this.lock.notify();
				}
			}
		}
	}
	
	public final void setAddressLookup(ContactAddressLookup addressLookup) {
		// Null is rejected, so once a lookup is set it cannot be cleared through this method.
		if (addressLookup == null) {
			throw new IllegalArgumentException(
					"AddressLookup must not be null in PIMListStore");
		}
		
		this.addressLookup = addressLookup;
	}
}
