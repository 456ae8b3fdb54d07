/*
 * Pairs the ordering key passed on to OrderedItem with a mutable selected flag.
 */
package unnamed;

public final class FlaggedItem extends OrderedItem {

    public boolean selected;

    public FlaggedItem(int orderKey, boolean selected) {
        super(orderKey);
        this.selected = selected;
    }
}
