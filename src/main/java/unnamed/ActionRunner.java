package unnamed;

/**
 * Runs action associated with a HighlightButton.
 */
final class ActionRunner implements Runnable {

    private final HighlightButton action;

    ActionRunner(HighlightButton button) {
        action = button;
    }


    /**
     * Wraps fireAction so a button can be passed where a Runnable is expected.
     */
    public final void run() {
        /* Run button's fireAction method. */
        action.fireAction(); 
    } 
}
