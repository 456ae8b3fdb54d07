package unnamed;

/**
 * The answer to a warning popup: its yes and its no soft key.
 */
public interface SoftKeyListener {
    void onWarningYes();

    void onWarningNo();
}
