package unnamed;

/**
 * Thrown by RecordSerializer and the object stores when an object cannot be written or rebuilt
 * (I/O failure, unknown class, no public no-argument constructor, unknown type tag).
 */
public class SerializationException2 extends SerializationException {
    public SerializationException2() {
        super();
    }

    public SerializationException2(String message) {
        super(message);
    }
}
