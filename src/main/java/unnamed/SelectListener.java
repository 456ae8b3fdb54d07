package unnamed;

/**
 * Told when a Selectable it was added to is selected. LinkItem.select calls it.
 */
public interface SelectListener
{
    void onSelect(Selectable selected);
}
