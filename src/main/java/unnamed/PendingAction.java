package unnamed;

/**
 * Each action gets its own new tooltip popup, and state starts at 0.
 */
final class PendingAction {
    public int state;
    public ScrollingPopup popup;
    public Component panel;
    public String message;

    public PendingAction(Component component, String message) {
        this.state = 0;
        this.popup = null;
        this.panel = null;
        this.message = null;
        this.state = 0;
        this.popup = new ScrollingPopup(true);
        this.panel = component;
        this.message = message;
    }
}
