/*
 * Collapsible component made of a header row and an indented body. The header is always laid out
 * and painted, the body only while expanded. A toggle, from setExpanded or from a key release or
 * pointer event on the focused header, flips the flag and tells each listener. relayout then
 * recomputes the preferred height. Activating the focused body instead sends onCollapsed to the
 * listeners.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ExpandableContainer extends Component
{
    private Component header;
    private Component body;
    private Vector listeners;
    private int indent;
    private boolean expanded;

    public ExpandableContainer(String label, String avatarPath, Component body)
    {
        this(new FolderRow(label, avatarPath, (byte) 0), body);
        // The FolderRow header registers itself as a listener, so it sees every toggle. getLabel
        // depends on the header being a FolderRow.
        addListener((ExpandListener) header);
    }

    private ExpandableContainer(Component header, Component body)
    {
        indent = 15;
        setGap(0, 0);
        this.header = header;
        this.body = body;
        listeners = new Vector();
        setLayout(null);
        // Starts collapsed, so the preferred size is that of the header alone.
        setPreferredSize(header.getPreferredWidth(), header.getPreferredHeight());
        add(header);
        add(body);
    }

    public final void setExpanded(boolean value)
    {
        if (value != expanded)
        {
            toggle();
        }
    }

    protected final void doLayout(int width, int height)
    {
        if (parent != null && body != null && header != null)
        {
            int height1 = header.getPreferredHeight();
            header.setBounds(0, 0, width, height1);

            if (expanded)
            {
                // The body sits below the header, shifted right by the indent of 15. While
                // collapsed, its bounds are left as they were.
                body.setBounds(indent, height1, width - indent, body.getPreferredHeight());
            }
        }
    }

    public final void relayout()
    {
        if (parent != null)
        {
            if (body != null && header != null)
            {
                // Hides or shows the body and its direct children together. For example, a header
                // 30 high and a body 100 high give a preferred height of 130 when expanded and 30
                // when collapsed.
                int children = expanded ? 1 : 0;
                body.setVisible(children == 1);
                setChildrenVisible(body, children == 1);
                computePreferredSize();
                int height = header.getPreferredHeight();

                if (!expanded)
                {
                    setPreferredSize(getPreferredWidth(), height);
                }
                else
                {
                    setPreferredSize(getPreferredWidth(), height + body.getPreferredHeight());
                }
            }

            super.relayout();
        }
    }

    private static void setChildrenVisible(Component component, boolean visible)
    {
        Component[] children = component.getChildren();

        for (int i = 0; i < component.getChildCount(); i++)
        {
            children[i].setVisible(visible);
        }

    }

    private void toggle()
    {
        expanded = !expanded;

        // Listeners are told after the flag flips, so they receive the new state; null entries are
        // skipped.
        for (int i = 0; i < listeners.size(); i++)
        {
            if (listeners.elementAt(i) != null)
            {
                ((ExpandListener) listeners.elementAt(i)).onExpandedChanged(this, expanded);
            }
        }

        relayout();
    }

    protected final void paintChildren(Graphics g)
    {
        header.paint(g);

        if (expanded)
        {
            body.paint(g);
        }

    }

    public final void setBody(Component what)
    {
        // The old body is removed before the new one is added, so only one body is a child; the
        // size is then recomputed.
        remove2(body);
        body = what;
        add(body);
        requestPreferredSize();
        relayout();
    }

    public final void addListener(ExpandListener l)
    {
        listeners.addElement(l);
    }

    protected final void fireShow()
    {
        // On show, a collapsed container puts focus on its header, which is its only visible part.
        if (!expanded)
        {
            setFocus(header);
        }
    }

    public final boolean isExpanded()
    {
        return expanded;
    }

    protected final boolean handleKeyReleased(Triple popupResult)
    {
    	
        if (header.focused)
        {
            toggle();
        }
        else if (body.focused)
        {
            notifyListeners();
        }

        // Returns false in every branch.
        return false;
    }

    protected final boolean handlePointerPressed(InputEvent ie)
    {
        if (ie.command == null)
        {
            // Only a pointer event with no attached command and of type 8 toggles the container or
            // activates the body.
            if (ie.type == 8)
            {
                if (header.isFocused())
                {
                    toggle();
                }
                else if (body.focused)
                {
                    notifyListeners();
                }
            }
        }

        return false;
    }

    private void notifyListeners()
    {
        for (int i = 0; i < listeners.size(); i++)
        {
            if (listeners.elementAt(i) != null)
            {
                ((ExpandListener) listeners.elementAt(i)).onCollapsed();
            }
        }
    }

    protected final boolean handleTraversal(int direction)
    {
        // Direction 6 from the header moves focus into the body, and direction 1 from the body
        // moves it back to the header, both only while expanded. True is returned only when focus
        // moved this way.
        if (direction == 6 && header.isFocused())
        {
            if (expanded)
            {
                moveFocus(body, 6);
                return true;
            }
        }
        else if (direction == 1 && body.isFocused() && expanded)
        {
            moveFocus(header, 1);
            return true;
        }

        return false;
    }

    public final String getLabel()
    {
        return ((FolderRow) header).getLabel();
    }

}
