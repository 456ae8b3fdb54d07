package unnamed;

/**
 * This is a task that marks us inactive and locks the session
 */
final class ActivityTimeoutTask
    extends HighlightButton {

    ActivityTimeoutTask( String message ) {
        super( message );
    }

    /**
     * Marks the app inactive first, then locks the controller instance's session.
     */
    protected final void fireAction() {
        AppController.getConfirmScreen().isActive = false;
        AppController.optionsOf( AppController.getInstance() ).showRegister();
    }
}
