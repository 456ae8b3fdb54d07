package unnamed;

/**
 * Button action that navigates and notifies the owning compose view.
 */
final class ExecuteAction extends HighlightButton {

    private final ComposeView view;

    ExecuteAction(ComposeView view, String text) {
        super(text);
        this.view = view;
    }

    /**
     * Navigates first, then flags the owning view through ComposeView.markDirty.
     */
    protected final void fireAction() {
        AppController.navigate(13);
        ComposeView.markDirty(view);
    }
}
