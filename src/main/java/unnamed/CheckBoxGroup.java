/*
 * Builds one unchecked CheckBoxItem per label and listens to each of them. Any item change becomes
 * a call to onAction, which does nothing here and is meant for subclasses.
 */
package unnamed;

public class CheckBoxGroup extends Component implements EventHandler
{
	public CheckBoxGroup(final String[] array)
	{
		for (int i = 0; i < array.length; ++i)
		{
			final CheckBoxItem checkBoxItem = new CheckBoxItem(array[i]);
			final Component checkBoxItem2 = checkBoxItem;
			checkBoxItem.setChecked(false);
			checkBoxItem2.addValueListener(this);
			this.add(checkBoxItem2);
		}
		this.requestPreferredSize();
	}

	/**
	 * n is the label's position, because items are added in label order. Other items are left as
	 * they are.
	 */
	public final void select(final int n)
	{
		((CheckBoxItem) this.getChildren()[n]).setChecked(true);
	}

	public final boolean isSelected(final int n)
	{
		return ((CheckBoxItem) this.getChildren()[n]).isChecked();
	}

	public final void onEvent(final ValueHolder valueHolder)
	{
		this.onAction();
	}

	protected void onAction()
	{
	}
}
