package unnamed;

/**
 * The licence dialog's Yes button: it leaves the dialog for the registration form
 */
final class ActivityTimeoutTask
    extends HighlightButton {

    ActivityTimeoutTask( String message ) {
        super( message );
    }

    /**
     * Marks the dialog inactive first, so the options (state 7) can be entered, then opens the
     * registration form there.
     */
    protected final void fireAction() {
        AppController.getConfirmScreen().isActive = false;
        AppController.transitionTo( 7 );
        AppController.optionsOf( AppController.getInstance() ).showRegister();
    }
}
