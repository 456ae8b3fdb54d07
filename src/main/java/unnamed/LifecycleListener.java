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
     * Unlike pause and resume, these three each take a Message2 argument.
     */
    void onStart(Message2 message);

    void onStop(Message2 message);

    void onUpdate(Message2 message);
}
