/*
 * A button labelled with the message that hands its owner and stored MultiCodeException to
 * AppController.handlePolicyResult when it fires.
 */
package unnamed;

/**
 * A <code>HighlightButton</code> that shows the given error when activated.
 */
final class DeferredAction extends HighlightButton {

    private final MultiCodeException callback;
    private final AppController owner;

    DeferredAction(AppController owner, String message,
                   MultiCodeException callback) {
        super(message);
        this.owner = owner;
        this.callback = callback;
    }

    protected void fireAction() {
        AppController.handlePolicyResult(owner, callback);
    }
}
