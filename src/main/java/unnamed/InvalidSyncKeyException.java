package unnamed;

/**
 * Encapsulates an invalid sync key sent by the server for a particular collection.
 *
 */
public final class InvalidSyncKeyException extends SyncException {
	/**
	 * Collection type
	 */
	public int type;

	/**
	 * Collection id
	 */
	public String id;
	
	/**
	 * Constructs the invalid key exception with parameters from the specified collection
	 * @param syncCollection
	 */
	public InvalidSyncKeyException(final SyncCollection syncCollection) {
		// Type 1 gives the contacts code and type 2 the calendar code. Any other type gives the
		// email code.
		super("Server reported invalid synchronization key for collection " + syncCollection.getName() + ".  Reset the collection to continue synchronizing.", 
				false, 
				syncCollection.getType() == 1 ? ErrorCodes.CODE_INVALID_SYNC_KEY_CONTACTS.intValue() : syncCollection.getType() == 2 ? ErrorCodes.CODE_INVALID_SYNC_KEY_CALENDAR.intValue() : ErrorCodes.CODE_INVALID_SYNC_KEY_EMAIL.intValue());
						
		// Type and id are kept so that the caller can reset this collection.
		this.type = syncCollection.getType();
		this.id = syncCollection.getCollectionId();
	}
	
}
