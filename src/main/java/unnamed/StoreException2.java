package unnamed;

/**
 * Failure of an object store (KeyedRecordStore and the stores built on it). It is a StoreException,
 * the name the controller and the outgoing state catch it under.
 */
public class StoreException2 extends StoreException {
    public StoreException2() {
        super();
    }

    public StoreException2(String message) {
        super(message);
    }
}
