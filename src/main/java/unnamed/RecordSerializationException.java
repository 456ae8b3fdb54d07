package unnamed;

/**
 * Thrown by RecordSerializer and the object stores when an object cannot be written or rebuilt
 * (I/O failure, unknown class, no public no-argument constructor, unknown type tag).
 */
public class RecordSerializationException extends SerializationException {
    public RecordSerializationException() {
        super();
    }

    public RecordSerializationException(String message) {
        super(message);
    }
}
