package unnamed;

/**
 * Failure of an object store (RecordStore3 and the stores built on it).
 */
public class StoreException2 extends Exception {
    public StoreException2() {
        super();
    }

    public StoreException2(String message) {
        super(message);
    }
}
