package unnamed;

/**
 * Content encryption or decryption failed. Unchecked, since RecordSerializer.encode and decode run
 * the cipher without declaring it.
 */
public class CryptoException extends RuntimeException {
    public CryptoException() {
        super();
    }

    public CryptoException(String message) {
        super(message);
    }
}
