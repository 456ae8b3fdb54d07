package unnamed;

/**
 * Base class for items that carry a simple order value.
 */
public abstract class OrderedItem {
    /**
     * An integer value that specifies the order.
     */
    public int order;

    /**
     * Create a new OrderedItem.
     */
    public OrderedItem(int order) {
        // Any int is accepted, and order stays public and mutable.
        this.order = order;
    }
}
