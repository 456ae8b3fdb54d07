/*
 * Row styled with the title background that shows one of two labels, chosen by an open flag set
 * through the ExpandListener callback, with 4-pixel padding.
 */
package unnamed;

public final class FolderRow extends Component implements ExpandListener
{
	private int padX;
	private int padY;
	private boolean open;
	private String openLabel;
	private String closedLabel;

	public FolderRow(final String text, final String text2, final byte b)
	{
		this(text, text2);
	}

	/**
	 * The first argument is the label shown while closed and the second the label shown while
	 * open.
	 */
	private FolderRow(final String closedLabel, final String openLabel)
	{
		this.openLabel = openLabel;
		this.closedLabel = closedLabel;
		this.padX = 4;
		this.padY = 4;
		this.setBackground(Theme.getLookAndFeel().getTitleBackground());
	}

	public final void onExpandedChanged(final ExpandableContainer expandableContainer, final boolean open)
	{
		this.open = open;
	}

	public final void onCollapsed()
	{
	}

	public final boolean isOpen()
	{
		return this.open;
	}

	public final int getPadX()
	{
		return this.padX;
	}

	public final int getPadY()
	{
		return this.padY;
	}

	public final String getLabel()
	{
		if (this.open)
		{
			return this.openLabel;
		}
		return this.closedLabel;
	}
}
