package unnamed;

/**
 * Content encryption or decryption failed. Unchecked, since Serializer2.encode and decode run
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
