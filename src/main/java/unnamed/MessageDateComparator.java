package unnamed;

import java.util.Date;

/**
 * Comparator for sorting Message objects by date. Allows most recent at the top. 
 */
final class MessageDateComparator implements Comparator {
    
    
    /**
     * @see Comparator#compare(Object, Object)
     */
    public final int compare(Object obj1, Object obj2) {

        if (!(obj1 instanceof SyncItem)) {
            throw new IllegalArgumentException("obj1 must be of type Message");
        }

        if (!(obj2 instanceof SyncItem)) {
            throw new IllegalArgumentException("obj2 must be of type Message");
        }

        // Get the message times

        Date date1 = ((SyncItem)obj1).getDate();
        Date date2 = ((SyncItem)obj2).getDate();

        // A missing date counts as time 0. Undated items therefore sort after every item dated
        // after the epoch.
        long time1 = 0;
        long time2 = 0;

        if (date1 != null) {
            time1 = date1.getTime();
        }

        if (date2 != null) {
            time2 = date2.getTime();
        }

        // Compare for order - note that the more recent messages
        // appear at the top
        
        if (time1 > time2) {
            return -1;
        }

        if (time1 < time2) {
            return 1;

        }

        
        // When the times are equal, the higher recurrence comes first. Only equal time and equal
        // recurrence give 0.
        int recurrence1 = ((SyncItem)obj1).getRecurrence();
        int recurrence2 = ((SyncItem)obj2).getRecurrence();
        
        if (recurrence1 > recurrence2) {
            return -1;
        }

        if (recurrence1 < recurrence2) {
            return 1;

        }
        
        return 0; // obj1 and obj2 are equal
    }
    
}
