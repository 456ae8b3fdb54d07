package unnamed;

/**
 * A simple class to hold data during parsings.
 */
public final class ResultHolder {
    /**
     * Public and mutable; MoveItemsCommand sets it while parsing a response.
     */
    public int kind;
}
