package unnamed;

/**
 * Layout policy that places up to six children in one row,
 * each with the same width.
 */
final class EqualWidthLayout implements LayoutPolicy {

    public final Component hitTest(Component component, int x, int y, int flags) {
        return null;
    }

    public final Component nextFocus(Component component, int direction) {
        return null;
    }

    /**
     * Only the first six children get bounds; any further children keep whatever bounds they had.
     */
    public final void arrange(Component[] children, int count, int x, int y, int width, int height) {
        if (count > 0 && width > 0) {

            /* Same width per each button cell. */
            int cells = Math.min(6, count);
            // Integer division drops the remainder, e.g. width 100 over 3 cells gives 33 each and
            // leaves 1 pixel unused on the right.
            int cellWidth = width / cells;

            /* Loop through all children. */
            int left = 0;
            for (int index = 0; index < cells; ++index) {
                Component child = children[index];
                // Positions start at 0, not at the x and y passed in.
                child.setBounds(left, 0, cellWidth, child.getPreferredHeight());
                left += cellWidth; 
            } 
        } 
    }

    public final Component pick(Component[] children, int count, Component current, int direction) {
        return null;
    } 
}
