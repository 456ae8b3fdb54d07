/*
 * Settings screen with a single drop-down of five log level choices, preselected from the current
 * AppLog level and registered with the host under 36. populate and save do nothing, and the chosen
 * index is exposed through getSelectedIndex.
 */
package unnamed;

public final class LogLevelScreen extends BaseScreen
{
	private DropDownChoice levelChooser;

	public LogLevelScreen(final AccountSettings accountSettings)
	{
		super(accountSettings);
		this.levelChooser = null;
		final LogLevelScreen logLevelScreen = this;
		final LabelItem labelItem = new LabelItem("Log level: ");
		LabelItem labelItem2;
		(labelItem2 = labelItem).setFocusable(false);
		logLevelScreen.contentArea.add(labelItem2);
		logLevelScreen.levelChooser = new DropDownChoice(new String[]{"All", "Error", "Warn", "Info", "Debug"});
		logLevelScreen.levelChooser.setVisibleRows(5);
		// the list runs in the opposite order to the log level values, except "All"
		switch (AppLog.getLevel())
		{
			// Example: level 4 selects index 1, Error, and level 1 selects index 4, Debug. A level
			// outside 0 to 4 leaves the drop-down's default selection.
			case 0:
			{
				logLevelScreen.levelChooser.setSelectedIndex(0);
				break;
			}
			case 4:
			{
				logLevelScreen.levelChooser.setSelectedIndex(1);
				break;
			}
			case 3:
			{
				logLevelScreen.levelChooser.setSelectedIndex(2);
				break;
			}
			case 2:
			{
				logLevelScreen.levelChooser.setSelectedIndex(3);
				break;
			}
			case 1:
			{
				logLevelScreen.levelChooser.setSelectedIndex(4);
				break;
			}
		}
		logLevelScreen.contentArea.add(logLevelScreen.levelChooser);
		logLevelScreen.setColorRecursive(2, 16777215);
		((GameCanvasHost) AppController.getHost()).addPanel(this, 36);
	}

	protected final String getTitle()
	{
		return "Logging Options";
	}

	public final void populate(final AccountSettings accountSettings)
	{
	}

	public final void save(final AccountSettings accountSettings)
	{
	}

	/**
	 * This screen raises no warnings; LogScreen reads the choice through getSelectedIndex.
	 */
	public final String[] getWarnings()
	{
		return null;
	}

	/**
	 * Index 0 is All, and 1 to 4 run from Error to Debug, the reverse of the level values.
	 */
	public final int getSelectedIndex()
	{
		return this.levelChooser.getSelectedIndex();
	}
}
