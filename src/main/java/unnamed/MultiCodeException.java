package unnamed;

/**
 * Exception carrying one or more error codes.
 */
public final class MultiCodeException extends Exception {
    /**
     * Never null after either constructor; the single-code form holds exactly one element.
     */
    public int codes[] = null;

    /**
     * Exception with a single code.
     */
    public MultiCodeException(String msg, int code) {
        super(msg);
        this.codes = new int[1];
        this.codes[0] = code;
    }

    /**
     * Exception with multiple codes.  Note they will have the
     * same message currently.
     */
    public MultiCodeException(String msg, int codes[]) {
        super(msg);
        // Copies the caller's array, so later changes to it don't show here. A null array throws
        // NullPointerException.
        this.codes = new int[codes.length];
        for (int i=0; i < codes.length; i++) {
            this.codes[i] = codes[i];
        }
    }
}
