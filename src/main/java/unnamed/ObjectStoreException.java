package unnamed;

/**
 * A DataStoreException raised by the RMS object store.
 */
public class ObjectStoreException extends DataStoreException {
    public ObjectStoreException() {
        super();
    }

    public ObjectStoreException(String message) {
        super(message);
    }
}
