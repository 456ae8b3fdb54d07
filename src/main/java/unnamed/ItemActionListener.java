/*
 * Defines a callback for UI items: handleButtonPress receives the activated component, next to
 * three yes/no capability queries.
 */
package unnamed;

public interface ItemActionListener {
    boolean canOpenMessage();

    boolean canShowMenu();

    boolean canRefresh();

    boolean handleButtonPress(Component component);
}
