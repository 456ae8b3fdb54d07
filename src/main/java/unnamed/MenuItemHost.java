/*
 * A two-row drop-down whose selection changes are passed to the owning SelectModeItem's listener
 * as that item's selected mode.
 */
package unnamed;

final class MenuItemHost extends DropDownChoice
{
    private final SelectModeItem owner;

    public MenuItemHost(SelectModeItem owner, final String[] options)
    {
        super(options);
        this.owner = owner;
        this.setVisibleRows(2);
    }

    public final void setColor(final int index, final int color)
    {
        super.optionList.setColor(index, color);
    }

    protected final void notifyListeners()
    {
        SelectModeItem.getListener(this.owner).setSelectionMode(this.owner.getSelectedMode());
    }
}
