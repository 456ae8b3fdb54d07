package unnamed;

/**
 * A callback interface.
 */
public interface Callback {

    /**
     * Receives the AbstractFont result; nothing is returned.
     */
    void onResult(AbstractFont font2);
}
