package unnamed;

/**
 * A convenience class that extends CheckBoxItem and sets the owning
 * screen's dirty flag when acted on.
 */
public final class DirtyOnChangeItem extends CheckBoxItem { 

    private final BaseScreen owner3;

    /**
     * Construct the item; the options value is not used.
     */
    public DirtyOnChangeItem(BaseScreen owner, String label, byte options) {
        super(label);
        this.owner3 = owner;
    }

    /**
     * Construct the item with no options
     */
    public DirtyOnChangeItem(BaseScreen owner, String label) {
        super(label, (byte) 0);
        this.owner3 = owner;
    }

    /**
     * Any action marks the owner dirty, even one that leaves the value unchanged.
     */
    protected final void onAction() {
        owner3.setDirty(true);
    }

}
