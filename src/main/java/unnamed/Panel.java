/*
 * Focusable block that stacks a header and a footer TitledItem with fixed-height spacers between
 * them, over a DividerPainter background that reads the footer's position. setFooter swaps the
 * footer while keeping its place in the child order. A pointer release with data2 of 8 and data1
 * other than 32 goes to the registered listener as a button press.
 */
package unnamed;

public final class Panel extends Component
{
    private TitledItem header;
    private TitledItem footer;
    private ItemActionListener listener;
    private Component current;

    public Panel()
    {
        header = new TitledItem();
        footer = new TitledItem();
        setFocusable(true);
        setGap(3, 0);
        setColor(7, 0xCCCCCC);
        setBackground(new DividerPainter(this));

	// The spacers cannot take focus, so traversal moves only among the real items. Their heights
	// are 3, 3 and 4 pixels; getHeaderHeight adds the same 3 as the top spacer.
	Component topSpacer;
        (topSpacer = new Component()).setFocusable(false);
        topSpacer.setColor(7, -1);
        topSpacer.setPreferredSize(20, 3);
        add(topSpacer);
        add(header);

	Component middleSpacer;
        (middleSpacer = new Component()).setFocusable(false);
        middleSpacer.setColor(7, -1);
        middleSpacer.setPreferredSize(20, 3);
        add(middleSpacer);
        add(footer);

	Component bottomSpacer;
        (bottomSpacer = new Component()).setFocusable(false);
        bottomSpacer.setColor(7, -1);
        bottomSpacer.setPreferredSize(20, 4);
        add(bottomSpacer);
    }

    public final TitledItem getFooter()
    {
        return footer;
    }

    public final TitledItem getHeader()
    {
        return header;
    }

    /**
     * Puts the given item in the footer's place and lays the panel out again.
     */
    public final void setFooter(TitledItem item)
    {
        if(item != footer)
        {
            // The index is read before removal so the new item takes the old footer's slot. With
            // children top spacer, header, middle spacer, footer and bottom spacer, the footer is
            // at 3, so the new item goes in at 3, ahead of the bottom spacer.
            int index = indexOf2(footer);
            remove2(footer);
            insert2(item, index, -1);
            footer = item;
        }
        // Sizing and layout run even when the same item is passed, so setFooter(getFooter())
        // refreshes the layout after the footer's contents change.
        footer.requestPreferredSize();
        requestPreferredSize();
        relayout();
    }

    /**
     * The top of the footer, where the divider below the header is drawn.
     */
    static int dividerTop(Panel panel)
    {
        // Gives a meaningful value only after layout has placed the footer.
        return panel.footer.getY();
    }

    public final int getHeaderHeight()
    {
        return header.getHeight() + 3;
    }

    public final void setListener(ItemActionListener itemactionlistener)
    {
        listener = itemactionlistener;
    }

    public final void setCurrent(Component component)
    {
        current = component;
    }

    public final Component getCurrent()
    {
        return current;
    }

    protected final boolean handlePointerReleased(InputEvent event)
    {
        // Without a listener, every release goes to the default handling.
        if(listener == null)
            return super.handlePointerReleased(event);
        if(event.data2 == 8 && event.data1 != 32)
        {
            listener.handleButtonPress(this);
            return true;
        } else
        {
            return super.handlePointerReleased(event);
        }
    }
}
