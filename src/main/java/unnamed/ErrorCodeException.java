package unnamed;

/**
 * An exception carrying a message and a status code.
 */
public final class ErrorCodeException extends Exception {
    private int code;

    /**
     * The code is stored as given and returned unchanged by getCode.
     */
    public ErrorCodeException(String message, int code) {
        super(message);
        this.code = code;
    }

    public final int getCode() {
        return code;
    }
}
