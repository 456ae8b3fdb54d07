/*
 * Receives an ExpandableContainer's toggle and body-activation events.
 */
package unnamed;

public interface ExpandListener
{
    void onExpandedChanged(ExpandableContainer container, boolean expanded);

    void onCollapsed();
}
