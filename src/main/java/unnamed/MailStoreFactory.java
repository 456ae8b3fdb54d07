/*
 * Shares one MessageStore per folder among callers by counting borrows, and keeps a persisted map
 * from folder records to integer folder ids. The static initializer loads that map and describes
 * the store of every known folder. It then sets nextFolderId above the largest saved id. Each
 * borrowStore must be paired with a returnStore. When the count drops to zero, the store is either
 * kept and a cleanup is queued, or destroyed if a delete was requested. All shared static state is
 * guarded by lock.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStoreException;

public class MailStoreFactory {
	
	private static java.lang.Object lock;
	
	/**
	 * Maps a folder's id string to its ItemState: priority holds the outstanding borrow count,
	 * enabled a pending delete, and lastSync the time of the last return.
	 */
	private static Hashtable storesById;
	private static boolean cleanupScheduled;
	private static int cacheSize;
	private static ItemBuffer storeListener;
	private static Hashtable folderIds;
	
	private static int nextFolderId;

	public static void setCacheSize(int size) {
		cacheSize = size;
	}
	
	private static void saveFolderIds() {
		KeyValueStore store = null;
		try {
			store = new KeyValueStore("MailStoreFolderIdMap");
			
			if (store.containsKey("FolderIdMap")) {
				store.put("FolderIdMap", folderIds);
			} else {
				store.add(folderIds, "FolderIdMap");
			}
		} catch (Exception err) {
			AppLog.logError("Exception saving folder id map." + err.getMessage());
		} finally {
			if (store != null) {
				store.close();
			}
		}
	}
	
	/**
	 * Returns the saved id or assigns and persists a new one. The Hashtable lookup relies on
	 * IdentifiedRecord's equals and hashCode. Example: with nextFolderId 5, a new folder not of
	 * type 2 gets 5 and the counter becomes 6.
	 */
	public static int getFolderId(IdentifiedRecord folder) {
		// entering CRITICAL REGION
		synchronized(lock) {
			int folderId = 0;
			
			if (folderIds.get(folder) != null) {
				folderId =  ((Integer)folderIds.get(folder)).intValue();
			} else {
				// folders of type 2 always map to id 0
				if (folder.type == 2) {
					folderId = 0;
				} else {
					folderId = nextFolderId;
					nextFolderId++;
				}
				
				folderIds.put(folder, new Integer(folderId));
				saveFolderIds();
			}

		// leaving CRITICAL REGION
		return folderId;
		}
	}

	
	static {
		lock = new java.lang.Object();
		storesById = new Hashtable();
		cleanupScheduled = false;
		cacheSize = 250; 
		
		folderIds = null;
		nextFolderId = 0;

		// load up the folderids
		KeyValueStore store = null;
		try {
			store = new KeyValueStore("MailStoreFolderIdMap");
			if (store.containsKey("FolderIdMap")) {
				folderIds = (Hashtable)store.getValue("FolderIdMap");
			}
		} catch (Exception err) {
			// ignored
		} finally {
			if (folderIds == null) {
				folderIds = new Hashtable();
			}
	
			if (store != null) {
				store.close();
			}
		}
		
		storeListener = new ItemBuffer();
		
		// open and describe the store of every known folder once at startup
		java.util.Enumeration folders = folderIds.keys();
		while (folders.hasMoreElements()) {
			IdentifiedRecord folder = (IdentifiedRecord)folders.nextElement();
			int folderId = ((Integer)folderIds.get(folder)).intValue();
			
			ItemState state = new ItemState();
			// Each store is opened only to describe it and is closed in finally; only stores that
			// open and describe without error are registered, with a borrow count of zero.
			state.source = new MessageStore(folder, folderId, cacheSize, storeListener);
			try {
				state.source.open();
				state.source.describe();
				
				storesById.put(folder.id, state);
		
			} catch (Exception err) {
				// ignored
			} finally {
				if (state.source != null) {
					if (state.source.isOpen()) {
						state.source.close();
					}
				}
			}
			
			// Example: saved ids 0, 3 and 7 leave nextFolderId at 7, and the increment after the
			// loop makes the next new id 8; with no saved folders the first new id is 1.
			nextFolderId = Math.max(nextFolderId, folderId);
		}
		
		nextFolderId = nextFolderId+1;
	}	
	
	public static MessageStore borrowStore(IdentifiedRecord folder) throws MessageStoreException {
		if ( folder == null ) {
			throw new NullPointerException("folder may not be null in MailStoreFactory::borrowStore");
		}
		
		MessageStore result;
		
		// entering CRITICAL REGION
		synchronized(lock) {	
			ItemState state = (ItemState)storesById.get(folder.id);
			if (state == null) {
				try {
					state = new ItemState();
					// getFolderId takes lock again, which Java monitors allow for the thread
					// already holding it.
					state.source = new MessageStore(folder, MailStoreFactory.getFolderId(folder), cacheSize, storeListener);
					state.source.open();
					state.source.describe();
					storesById.put(folder.id, state);
		
				} catch (DataStoreException err) {
					throw new MessageStoreException(err.getMessage());
					
				} catch (RecordStoreException err) {
					throw new MessageStoreException(err.getMessage());
					
				}
	
			} else {
				// Stores left closed by the static initializer or by cleanupUnusedStores are
				// reopened here on the next borrow.
				if (!state.source.isOpen()) {
					try {
						state.source.open();
					} catch (DataStoreException err) {
						throw new MessageStoreException(err.getMessage());
						
					} catch (RecordStoreException err2) {
						throw new MessageStoreException(err2.getMessage());
						
					}
				}				
			}
			
			state.priority++;
			result = state.source;
	
		}
		// leaving CRITICAL REGION

		return result;
	}

	
	public static void returnStore(MessageStore store) {
		returnStore(store, false);
	}
	
	/**
	 * Returning a store that is not registered throws IllegalStateException. Returning one more
	 * time than it was borrowed also throws, after the count has already gone below zero.
	 */
	public static void returnStore(MessageStore store, boolean delete) {
		if ( store == null ) {
			throw new NullPointerException("store may not be null in MailStoreFactory::returnStore");
		}
		
		// entering CRITICAL REGION
		synchronized(lock) {	
			String key = store.getFolder().id;
			ItemState state = (ItemState)storesById.get(key);
			if (state == null) {
				throw new IllegalStateException("store with key " + key + " is not being reference counted in MailStoreFactory::returnStore");	
			}

			state.priority--;
			if (delete) {
				// A delete request is remembered, so the store is destroyed when the last borrower
				// returns it even if that call passes false.
				state.enabled = true;
			}
			state.lastSync = System.currentTimeMillis();

			if (state.priority < 0) {
				throw new IllegalStateException("store with key " + key + " has unexpected reference count " + state.priority + " in MailStoreFactory::returnStore");	
			}
			
			if (state.priority == 0) {
				if (!state.enabled) {
					state.source.describe();
		
					if (!cleanupScheduled) {
						cleanupScheduled = true;
						scheduleCleanup();
					}
				} else {
					// delete the record names and the hashtable of ids as well
					folderIds.remove(store.getFolder());
					saveFolderIds();

					store.destroy();
					
					storesById.remove(key);
				}
			}
		}
		// leaving CRITICAL REGION
	}

	private static void scheduleCleanup() {
		TaskQueue.getInstance().enqueue("MailStoreFactory.scheduleCleanupTask", new CleanupTask(), null, - 2 * 60 * 1000, 1 * 1000);
	}
	
	static void cleanupUnusedStores() {
		// entering CRITICAL REGION
		synchronized(lock) {	
			Enumeration keys = storesById.keys();
			while (keys.hasMoreElements()) {
				String key = (String)keys.nextElement();
				ItemState state = (ItemState)storesById.get(key);
				
				// Closes only stores with no outstanding borrows whose last return is at least two
				// minutes old. They stay registered for borrowStore to reopen. Example: a store
				// returned 90 seconds ago stays open until a later run.
				if ( state.priority <= 0 && System.currentTimeMillis() - state.lastSync >= (2 * 60 * 1000) ) {
					try {
						if (state.source.isOpen()) {
							state.source.close();
						}
						
					} catch(Exception err2) {
						AppLog.logError("Exception closing data store " + key + "." + err2.getMessage());
					}
				}
			}
		}
		// leaving CRITICAL REGION
		
		scheduleCleanup();
	}
}
