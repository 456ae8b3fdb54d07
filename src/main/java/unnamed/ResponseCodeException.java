package unnamed;

/**
 * A ResponseCodeException carries a response code.
 */
public final class ResponseCodeException extends Exception {
    public int code;

    /**
     * No exception message is set; the code is a public, mutable field.
     */
    public ResponseCodeException(int responseCode) {
        this.code = responseCode;
    }
}
