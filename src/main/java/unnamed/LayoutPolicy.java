/*
 * Strategy passed to setLayout for placing child components, picking among them, hit-testing
 * points and moving focus.
 */
package unnamed;

public interface LayoutPolicy {
    void arrange(Component[] componentArr, int i, int i2, int i3, int i4, int i5);

    Component pick(Component[] componentArr, int i, Component component, int i2);

    Component hitTest(Component component, int i, int i2, int i3);

    Component nextFocus(Component component, int location);
}
