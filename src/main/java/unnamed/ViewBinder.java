package unnamed;

/**
 * Keeps one CheckBoxItem of a radio group checked: checking an item through the group unchecks
 * the one checked before.
 */
public final class ViewBinder
{
	private CheckBoxItem checkedItem;

	public final void setView(final CheckBoxItem item)
	{
		if (this.checkedItem != null && this.checkedItem != item)
		{
			this.checkedItem.setGroup(this, false);
		}
		item.setGroup(this, true);
		this.checkedItem = item;
	}
}
