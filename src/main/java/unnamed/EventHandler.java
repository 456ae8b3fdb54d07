package unnamed;

/**
 * Receives the value events of a component: kind 1 when a pointer is released on the focused
 * leaf, kind 2 when a key press fires it.
 */
public interface EventHandler {
    void onEvent(ValueHolder e);
}
