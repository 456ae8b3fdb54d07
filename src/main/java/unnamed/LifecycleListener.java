package unnamed;

/**
 * A <code>LifecycleListener</code> receives lifecycle events.
 */
public interface LifecycleListener {
    /**
     * Pauses this lifecycle listener.
     */
    void pause();

    /**
     * Resumes this lifecycle listener.
     */
    void resume();

    /**
     * Unlike pause and resume, these three each take an OutgoingMessage argument.
     */
    void onStart(OutgoingMessage message);

    void onStop(OutgoingMessage message);

    void onUpdate(OutgoingMessage message);
}
