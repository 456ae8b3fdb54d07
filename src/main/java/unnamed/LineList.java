package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The LineBox lines of a box, in order from the top.
 */
public final class LineList
{
    /** The lines. */
    public final Vector items = new Vector();

    /**
     * Appends an empty line and returns it.
     */
    public final LineBox addLine()
    {
        LineBox line = new LineBox();
        items.addElement(line);
        return line;
    }

    public final LineBox newLine()
    {
        return addLine();
    }

    public final LineBox lineAt(int index)
    {
        return (LineBox) items.elementAt(index);
    }

    public final LineBox getLine(int index)
    {
        return lineAt(index);
    }

    public final int size()
    {
        return items.size();
    }

    public final Enumeration elements()
    {
        return items.elements();
    }

    public final void clear()
    {
        items.removeAllElements();
    }

    /**
     * Sums the line heights. A line without items counts one font height of the state, as paint
     * advances it.
     */
    public final int measureHeight(RenderState state)
    {
        int height = 0;
        for (int i = 0; i < size(); i++)
        {
            LineBox line = lineAt(i);
            height += line.children.size() == 0 ? state.getFont().getHeight() : line.height;
        }
        return height;
    }

    public final int maxLineWidth()
    {
        int width = 0;
        for (int i = 0; i < size(); i++)
        {
            width = Math.max(width, lineAt(i).width);
        }
        return width;
    }

    /**
     * Tests the point against each painted line. A line's ascent holds its top in the upper 16
     * bits and its left edge in the lower 16, as FlowContainer.paint records them.
     */
    public final boolean contains(int x, int y)
    {
        for (int i = 0; i < size(); i++)
        {
            LineBox line = lineAt(i);
            int top = line.ascent >> 16;
            int left = line.ascent & 0xFFFF;
            if (x >= left && x < left + line.width && y >= top && y < top + line.height)
            {
                return true;
            }
        }
        return false;
    }
}
