/*
 * Declares two callbacks, each given the Component concerned: one for focus, one for selection
 * changes.
 */
package unnamed;

public interface ComponentListener {
    void onItemFocused(Component uiComponent);

    void onSelectionChanged(Component uiComponent);
}
