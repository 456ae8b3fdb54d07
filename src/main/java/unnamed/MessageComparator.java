/*
 * Orders SyncItem objects by their recurrence value, highest first, for use wherever a Comparator
 * is accepted; any argument that is not a SyncItem raises IllegalArgumentException.
 */
package unnamed;

final class MessageComparator implements Comparator
{
    MessageComparator()
    {
    }

    public final int compare(Object obj1, Object obj2)
    {
        if(!(obj1 instanceof SyncItem))
        {
            throw new IllegalArgumentException("obj1 must be of type Message");
        }
        if(!(obj2 instanceof SyncItem))
        {
            throw new IllegalArgumentException("obj2 must be of type Message");
        }

        int recurrence1 = ((SyncItem)obj1).getRecurrence();
        int recurrence2 = ((SyncItem)obj2).getRecurrence();

        // The result is reversed from natural order, so recurrence 5 against 2 returns -1 and
        // sorts first; equal values return 0.
        if(recurrence1 > recurrence2)
        {
            return -1;
        }
        if(recurrence1 < recurrence2)
        {
            return 1;
        }
        return 0;
    }

}
