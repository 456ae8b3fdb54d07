package unnamed;

/**
 * A callback interface.
 */
public interface Callback {

    /**
     * Receives the Font2 result; nothing is returned.
     */
    void onResult(Font2 font2);
}
