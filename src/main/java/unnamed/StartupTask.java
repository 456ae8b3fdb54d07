package unnamed;

/**
 * Navigates to screen 12 when run.
 *
 */
final class StartupTask implements Runnable {

    /**
     * The screen number is fixed, so every run of this task goes to the same screen.
     */
    public final void run() {
        AppController.transitionTo(12);
    }
}
