package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;

/**
 * Time zones of calendar items in the form ActiveSync sends them: the base64 TimeZone blob, a
 * TIME_ZONE_INFORMATION structure of 172 little-endian bytes (MS-ASDTYPE): Bias (4),
 * StandardName (64, UTF-16), StandardDate (16, SYSTEMTIME), StandardBias (4), DaylightName (64),
 * DaylightDate (16), DaylightBias (4). Biases are minutes with UTC = local time + bias.
 * The daylight rules of a zone are not available through CLDC, so they are found by probing
 * TimeZone.getOffset day by day through the current year; the blobs are cached by zone id.
 */
public final class TimeZoneRepository {

    private static final int BLOB_LENGTH = 172;
    private static final int STANDARD_NAME = 4;
    private static final int STANDARD_DATE = 68;
    private static final int STANDARD_BIAS = 84;
    private static final int DAYLIGHT_NAME = 88;
    private static final int DAYLIGHT_DATE = 152;
    private static final int DAYLIGHT_BIAS = 168;

    private static final long DAY = 86400000L;
    private static final int STEP = 1800000;

    /** Encoded blob by time zone id. */
    private static Hashtable blobs = new Hashtable();

    /**
     * Starts with an empty cache and encodes the phone's own zone, the one used for every event
     * read from the phone.
     */
    public static synchronized void init() {
        blobs = new Hashtable();
        getEncodedTimeZoneInfo(TimeZone.getDefault().getID());
    }

    /**
     * @param tzId A time zone id known to TimeZone.getTimeZone.
     * @return The base64 TimeZone blob of that zone for ActiveSync.
     */
    public static synchronized String getEncodedTimeZoneInfo(String tzId) {
        String blob = (String) blobs.get(tzId);
        if (blob == null) {
            blob = Base64.encode(encode(TimeZone.getTimeZone(tzId), tzId));
            blobs.put(tzId, blob);
        }
        return blob;
    }

    /**
     * Finds the zone a TimeZone blob describes: the zone named in the blob, else the phone's own
     * zone, else any known zone, as long as its offset and daylight rules match; else a zone with
     * the same offset; else a fixed "GMT+hh:mm" zone.
     */
    public static synchronized TimeZone getTimeZoneForInfo(String blob) {
        byte[] info = Base64.decode(blob);
        if (info.length < BLOB_LENGTH) {
            throw new IllegalArgumentException("TimeZone data has " + info.length + " bytes, expected " + BLOB_LENGTH);
        }
        String key = ruleKey(info);
        int rawOffset = -readInt(info, 0) * 60000;
        boolean daylight = readShort(info, DAYLIGHT_DATE + 2) != 0;

        String named = readName(info, STANDARD_NAME);
        if (named.length() > 0 && matches(named, key)) {
            return TimeZone.getTimeZone(named);
        }
        String own = TimeZone.getDefault().getID();
        if (matches(own, key)) {
            return TimeZone.getDefault();
        }
        String[] ids = TimeZone.getAvailableIDs();
        String sameOffset = null;
        for (int i = 0; i < ids.length; i++) {
            TimeZone tz = TimeZone.getTimeZone(ids[i]);
            if (tz.getRawOffset() != rawOffset || tz.useDaylightTime() != daylight) {
                continue;
            }
            if (matches(ids[i], key)) {
                return tz;
            }
            if (sameOffset == null) {
                sameOffset = ids[i];
            }
        }
        if (sameOffset != null) {
            return TimeZone.getTimeZone(sameOffset);
        }
        int minutes = Math.abs(rawOffset) / 60000;
        return TimeZone.getTimeZone("GMT" + (rawOffset < 0 ? "-" : "+")
                + twoDigits(minutes / 60) + ":" + twoDigits(minutes % 60));
    }

    private static boolean matches(String tzId, String key) {
        return key.equals(ruleKey(Base64.decode(getEncodedTimeZoneInfo(tzId))));
    }

    /**
     * The parts of a blob that decide the time: the biases and the two transition rules, without
     * the names and the year.
     */
    private static String ruleKey(byte[] info) {
        StringBuffer sb = new StringBuffer();
        sb.append(readInt(info, 0)).append('/');
        appendRule(sb, info, STANDARD_DATE);
        sb.append(readInt(info, STANDARD_BIAS)).append('/');
        appendRule(sb, info, DAYLIGHT_DATE);
        sb.append(readInt(info, DAYLIGHT_BIAS));
        return sb.toString();
    }

    private static void appendRule(StringBuffer sb, byte[] info, int at) {
        // month, day of week, week of month, hour, minute
        for (int i = 1; i <= 5; i++) {
            sb.append(readShort(info, at + 2 * i)).append('/');
        }
    }

    /**
     * Builds the 172-byte structure for a zone. Both names carry the zone id.
     */
    static byte[] encode(TimeZone tz, String name) {
        byte[] info = new byte[BLOB_LENGTH];
        int rawOffset = tz.getRawOffset();
        writeInt(info, 0, -rawOffset / 60000);
        writeName(info, STANDARD_NAME, name);
        writeName(info, DAYLIGHT_NAME, name);
        if (!tz.useDaylightTime()) {
            return info;
        }
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        cal.setTime(new Date(System.currentTimeMillis()));
        int year = cal.get(Calendar.YEAR);
        cal.set(Calendar.MONTH, Calendar.JANUARY);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 12);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        boolean foundStart = false;
        boolean foundEnd = false;
        int last = Integer.MIN_VALUE;
        while (cal.get(Calendar.YEAR) == year && !(foundStart && foundEnd)) {
            int month = cal.get(Calendar.MONTH);
            int day = cal.get(Calendar.DAY_OF_MONTH);
            int dow = cal.get(Calendar.DAY_OF_WEEK);
            int atStart = tz.getOffset(1, year, month, day, dow, 0);
            int time = -1;
            int before = last;
            int after = atStart;
            if (last != Integer.MIN_VALUE && atStart != last) {
                time = 0;
            } else if (tz.getOffset(1, year, month, day, dow, (int) DAY - 1) != atStart) {
                // The first half hour (local standard time) that has the new offset.
                before = atStart;
                for (time = STEP; time < DAY; time += STEP) {
                    after = tz.getOffset(1, year, month, day, dow, time);
                    if (after != atStart) {
                        break;
                    }
                }
            }
            if (time >= 0) {
                int daysInMonth = daysInMonth(year, month);
                if (after > before && !foundStart) {
                    // Daylight time starts: the time is given in standard time.
                    writeDate(info, DAYLIGHT_DATE, month, dow, day, daysInMonth, time);
                    writeInt(info, DAYLIGHT_BIAS, -(after - rawOffset) / 60000);
                    foundStart = true;
                } else if (after < before && !foundEnd) {
                    // Daylight time ends: the time is given in daylight time.
                    writeDate(info, STANDARD_DATE, month, dow, day, daysInMonth, time + (before - after));
                    foundEnd = true;
                }
            }
            last = tz.getOffset(1, year, month, day, dow, (int) DAY - 1);
            cal.setTime(new Date(cal.getTime().getTime() + DAY));
        }
        if (!(foundStart && foundEnd)) {
            // No full pair of transitions this year: the zone is written without daylight time.
            for (int i = STANDARD_DATE; i < STANDARD_DATE + 16; i++) {
                info[i] = 0;
            }
            for (int i = DAYLIGHT_DATE; i < BLOB_LENGTH; i++) {
                info[i] = 0;
            }
        }
        return info;
    }

    /**
     * Writes a recurring SYSTEMTIME rule: year 0, month 1-12, day of week 0 (Sunday) to 6, week
     * of the month 1-5 where 5 is the last, then hour and minute.
     */
    private static void writeDate(byte[] info, int at, int month, int dow, int day, int daysInMonth, int time) {
        int week = (day + 7 > daysInMonth) ? 5 : (day - 1) / 7 + 1;
        writeShort(info, at, 0);
        writeShort(info, at + 2, month + 1);
        writeShort(info, at + 4, dow - Calendar.SUNDAY);
        writeShort(info, at + 6, week);
        writeShort(info, at + 8, time / 3600000);
        writeShort(info, at + 10, (time / 60000) % 60);
    }

    private static int daysInMonth(int year, int month) {
        switch (month) {
            case Calendar.FEBRUARY:
                return ((year % 4 == 0 && year % 100 != 0) || year % 400 == 0) ? 29 : 28;
            case Calendar.APRIL:
            case Calendar.JUNE:
            case Calendar.SEPTEMBER:
            case Calendar.NOVEMBER:
                return 30;
            default:
                return 31;
        }
    }

    private static String twoDigits(int n) {
        return n < 10 ? "0" + n : String.valueOf(n);
    }

    private static void writeShort(byte[] b, int at, int v) {
        b[at] = (byte) v;
        b[at + 1] = (byte) (v >> 8);
    }

    private static void writeInt(byte[] b, int at, int v) {
        writeShort(b, at, v);
        writeShort(b, at + 2, v >> 16);
    }

    private static int readShort(byte[] b, int at) {
        return (b[at] & 0xFF) | ((b[at + 1] & 0xFF) << 8);
    }

    private static int readInt(byte[] b, int at) {
        return readShort(b, at) | (readShort(b, at + 2) << 16);
    }

    /** A name of at most 31 UTF-16 characters, zero-terminated. */
    private static void writeName(byte[] b, int at, String name) {
        int n = Math.min(name.length(), 31);
        for (int i = 0; i < n; i++) {
            writeShort(b, at + 2 * i, name.charAt(i));
        }
    }

    private static String readName(byte[] b, int at) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < 32; i++) {
            int c = readShort(b, at + 2 * i);
            if (c == 0) {
                break;
            }
            sb.append((char) c);
        }
        return sb.toString();
    }
}
