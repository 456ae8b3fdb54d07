/*
 * Lays children side by side at equal widths with no gaps over a separator background. Adding the
 * first child measures the background again, so the container takes that child's height.
 */
package unnamed;

public final class ItemListContainer extends Component {
    public ItemListContainer() {
        setGap(0, 0);
        setLayout(new EqualWidthLayout());
        setFocusable(false);
        setBackground(new SeparatorRenderer(this));
    }

    public final void add(Component component) {
        super.add(component);
        if (getChildCount() == 1 && this.background != null) {
            this.background.measure(this.font, this);
        }
    }
}
