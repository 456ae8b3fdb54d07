package unnamed;

/**
 * Queued by BrowserView.setText: parses the text into a page and loads it into the view. A text
 * replaced by a later setText before this runs is skipped. A parse failure becomes the view's
 * status.
 */
final class TextLoader implements TaskHandler {
    private final BrowserView view;
    private final String text;

    TextLoader(BrowserView view, String text) {
        this.view = view;
        this.text = text;
    }

    public final void handle(SettingsStore params) {
        if (text.hashCode() != BrowserView.getTextHash(view)) {
            return;
        }

        // 0 lets the parser read on; BrowserView.invalidate turns it to 1 to cancel.
        BrowserView.loadState = 0;
        try {
            view.openPage(text);
        } catch (HtmlException e) {
            view.setStatus(e.getMessage());
        } finally {
            BrowserView.loadState = 2;
        }

        view.requestPreferredSize();
        view.repaint();
    }
}
