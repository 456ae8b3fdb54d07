/*
 * Layout for a ProgressBar. In the animated style, only the track is placed, 20 wide at the bar's
 * shimmer offset and at its preferred height. Otherwise the first getBarCount children are stacked
 * by the inherited vertical arrangement. Hit testing and focus moves return the container's
 * focused child, and pick never selects anything.
 */
package unnamed;

final class ToolbarLayout extends VerticalLayout
{
    private final ProgressBar container;

    private ToolbarLayout(ProgressBar container, byte dummy)
    {
        super((byte) 0);
        this.container = container;
    }

    public final Component hitTest(Component container, int x, int y, int event)
    {
        return container.getFocusedChild();
    }

    public final Component nextFocus(Component current, int direction)
    {
        return current.getFocusedChild();
    }

    public final void arrange(Component[] children, int count, int x, int y, int width, int height)
    {
        if (this.container.type == ProgressBar.STYLE_ANIMATED)
        {
            ProgressBar.getTrack(this.container).setBounds(this.container.shimmerOffset, 0, 20,
                    ProgressBar.getTrack(this.container).getPreferredHeight());
        }
        else
        {
            super.arrange(children, ProgressBar.getBarCount(this.container), x, y, width, height);
        }

    }

    public final Component pick(Component[] component, int x, Component previous, int event)
    {
        return null;
    }

    ToolbarLayout(ProgressBar container)
    {
        this(container, (byte) 0);
    }
}
