package unnamed;

/**
 * Exception that carries the offending value.
 */
public final class ValueException extends Exception {
    
    /**
     * Reported by toString. A null value prints as "null".
     */
    private String value;
    
    public ValueException(String detailMessage, String value) {
        super(detailMessage);
        this.value = value;
    }
    
    /**
     * Appends the offending value to the default description.
     */
    public final String toString() {
        return super.toString() + "\nValue: " + value;
    }
}
