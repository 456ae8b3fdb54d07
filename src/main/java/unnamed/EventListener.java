/*
 * Callbacks that receive IdentifiedRecord events and a notice that the source closed.
 */
package unnamed;

public interface EventListener {

    public void onEvent(IdentifiedRecord event);

    public void onClosed();
}
