/*
 * Lays out children centered within a width: in one horizontal row when they fit, otherwise
 * stacked vertically, each centered on the middle. Each layout pass sets orientation to 0 for a
 * row or 1 for a stack, and nextFocus and pick read it. In a row, codes 5 and 2 step forward and
 * back; in a stack, codes 6 and 1 do. Both ends wrap around. Until a layout has run, orientation
 * is 0.
 */
package unnamed;

public final class CenteredRowLayout implements LayoutPolicy
{
	private int orientation;

	public CenteredRowLayout()
	{
		this.orientation = 0;
	}

	/**
	 * Ignores the direction and coordinates and returns the first child, or null when there are no
	 * children.
	 */
	public final Component hitTest(Component component, int direction, final int n2, final int n3)
	{
		if (component != null && component.children != null && component.children.length > 0)
		{
			return component.children[0];
		}
		return null;
	}

	public final Component nextFocus(final Component component, final int n)
	{
		if (component != null)
		{
			if (component.children != null && component.getChildren().length > 0)
			{
				int i;
				int n2;
				// Finds the focused child's index. If no child is focused the index stays -1, so
				// stepping forward lands on 0 and stepping back wraps to the last child.
				for (i = 0, n2 = -1; n2 == -1 && i < component.getChildren().length; ++i)
				{
					if (component.getFocusedChild() == component.getChildren()[i])
					{
						n2 = i;
					}
				}
				if ((this.orientation == 0 && n == 5) || (this.orientation == 1 && n == 6))
				{
					if ((n2 = n2 + 1) >= component.getChildren().length)
					{
						n2 = 0;
					}
					return component.getChildren()[n2];
				}
				if ((this.orientation == 0 && n == 2) || (this.orientation == 1 && n == 1))
				{
					if ((n2 = n2 - 1) < 0)
					{
						n2 = component.getChildren().length - 1;
					}
					return component.getChildren()[n2];
				}
			}
			return component.getFocusedChild();
		}
		return null;
	}

	/**
	 * Takes the same wrapping step as nextFocus, but over the given array and from the given
	 * component. Returns null for a null array or for any other code.
	 */
	public final Component pick(final Component[] array, final int n, final Component component, final int n2)
	{
		Component next;
		if (array != null)
		{
			int i;
			int n4;
			for (i = 0, n4 = -1; n4 == -1 && i < array.length; ++i)
			{
				if (component == array[i])
				{
					n4 = i;
				}
			}
			if ((this.orientation == 0 && n2 == 5) || (this.orientation == 1 && n2 == 6))
			{
				if ((n4 = n4 + 1) >= array.length)
				{
					n4 = 0;
				}
				next = array[n4];
			}
			else if ((this.orientation == 0 && n2 == 2) || (this.orientation == 1 && n2 == 1))
			{
				if ((n4 = n4 - 1) < 0)
				{
					n4 = array.length - 1;
				}
				next = array[n4];
			}
			else
			{
				next = null;
			}
		}
		else
		{
			next = null;
		}
		return next;
	}

	public final void arrange(final Component[] array, final int n, final int n2, final int n3, final int n4, final int n5)
	{
		this.layoutCenteredWrapped(array, n, n2, n3, n4, n5, true);
	}

	/**
	 * Returns the height used. For a row this is n3 above and below the tallest item; for a stack
	 * it is n3 plus each visible item's height and n3. When b2 is false, orientation and the
	 * height are still computed but no bounds are set.
	 */
	public final int layoutCenteredWrapped(final Component[] array, final int n, int n2, final int n3, final int a, final int b, boolean b2)
	{
		int n4;
		if (array != null && n > 0)
		{
			n4 = (int)Math.floor(a / 2);
			int n5 = 0;
			int n6 = 0;
			for (int i = 0; i < n; ++i)
			{
				if (array[i].isVisible())
				{
					n5 += array[i].getPreferredWidth();
					++n6;
				}
			}
			// Example: visible widths 50, 60 and 70 in a width of 220 total 240 with a gap of 30.
			// The gap then shrinks one step at a time until the row fits at 20. If the row still
			// overflows at gap 10, the items stack.
			final int n7 = 30;
			int n8;
			// shrink the gap between items until the row fits or the gap reaches 10
			for (n8 = n5 + 30 * (n6 - 1), n2 = n7; n8 > a && n2 > 10; n8 = n5 + (--n2) * (n6 - 1))
			{
			}
			if (n8 > a)
			{
				// does not fit in one row: stack the items vertically, each centered
				this.orientation = 1;
				b2 = b2;
				final int a2 = a;
				final int n9 = n3;
				final int n10 = n;
				final Component[] array2 = array;
				// Each item's left edge is half the width minus half its own width, shifted right
				// by its border width. n3 serves as both the top margin and the vertical gap.
				final int n11 = (int)Math.floor(a2 / 2);
				int n12 = n9;
				for (int j = 0; j < n10; ++j)
				{
					if (array2[j].isVisible())
					{
						final int n13 = (array2[j].decorator == null) ? 0 : array2[j].decorator.getBorderWidth();
						final int n14 = n11 - (int)Math.floor(array2[j].getPreferredWidth() / 2);
						if (b2)
						{
							array2[j].setBounds(n14 + n13, n12, array2[j].getPreferredWidth(), array2[j].getPreferredHeight());
						}
						n12 += array2[j].getPreferredHeight() + n3;
					}
				}
				return n12;
			}
			this.orientation = 0;
			// Centers the whole row. With width 220 and a row width of 220, the first item starts
			// at 110 - 110 = 0.
			int n15 = n4 - (int)Math.floor(n8 / 2);
			int n16 = n3;
			int n17 = 0;
			for (int k = 0; k < n; ++k)
			{
				if (array[k].isVisible())
				{
					final int n18 = (array[k].decorator == null) ? 0 : array[k].decorator.getBorderWidth();
					if (b2)
					{
						array[k].setBounds(n15 + n18, n16, array[k].getPreferredWidth(), array[k].getPreferredHeight());
					}
					n15 += array[k].getPreferredWidth() + n2;
					n17 = Math.max(n17, array[k].getPreferredHeight());
				}
			}
			n4 = n3 + n17 + n3;
		}
		else
		{
			// With no array or no items, the fallback b is returned and orientation keeps its
			// previous value.
			n4 = b;
		}
		return n4;
	}
}
