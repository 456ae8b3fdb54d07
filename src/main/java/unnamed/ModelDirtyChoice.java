/*
 * Drop-down that shows all its choices at once and marks its screen dirty in place of notifying
 * listeners.
 */
package unnamed;

public final class ModelDirtyChoice extends DropDownChoice
{
	private final BaseScreen model;

	public ModelDirtyChoice(final BaseScreen model, final Object[] array)
	{
		super(array);
		this.model = model;
		this.setVisibleRows(array.length);
	}

	protected final void notifyListeners()
	{
		this.model.setDirty(true);
	}
}
