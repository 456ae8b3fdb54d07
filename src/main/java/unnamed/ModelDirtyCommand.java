/*
 * TimeValue over account settings that marks its schedule screen dirty whenever the value reports
 * a change.
 */
package unnamed;

final class ModelDirtyCommand extends TimeValue
{
	private final SyncScheduleScreen model;

	ModelDirtyCommand(final SyncScheduleScreen model, final AccountSettings accountSettings)
	{
		super(accountSettings);
		this.model = model;
	}

	public final void notifyChanged()
	{
		this.model.setDirty(true);
	}
}
