package unnamed;

/**
 * A serialization failure, as declared by the settings and outgoing-message writers and caught
 * around the key/value stores.
 */
public class ProtocolException2 extends SerializationException {
    public ProtocolException2() {
        super();
    }

    public ProtocolException2(String message) {
        super(message);
    }
}
