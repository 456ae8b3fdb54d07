package unnamed;

import java.util.Enumeration;

/**
 * Wrapper package class to assist with the encryption of message content, and storing it in a RecordStore (RMS).
 */
public final class MessageContentStore {
	/**
	 * RecordStore that holds the mail.
	 */
	private KeyedRecordStore store;
	
	/**
	 * Opened
	 */
	private boolean opened = false;
	
	/**
	 * Constructor to create the content store.
	 * @param id
	 * @param configuration
	 */
	public MessageContentStore(final String id, final int configuration) {
		// The RMS store is created but not opened. open() must still be called, also after a
		// migration, which closes the store again.
		store = new RmsObjectStore(id, configuration);
		
		// if a btree store exists, attempt to migrate the contents into the RMS store given by the params above
		if (BTreeObjectStore.storeExists(id)) {
			upgradeLegacyStore(id);
		}
		
	}

	/**
	 * @param id
	 */
	private void upgradeLegacyStore(final String id) {
		// Copies every legacy record under the current encryption setting. Each cleanup step has
		// its own try, so one failure does not skip the others. The legacy store is destroyed only
		// when every record was copied, so an interrupted copy is retried on a later construction.
		BTreeObjectStore prevStore = null;
		boolean copied = false;
		try {
			// prime the transaction
			store.open();
			
			// flush the data
			store.flush();

			// get old store
			prevStore = new BTreeObjectStore(id);
			prevStore.open();
			
			for(final Enumeration elements = prevStore.getRecordNames().elements(); elements.hasMoreElements(); ) {
				final byte[] recordData;
				if ((recordData = prevStore.loadRecord((String)elements.nextElement())) != null) {
					// putMessage re-encodes each record using CipherUtil.isEnabled() as it is now.
					putMessage((BaseMessage)RecordSerializer.fromBytes(RecordSerializer.decode(recordData)));
				}
			}
			copied = true;
		}
		catch (final Exception uoEx) {
			AppLog.logError("Error upgrading MessageFull objects for " + id + " from BTreeObjectStore to DistributedRMSObjectStore." + uoEx.getMessage());
		}
		finally {
			try {
				if (prevStore != null && copied) {
				    prevStore.destroy();
				}
				else if (prevStore != null) {
				    prevStore.close();
				}
			}
			catch (final Exception uoderEx) {
				AppLog.logError("Error destroying old content store for " + id + "." + uoderEx.getMessage());
			}
			try {
				// release the RMS object store
				store.release();
			}
			catch (final Exception uodseEx) {
				AppLog.logError("Error ending transaction for new content store for " + id + "." + uodseEx.getMessage());
			}
			try {
				// close the updated store
				store.close();
			}
			catch (final Exception uodseEx) {
				AppLog.logError("Error closing new content store for " + id + "." + uodseEx.getMessage());
			}
		}
	}
	
	/**
	 * Open
	 */
	public final void open() throws DataStoreException {
		// Opening twice throws. close() resets the flag even when the underlying close fails.
		if (opened) {
			throw new IllegalStateException("MessageContentStore is already open.");
		}
		
		store.open();
		
		// set value
		opened = true;
	}
	
	/**
	 * Closes the store if it is open.
	 */
	public final void close() {
		if (!opened) {
			return;
		}
		
		// try and close the store
		try {
			store.close();
		}
		catch (DataStoreException dsEx) {
			// ignore
		}
		
		// update value
		opened = false;
	}
	
	/**
	 * Method to determine whether this store is open.
	 */
	public final boolean isOpen() {
		return opened;
	}
	
	/**
	 * Method to get the number of records in this store.
	 * 
	 * @return long
	 */
	public final long getNumRecords() {
		// make sure the store has been opened
		if (!opened) {
			throw new IllegalStateException("store is not open");
		}
		
		// return the number of records in the store
		try {
			// A store error is logged and reported as 0 records, the same as an empty store.
			return store.getNumRecords();
		}
		catch (DataStoreException dsEx) {
			// log the exception and continue;
			AppLog.logErrorWithThrowable("getNumRecords: ", dsEx);
		}
		
		return 0L;
	}
	
	/**
	 * Push the message into the RMS object store.
	 * @param message
	 * @throws DataStoreException
	 */
	public final void putMessage(final BaseMessage message) throws DataStoreException, RecordSerializationException {
		// write to the registry
		final String key = String.valueOf(message.getId());
		// The key is the decimal id, matching Integer.toString in getMessage and delete. This
		// method does not check that the store is open.
		final byte[] data = RecordSerializer.encode(RecordSerializer.toBytes(message), CipherUtil.isEnabled());
		store.saveRecord(key, data);
	}
	
	/**
	 * Delete the record given its id
	 * @param id
	 */
	public final void delete(final int id) throws DataStoreException {
		// remove from the registry
		final String key = Integer.toString(id);
		// Deleting an absent id does nothing.
		if (store.hasRecord(key)) {
		    store.delete(key);
		}
	}
	
	/**
	 * Retrieve the message from the resource
	 * @param messageId
	 * @return
	 */
	public final BaseMessage getMessage(final int messageId) throws DataStoreException {
		// read from the registry
		final String key = Integer.toString(messageId);
		try {
			final byte[] value;
			// Returns null for a missing, undeserialisable or undecryptable record.
			// DataStoreException from the load still propagates.
			if ((value = store.loadRecord(key)) != null) {
				return (BaseMessage)RecordSerializer.fromBytes(RecordSerializer.decode(value));
			}
			else {
				return null;
			}
		} 
		catch (RecordSerializationException dsEx) {
			AppLog.logErrorWithThrowable("Unable to deserialize the message", dsEx);
			return null;
		}
		catch (CryptoException dcEx) {
			AppLog.logErrorWithThrowable("Unable to decrypt the message", dcEx);
			return null;
		}
	}
	
	/**
	 * Method to determine if a record with the specified key exists
	 * @return
	 * @throws DataStoreException
	 */
	public final boolean containsKey(final String key) throws DataStoreException {
		return store.hasRecord(key);
	}
	
	/**
	 * Acquire transaction
	 */
	public final void beginUpdate() {
		try {
			// beginUpdate and endUpdate pair flush with release, as the legacy migration does.
			// Failures are only logged.
			store.flush();
		}
		catch (RuntimeException dsEx) {
			AppLog.logErrorWithThrowable("beginUpdate", dsEx);
		}
	}
	
	/**
	 * End transaction
	 */
	public final void endUpdate() {
		try {
			store.release();
		}
		catch (Exception dsEx) {
			AppLog.logErrorWithThrowable("endUpdate", dsEx);
		}
	}
	
	/**
	 * Destroy the store
	 * @throws DataStoreException
	 */
	public final void destroy() throws DataStoreException {
		// Destroying requires an open store and leaves it marked closed.
		if (!opened) {
			throw new IllegalStateException("MessageContentStore must be opened before destroying it.");
		}
		
		store.destroy();
		opened = false;
	}
}
