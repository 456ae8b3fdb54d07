package unnamed;

/**
 * A StoreException2 raised by the RMS object store.
 */
public class ObjectStoreException extends StoreException2 {
    public ObjectStoreException() {
        super();
    }

    public ObjectStoreException(String message) {
        super(message);
    }
}
