/*
 * Checkable item whose label is its value's toString, with 4-pixel padding and the theme's text
 * background. A key release, or a pointer event of type 8 with no command, toggles it. Without a
 * ViewBinder group the checked flag is stored locally. With a group, only an unchecked-to-checked
 * change is forwarded to the group's setView, and the flag itself changes through setGroup.
 */
package unnamed;

public class CheckBoxItem extends Component implements EventHandler
{
	private int type;
	private int padX;
	private int padY;
	private Object value;
	private boolean checked;
	private ViewBinder group;

	public CheckBoxItem(final Object value, final byte b)
	{
		this((Object) value);
	}

	public CheckBoxItem(final Object value)
	{
		this.checked = false;
		this.value = null;
		this.type = 1;
		new EmptyCommand("Select");
		new EmptyCommand("Unselect");
		this.type = 2;
		this.value = value;
		this.padX = 4;
		this.padY = 4;
		this.addValueListener(this);
		this.setBackground(Theme.getLookAndFeel().getTextBackground());
	}

	public final int getType()
	{
		return this.type;
	}

	public final int getPadX()
	{
		return this.padX;
	}

	public final int getPadY()
	{
		return this.padY;
	}

	public final void setValue(final Object value)
	{
		this.value = value;
	}

	public final String getLabel()
	{
		return this.value.toString();
	}

	public final void setFont(final AbstractFont font2)
	{
		super.setFont(font2);
		// Re-measures with the new font only while the item is marked dirty.
		if (this.dirty)
		{
			this.background.measure(font2, this);
		}
	}

	public final boolean isChecked()
	{
		return this.checked;
	}

	/**
	 * Sets the flag directly with no group delegation, records the group, and refreshes the
	 * border.
	 */
	final void setGroup(final ViewBinder group, final boolean checked)
	{
		this.checked = checked;
		this.group = group;
		this.invalidateBorder();
	}

	public final void setChecked(final boolean checked)
	{
		// With a group, unchecking is ignored here and checking goes to group.setView. Without a
		// group, the flag is set directly. The border is refreshed in both cases.
		if (this.group != null)
		{
			if (!this.checked && checked)
			{
				this.group.setView(this);
			}
		}
		else
		{
			this.checked = checked;
		}
		this.invalidateBorder();
	}

	protected final boolean handleKeyReleased(final Triple triple)
	{
		this.setChecked(!this.checked);
		return false;
	}

	protected final boolean handlePointerPressed(final InputEvent inputEvent)
	{
		if (inputEvent.command == null && inputEvent.type == 8)
		{
			this.setChecked(!this.checked);
			return true;
		}
		return false;
	}

	public final void onEvent(final ValueHolder valueHolder)
	{
		this.onAction();
	}

	protected void onAction()
	{
	}
}
