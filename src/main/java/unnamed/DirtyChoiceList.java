/*
 * Check box group that marks its screen dirty whenever any of its items changes.
 */
package unnamed;

public final class DirtyChoiceList extends CheckBoxGroup
{
	private final BaseScreen model;

	public DirtyChoiceList(final BaseScreen model, final String[] array)
	{
		super(array);
		this.model = model;
	}

	protected final void onAction()
	{
		this.model.setDirty(true);
	}
}
