package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.microedition.pim.PIMItem;
import javax.microedition.pim.PIMList;

public abstract class PimItemHandler extends TokenHandler {

    public abstract void importItem(PIMList list, PIMItem item);

    public abstract void exportItem(PIMList list, PIMItem item);

    public boolean isSupported() {
        return false;
    }

    public void writeState(DataOutputStream stream) {
    }

    public void readState(DataInputStream stream) throws IOException {
    }

    public void afterItem(PIMList list, PIMItem item) {
    }

    /**
     * Writes this entity into the PIM item, before the item is committed.
     */
    public final void applyTo(PIMList list, PIMItem item) {
        importItem(list, item);
    }

    /**
     * Reads what the PIM only assigns on commit, such as the UID.
     */
    public final void postCommit(PIMList list, PIMItem item) {
        afterItem(list, item);
    }

    /**
     * True when the entity keeps data the PIM item cannot hold, saved with writeState.
     */
    public final boolean hasUnsupportedFields() {
        return isSupported();
    }

    /**
     * A date at midnight in the given zone (or else in the default zone) is shifted by that zone's offset;
     * any other date is rounded to the nearest midnight GMT.
     */
    public static Date toMidnight(TimeZone zone, Date date) {
        // A null zone falls through to the default zone.
        if (zone != null) {
            Calendar cal = Calendar.getInstance(zone);
            cal.setTime(date);
            if (cal.get(Calendar.HOUR_OF_DAY) == 0 && cal.get(Calendar.MINUTE) == 0 && cal.get(Calendar.SECOND) == 0) {
                // Era 1 is AD. Example: midnight in a UTC+2 zone is 22:00 UTC the day before.
                // Adding 7,200,000 ms gives 00:00 UTC on the intended day.
                int offset = zone.getOffset(1, cal.get(1), cal.get(2), cal.get(5), cal.get(Calendar.DAY_OF_WEEK),
                        cal.get(Calendar.MILLISECOND));
                return new Date(date.getTime() + offset);
            }
        }
        TimeZone defaultTz = TimeZone.getDefault();
        Calendar cal = Calendar.getInstance(defaultTz);
        cal.setTime(date);
        if (cal.get(Calendar.HOUR_OF_DAY) == 0 && cal.get(Calendar.MINUTE) == 0 && cal.get(Calendar.SECOND) == 0) {
            int offset = defaultTz.getOffset(1, cal.get(1), cal.get(2), cal.get(5), cal.get(Calendar.DAY_OF_WEEK),
                    cal.get(Calendar.MILLISECOND));
            return new Date(date.getTime() + offset);
        }
        // Rounds to the nearest GMT midnight. 13:30 GMT on Mar 7 becomes 00:00 Mar 8, and 11:59
        // becomes 00:00 Mar 7.
        Calendar gmtCal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        gmtCal.setTime(date);
        if (gmtCal.get(Calendar.HOUR_OF_DAY) >= 12) {
            gmtCal.setTime(new Date(date.getTime() + 86400000));
        }
        gmtCal.set(Calendar.HOUR_OF_DAY, 0);
        gmtCal.set(Calendar.MINUTE, 0);
        gmtCal.set(Calendar.SECOND, 0);
        gmtCal.set(Calendar.MILLISECOND, 0);
        return gmtCal.getTime();
    }
}
