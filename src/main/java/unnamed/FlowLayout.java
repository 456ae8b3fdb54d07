/*
 * Places visible children left to right and wraps to a new row when the next item would exceed the
 * available width. It also moves focus by direction codes. hitTest scans one column from a point
 * toward smaller y (code 32) or larger y (code 16). nextFocus jumps to the last focusable child
 * for code 1 or the first for code 6. pick steps to the array neighbour for codes 2 and 5 and
 * returns null for 1 and 6.
 */
package unnamed;

public final class FlowLayout implements LayoutPolicy
{
	/**
	 * Probes the column at x n2, starting at y n3. Falls back to the focused child when nothing is
	 * hit or the code is neither 32 nor 16.
	 */
	public final Component hitTest(final Component component, final int n, final int n2, final int n3)
	{
		if (component.children != null && component.childCount > 0)
		{
			Component found;
			switch (n)
			{
				case 32:
				{
					for (int j = n3; j >= 0; --j)
					{
						if ((found = component.getComponentAt(n2, j)) != null)
						{
							return found;
						}
					}
					break;
				}
				case 16:
				{
					for (int k = n3; k < component.height; ++k)
					{
						if ((found = component.getComponentAt(n2, k)) != null)
						{
							return found;
						}
					}
					break;
				}
			}
		}
		return component.focusedChild;
	}

	/**
	 * Other codes, or no focusable child, leave the focus where it is.
	 */
	public final Component nextFocus(final Component component, final int n)
	{
		if (component.children != null && component.childCount > 0)
		{
			if (n == 1)
			{
				for (int i = component.childCount - 1; i >= 0; --i)
				{
					if (component.children[i].focusable)
					{
						return component.children[i];
					}
				}
			}
			else if (n == 6)
			{
				for (int j = 0; j < component.childCount; ++j)
				{
					if (component.children[j].focusable)
					{
						return component.children[j];
					}
				}
			}
		}
		return component.focusedChild;
	}

	/**
	 * n2 is the left start of each row and also appears in stretch sizing, n3 is the top, and n4
	 * is the available width.
	 */
	public final void arrange(final Component[] array, final int n, final int n2, int n3, final int n4, final int n5)
	{
		int n6 = 0;
		int n7 = n2;
		int n8 = 0;
		int n9 = 0;
		for (int i = 0; i < n; ++i)
		{
			if (array[i].isVisible())
			{
				int n10 = array[i].getPreferredWidth();
				final int preferredHeight = array[i].getPreferredHeight();
				final int length = ((array[i].decorator == null) ? 0 : array[i].decorator.getBorderWidth());
				int n11 = 0;
				if (i > 0)
				{
					// find the nearest visible item before this one
					int n12 = i - 1;
					Component previous = array[n12];
					for (; !previous.isVisible() && n12 > 0; --n12, previous = array[n12])
					{
					}
					if (previous.isVisible())
					{
						final int length2 = ((previous.decorator == null) ? 0 : previous.decorator.getBorderWidth());
						// The right edge of the previous visible item plus n2 and its border; it
						// is used only when stretching the current item.
						n11 = previous.width + previous.x + n2 + length2;
					}
					else
					{
						n11 = n2;
					}
				}
				// n8 is the width already used in this row. An overflowing item starts a new row
				// below the tallest item so far, and an item wider than the whole width is clipped
				// to it.
				if (n8 + n10 > n4)
				{
					// wrap to the next row
					n7 = n2;
					n3 += n9;
					n8 = 0;
					n9 = 0;
					if (n10 > n4)
					{
						n10 = n4;
					}
				}
				else if (array[i].constraint == 100)
				{
					// Constraint 100 stretches the item over the rest of the row. Example: width
					// 200, n11 of 70, border 2 and n2 of 4 give max(preferred - 4, 200 - 78) =
					// 122.
					n10 = Math.max(n10 - (length << 1), n4 - (n11 + (length << 1) + n2));
				}
				if (preferredHeight > n9)
				{
					n9 = preferredHeight;
				}
				n8 += n10;
				array[i].setBounds(n7 + length, n3, n10, preferredHeight);
				n7 += n10;
			}
		}
	}

	/**
	 * Returns the neighbour of component within the first n entries. Code 2 gives the previous one
	 * and 5 the next; past either end the result is null. Any code other than 1, 2, 5 and 6
	 * returns the component itself. If component is absent, i is -1, so code 5 yields the first
	 * entry.
	 */
	public final Component pick(final Component[] array, final int n, final Component component, int n2)
	{
		int i = -1;
		for (int j = 0; j < n; ++j)
		{
			if (array[j] == component)
			{
				i = j;
				break;
			}
		}
		switch (n2)
		{
			default:
			{
				n2 = i;
				break;
			}
			case 6:
			case 1:
			{
				return null;
			}
			case 2:
			{
				n2 = i - 1;
				break;
			}
			case 5:
			{
				n2 = i + 1;
				break;
			}
		}
		if (n2 >= 0 && n2 < n)
		{
			return array[n2];
		}
		return null;
	}
}
