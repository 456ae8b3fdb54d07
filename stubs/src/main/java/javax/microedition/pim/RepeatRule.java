// Stand-in for the phone's JSR-75 PIM API (javax.microedition.pim), used on the desktop run/test classpath only.
// A plain value holder: the fields set so far (END as a date, the others as ints) and the
// exception dates. Values are not checked against one another, as on the phone.
package javax.microedition.pim;

import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Unlike the JSR-75 class, implements Serializable and has no dates or removeExceptDate methods.
 */
public class RepeatRule implements java.io.Serializable {
    public static final int FREQUENCY = 0;
    public static final int DAY_IN_MONTH = 1;
    public static final int DAY_IN_WEEK = 2;
    public static final int MONTH_IN_YEAR = 8;
    public static final int WEEK_IN_MONTH = 16;
    public static final int COUNT = 32;
    public static final int END = 64;
    public static final int INTERVAL = 128;

    public static final int DAILY = 0x10;
    public static final int WEEKLY = 0x11;
    public static final int MONTHLY = 0x12;
    public static final int YEARLY = 0x13;

    public static final int FIRST = 0x1;
    public static final int SECOND = 0x2;
    public static final int THIRD = 0x4;
    public static final int FOURTH = 0x8;
    public static final int FIFTH = 0x10;
    public static final int LAST = 0x20;

    public static final int SATURDAY = 0x400;
    public static final int FRIDAY = 0x800;
    public static final int THURSDAY = 0x1000;
    public static final int WEDNESDAY = 0x2000;
    public static final int TUESDAY = 0x4000;
    public static final int MONDAY = 0x8000;
    public static final int SUNDAY = 0x10000;

    public static final int JANUARY = 0x20000;
    public static final int FEBRUARY = 0x40000;
    public static final int MARCH = 0x80000;
    public static final int APRIL = 0x100000;
    public static final int MAY = 0x200000;
    public static final int JUNE = 0x400000;
    public static final int JULY = 0x800000;
    public static final int AUGUST = 0x1000000;
    public static final int SEPTEMBER = 0x2000000;
    public static final int OCTOBER = 0x4000000;
    public static final int NOVEMBER = 0x8000000;
    public static final int DECEMBER = 0x10000000;

    private final Map<Integer, Number> fields = new LinkedHashMap<>();
    private final Vector<Date> exceptDates = new Vector<>();

    public RepeatRule() {
    }

    /** Copy used when an event item is copied in or out of its list. */
    RepeatRule(RepeatRule other) {
        fields.putAll(other.fields);
        exceptDates.addAll(other.exceptDates);
    }

    public int[] getFields() {
        int[] result = new int[fields.size()];
        int i = 0;
        for (Integer field : fields.keySet()) {
            result[i++] = field;
        }
        return result;
    }

    public int getInt(int field) {
        return value(field).intValue();
    }

    /**
     * Stores any field and value, where JSR-75 throws IllegalArgumentException for END or a value
     * not valid for the field.
     */
    public void setInt(int field, int value) {
        fields.put(field, value);
    }

    public long getDate(int field) {
        return value(field).longValue();
    }

    public void setDate(int field, long value) {
        fields.put(field, value);
    }

    public Enumeration getExceptDates() {
        return new Vector<>(exceptDates).elements();
    }

    public void addExceptDate(long date) {
        Date d = new Date(date);
        if (!exceptDates.contains(d)) {
            exceptDates.addElement(d);
        }
    }

    private Number value(int field) {
        Number n = fields.get(field);
        if (n == null) {
            // JSR-75 throws FieldEmptyException for a field with no value; this stub throws
            // IllegalArgumentException instead.
            throw new IllegalArgumentException("repeat rule field " + field + " has no value");
        }
        return n;
    }
}
