/*
 * Abstract list-row component that declares row height, text, selection, input and button
 * handling, and whether the row allows a menu, opening a message or a refresh. Subclasses supply
 * every behaviour.
 */
package unnamed;

public abstract class UiListItem
    extends Component
    implements ItemActionListener
    {
    public abstract void invalidate();

    public abstract int getRowHeight();

    public abstract Token getModel();

    public abstract void setRowHeight(int val);

    public abstract void setText(String val);

    public abstract void setSelectedIndex(int val);

    public abstract void handleEvent(InputEvent val);

    public abstract boolean isFocusable2();

    public abstract boolean isSelectable();

    public abstract boolean handleButtonPress(Component val);

    public abstract boolean canShowMenu();

    public abstract boolean canOpenMessage();

    public abstract boolean canRefresh();
    }
