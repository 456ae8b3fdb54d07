package unnamed;

/**
 * Failure of an object store (KeyedRecordStore and the stores built on it). It is a StoreException,
 * the name the controller and the outgoing state catch it under.
 */
public class DataStoreException extends StoreException {
    public DataStoreException() {
        super();
    }

    public DataStoreException(String message) {
        super(message);
    }
}
