package unnamed;

/**
 * The serialization failure as the stores and StreamSerializable classes name it; the same
 * failure as the monitor API's.
 */
public class SerializationException extends com.melreno.bramble.monitor.api.storage.SerializationException {
    public SerializationException() {
        super();
    }

    public SerializationException(String message) {
        super(message);
    }
}
