package unnamed;

/**
 * Orders two objects for MergeSort.
 */
public interface Comparator
{
    /**
     * Returns -1, 0 or 1 when the first object sorts before, with or after the second.
     */
    int compare(Object obj1, Object obj2);
}
