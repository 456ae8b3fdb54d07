package unnamed;

/**
 * Exception thrown when the server indicates that a collection we asked
 * about has not been initialized with a synchronization key.
 */
public final class CollectionNotInitializedException extends SyncException {
  public int type;
  public String id;

  /**
   * Keeps the collection's type and id so a handler can find the collection named in the message.
   */
  public CollectionNotInitializedException(SyncCollection collection) {
    super("Server reported invalid synchronization key for collection " +
            collection.getName() + ".  Reset the collection to continue " +
            "synchronizing.", false);
    type = collection.getType();
    id = collection.getCollectionId();
  }
}
