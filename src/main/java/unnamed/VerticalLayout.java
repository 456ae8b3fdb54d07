/*
 * Layout policy that stacks visible children top to bottom and moves focus between them in list
 * order. arrange sets the bounds. pick, hitTest and nextFocus choose a child for a direction code:
 * 6 and 1 step forward and back, and 16 and 32 scan down and up by position.
 */
package unnamed;

public class VerticalLayout implements LayoutPolicy
{

    private VerticalLayout()
    {
        
    }
    
    public void arrange(Component[] components, int count, int x, int y, int width, int height)
    {
        int yPos = y;
        for(int i = 0; i < count; i++)
        {
            Component comp = components[i];
            if(comp.isVisible())
            {
                int border = comp.decorator == null ? 0 : comp.decorator.getBorderWidth();
                if(i > 0)
                {
                    // Each later row goes below the nearest earlier visible component, found by
                    // walking back through the array. If index 0 is reached and is still hidden,
                    // the row restarts at y. Example with y 0: a first child of height 20 and no
                    // border sits at 0, so the next one starts at 0 + 20 + 0 + 0 = 20.
                    int prevIndex = i - 1;
                    Component prevComp = components[prevIndex];
                    for(; !prevComp.isVisible() && prevIndex > 0; prevComp = components[prevIndex])
                    {
                        prevIndex--;
                    }
    
                    if(prevComp.isVisible())
                    {
                        int insets = prevComp.decorator == null ? 0 : prevComp.decorator.getBorderWidth();
                        yPos = prevComp.y + prevComp.height + y + insets;
                    } else
                    {
                        yPos = y;
                    }
                }
                int compHeight = comp.getPreferredHeight();
                // Constraint 100 stretches the component to fill the rest of the height, never
                // below its preferred height.
                if(comp.constraint == 100)
                    compHeight = Math.max(compHeight, height - (yPos + (border << 1) + y));
                // Constraint 200 spans the full width minus the border on both sides and ignores
                // x. Otherwise border plus x is taken from both sides, since + binds before <<;
                // for example, width 240, border 2 and x 4 give 240 - 12 = 228.
                if(comp.constraint == 200)
                    comp.setBounds(border, yPos + border, width - (border << 1), compHeight);
                else
                    comp.setBounds(border + x, yPos + border, width - (border + x << 1), compHeight);
            }
        }
    }

    public Component pick(Component elems[],int count, Component comp, int direction)
    {
        // Finds comp's position and steps one place forward for 6 or back for 1. It recurses past
        // children that are not focusable or are hidden, and gives null once the step leaves the
        // array or for any other direction. If comp is absent, direction 6 starts at index 0.
        int previndex = -1;
        for(int i = 0; i < count; i++)
        {
            if(elems[i] == comp)
            {
                previndex = i;
                break;
            }
        }

        int index = -1;
        if(direction == 6)
            index = previndex + 1;
        else
        if(direction == 1)
            index = previndex - 1;
        if(count > 0 && index >= 0 && index < count)
        {
            Component nextComp = elems[index];
            if(nextComp.focusable && nextComp.isVisible())
                return nextComp;
            else
                return pick(elems, count, nextComp, direction);
        } else
        {
            return null;
        }
    }

    public Component hitTest(Component cont, int direction, int mx, int my)
    {
        // Direction 16 scans downward from my, and 32 scans upward, one pixel row at a time, for
        // the first child under column mx. Without a hit, or for any other direction, the
        // currently focused child is returned.
        if(cont.children != null && cont.childCount > 0)
            if(direction == 16)
            {
                for(int screeny = my; screeny < cont.height; screeny++)
                {
                    Component child = cont.getComponentAt(mx, screeny);
                    if(child != null)
                        return child;
                }

            } else
                if(direction == 32)
                {
                    for(int screeny = my; screeny >= 0; screeny--)
                    {
                        Component child = cont.getComponentAt(mx, screeny);
                        if(child != null)
                            return child;
                    }

                }
        return cont.focusedChild;
    }

    public Component nextFocus(Component cont, int direction)
    {
        // Direction 1 picks the last focusable child and 6 the first; visibility is not checked
        // here.
        if(cont.children != null && cont.childCount > 0)
            if(direction == 1)
            {
                for(int i = cont.childCount - 1; i >= 0; i--)
                {
                    if(cont.children[i].focusable)
                        return cont.children[i];
                }

            } else
            if(direction == 6)
            {
                for(int i = 0; i < cont.childCount; i++)
                {
                    if(cont.children[i].focusable)
                        return cont.children[i];
                }

            }
        return cont.focusedChild;
    }

    /**
     * The byte argument is ignored; this is the only public way to create the layout.
     */
    public VerticalLayout(byte b)
    {
        this();
    }
}
