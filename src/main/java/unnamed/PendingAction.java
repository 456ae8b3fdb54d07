package unnamed;

/**
 * Each action gets its own new Latch, and state starts at 0.
 */
final class PendingAction {
    public int state;
    public Latch latch;
    public Component component;
    public String message;

    public PendingAction(Component component, String message) {
        this.state = 0;
        this.latch = null;
        this.component = null;
        this.message = null;
        this.state = 0;
        this.latch = new Latch(false);
        this.component = component;
        this.message = message;
    }
}
