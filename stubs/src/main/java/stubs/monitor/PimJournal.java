// Part of the stand-in for the Bramble monitor (stubs.monitor, desktop run/test classpath only).
// The monitor's record of which items of one PIM list were added, changed or deleted, and when:
// it reads the list through JSR-75 (here the javax.microedition.pim stand-in), compares each item
// with what it saw last time, and notes the time it found the difference.
package stubs.monitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.pim.Contact;
import javax.microedition.pim.Event;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMItem;
import javax.microedition.pim.PIMList;

final class PimJournal {
    /** State numbers of the change records: 0 updated, 1 added, 2 deleted. */
    static final int UPDATED = 0, ADDED = 1, DELETED = 2;

    private static final class Entry {
        String print;
        long addedAt;
        long changedAt;
        long deletedAt = -1;
    }

    private final int listType;
    /** Changes are known from here on; the items seen then count as old. */
    private final long start;
    private final Map<String, Entry> items = new HashMap<>();

    PimJournal(int listType) {
        this.listType = listType;
        this.start = System.currentTimeMillis();
        scan(Long.MIN_VALUE);
    }

    synchronized void scan() {
        scan(System.currentTimeMillis());
    }

    private void scan(long now) {
        Map<String, String> seen = read();
        for (Map.Entry<String, String> e : seen.entrySet()) {
            Entry x = items.get(e.getKey());
            if (x == null) {
                x = new Entry();
                x.print = e.getValue();
                x.addedAt = now;
                x.changedAt = now;
                items.put(e.getKey(), x);
            } else if (x.deletedAt >= 0 || !x.print.equals(e.getValue())) {
                x.print = e.getValue();
                x.changedAt = now;
                x.deletedAt = -1;
            }
        }
        for (Map.Entry<String, Entry> e : items.entrySet()) {
            if (e.getValue().deletedAt < 0 && !seen.containsKey(e.getKey())) {
                e.getValue().deletedAt = now;
            }
        }
    }

    /**
     * {uid, state} of each item changed after the date, or null when the date lies before the
     * journal's start. An item both added and deleted since then is left out.
     */
    synchronized List<Object[]> since(Date date) {
        long t = date.getTime();
        if (t < start) {
            return null;
        }
        List<Object[]> out = new ArrayList<>();
        for (Map.Entry<String, Entry> e : items.entrySet()) {
            Entry x = e.getValue();
            if (x.deletedAt >= 0) {
                if (x.deletedAt > t && x.addedAt <= t) {
                    out.add(new Object[] {e.getKey(), DELETED});
                }
            } else if (x.addedAt > t) {
                out.add(new Object[] {e.getKey(), ADDED});
            } else if (x.changedAt > t) {
                out.add(new Object[] {e.getKey(), UPDATED});
            }
        }
        return out;
    }

    /** UID to a print of every value, attribute and category of each item in the list. */
    private Map<String, String> read() {
        Map<String, String> seen = new HashMap<>();
        int uidField = listType == PIM.CONTACT_LIST ? Contact.UID : Event.UID;
        try {
            PIMList list = PIM.getInstance().openPIMList(listType, PIM.READ_WRITE);
            try {
                int[] fields = list.getSupportedFields();
                for (Enumeration<?> en = list.items(); en.hasMoreElements();) {
                    PIMItem item = (PIMItem) en.nextElement();
                    if (item.countValues(uidField) == 0) {
                        continue;
                    }
                    StringBuilder p = new StringBuilder();
                    for (int f : fields) {
                        for (int i = 0; i < item.countValues(f); i++) {
                            p.append(f).append('/').append(item.getAttributes(f, i)).append('=').append(value(list, item, f, i)).append(';');
                        }
                    }
                    p.append(Arrays.toString(item.getCategories()));
                    seen.put(item.getString(uidField, 0), p.toString());
                }
            } finally {
                list.close();
            }
        } catch (Exception e) {
            Monitor.log("cannot read PIM list " + listType + ": " + e);
        }
        return seen;
    }

    private static String value(PIMList list, PIMItem item, int f, int i) {
        switch (list.getFieldDataType(f)) {
            case PIMItem.BINARY: return Arrays.toString(item.getBinary(f, i));
            case PIMItem.BOOLEAN: return String.valueOf(item.getBoolean(f, i));
            case PIMItem.DATE: return String.valueOf(item.getDate(f, i));
            case PIMItem.INT: return String.valueOf(item.getInt(f, i));
            case PIMItem.STRING_ARRAY: return Arrays.toString(item.getStringArray(f, i));
            default: return item.getString(f, i);
        }
    }
}
