/*
 * Converts between date strings and java.util.Date values. The three parsers read each field from
 * fixed character positions into a GMT Calendar, so separators are only partly checked. formatDate
 * builds its output by replacing pattern tokens one after another through StringUtil.replace, and
 * the order of those replacements decides what a pattern turns into. convertToIcalDate chains
 * parseUtcDate and formatUtc to turn the extended form into the basic form.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * This is a collection of methods that helps in date parsing and formatting.
 */
public final class DateUtil {

    /**
     * Each field comes from a fixed offset. For "2011-03-05T14:07:09.123Z" the year is 0..4
     * ("2011"), the month 5..7, the day 8..10, the hour 11..13, the minute 14..16 and the second
     * 17..19. The '-' and ':' positions and the fraction digits are never checked. Inside the try,
     * any failure, such as a string that is too short or a field that is not a number, ends as a
     * ValueException.
     */
    public static Date parseUtcDate(String src) throws ValueException {
        // Parses the format yyyy-MM-ddThh:mm:ss.fffZ; the milliseconds are
        // not used and the result has 0 milliseconds.
        // A ValueException is thrown if the src can not be parsed.
        if (StringUtil.isNullOrEmpty(src)) {
            // Null or empty input gets an IllegalArgumentException rather than a ValueException,
            // and convertToIcalDate tells the two cases apart by this.
            throw new IllegalArgumentException("null cannot be parsed");
        }
        try {
            Calendar calendar;
            // The GMT calendar makes the fields count as UTC whatever the device time zone is.
            // Calendar is lenient by default, so an out-of-range value such as month 13 rolls over
            // instead of being rejected.
            calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            calendar.set(Calendar.YEAR, Integer.parseInt(src.substring(0, 4)));
            // Calendar months start at zero, so "03" becomes 2 (MARCH).
            calendar.set(Calendar.MONTH,
                         Integer.parseInt(src.substring(5, 7)) - 1);
            calendar.set(Calendar.DATE, Integer.parseInt(src.substring(8, 10)));

            if (src.charAt(10) != 'T') {
                throw new ValueException(
                    "Not a valid UTC, should be in the format "
                    + "'yyyy-MM-ddThh:mm:ss.fffZ'", src);
            }
            calendar.set(Calendar.HOUR_OF_DAY,
                         Integer.parseInt(src.substring(11, 13)));
            calendar.set(Calendar.MINUTE,
                         Integer.parseInt(src.substring(14, 16)));
            calendar.set(Calendar.SECOND,
                         Integer.parseInt(src.substring(17, 19)));

            // The calendar starts at the current time, so unless the millisecond is cleared, the
            // current milliseconds would carry into the result.
            calendar.set(Calendar.MILLISECOND, 0);
            // Index 23 is the character after the three fraction digits.
            if (src.charAt(23) != 'Z') {
                throw new ValueException(
                    "Not a valid UTC, should be in the format "
                    + "'yyyy-MM-ddThh:mm:ss.fffZ'", src);
            }
            return calendar.getTime();
        } catch (Exception e) {
            throw new ValueException(
                "Not a valid UTC, should be in the format "
                + "'yyyy-MM-ddThh:mm:ss.fffZ'", src);
        }
    }

    /**
     * The compact form has no separators. In "20110305T140709Z" the year is 0..4, the month 4..6
     * and the day 6..8, 'T' sits at 8, the hour, minute and second are at 9..11, 11..13 and
     * 13..15, and 'Z' sits at 15.
     */
    public static Date parseBasicUtcDate(String src) throws ValueException {
        // Parses the format yyyyMMddThhmmssZ.
        // A ValueException is thrown if the src can not be parsed.
        if (StringUtil.isNullOrEmpty(src)) {
            throw new IllegalArgumentException("null cannot be parsed");
        }
        try {
            Calendar calendar;
            calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            calendar.set(Calendar.YEAR, Integer.parseInt(src.substring(0, 4)));
            calendar.set(Calendar.MONTH,
                         Integer.parseInt(src.substring(4, 6)) - 1);
            calendar.set(Calendar.DATE, Integer.parseInt(src.substring(6, 8)));

            if (src.charAt(8) != 'T') {
                throw new ValueException("Not a valid UTC, should be in the "
                        + "format 'yyyyMMddThhmmssZ'", src);
            }
            calendar.set(Calendar.HOUR_OF_DAY,
                         Integer.parseInt(src.substring(9, 11)));
            calendar.set(Calendar.MINUTE,
                         Integer.parseInt(src.substring(11, 13)));
            calendar.set(Calendar.SECOND,
                         Integer.parseInt(src.substring(13, 15)));

            calendar.set(Calendar.MILLISECOND, 0);
            if (src.charAt(15) != 'Z') {
                throw new ValueException("Not a valid UTC, should be in the "
                        + "format 'yyyyMMddThhmmssZ'", src);
            }
            return calendar.getTime();
        } catch (Exception e) {
            throw new ValueException("Not a valid UTC, should be in the format "
                    + "'yyyyMMddThhmmssZ'", src);
        }
    }

    /* UTC format, compliant to ISO 8601 (yyyyMMddThhmmssZ).  */
    public static String formatUtc(Date date) {
        // formatDate replaces only the lowercase "t" token, so 'T' and 'Z' pass through as
        // literals. 2011-03-05 14:07:09 UTC becomes "20110305T140709Z", which is exactly what
        // parseBasicUtcDate reads back, to the second.
        return formatDate(date, "yyyyMMddTHHmmssZ",
                          TimeZone.getTimeZone("GMT"));
    }

    /**
     * There is no null or empty check here. Only an index error from a string that is too short is
     * turned into a ValueException.
     */
    public static Date parseRfcDate(String src) throws ValueException {
        try {
            int year = Integer.parseInt(src.substring(0, 4));
            int month = Integer.parseInt(src.substring(5, 7));
            int date = Integer.parseInt(src.substring(8, 10));
            int hour = Integer.parseInt(src.substring(11, 13));
            int minute = Integer.parseInt(src.substring(14, 16));
            int second = Integer.parseInt(src.substring(17, 19));
            int millisecond = 0;

            // A string of exactly 20 characters, such as "2011-03-05T14:07:09Z", gets 0
            // milliseconds. Longer input reads 20..23, so ".123Z" gives 123, while a length of 21
            // or 22 fails the substring and ends as a ValueException.
            if (src.length() > 20) {
                millisecond = Integer.parseInt(src.substring(20, 23));
            }

            Calendar calendar;
            calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month - 1);
            calendar.set(Calendar.DATE, date);

            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            calendar.set(Calendar.SECOND, second);

            calendar.set(Calendar.MILLISECOND, millisecond);
            return new Date(calendar.getTime().getTime());
        } catch (StringIndexOutOfBoundsException e) {
            throw new ValueException(
                "Not a valid RFC, should be in the format "
                + "'yyyy-mm-ddThh:mm:ss.mmmZ'",
                src);
        }
    }


    /**
     * Adds a leading zero only below 10: 5 gives "05" and 12 gives "12".
     */
    private static String pad2(int i) {
        StringBuffer buf = new StringBuffer();
        if (i < 10) {
            buf.append('0');
        }
        buf.append(i);
        return buf.toString();
    }

    /**
     * Same as formatDate, but in the device's default time zone.
     */
    public static String format(Date date, String pattern) {
        return formatDate(date, pattern, TimeZone.getDefault());
    }

    /**
     * Tokens are replaced in a fixed order, and each replacement works on the result of the ones
     * before it. That order is why "MMM" must come before "MM", and why "t" is handled before
     * month and weekday names are put in.
     */
    public static String formatDate(Date date, String pattern,
                                     TimeZone tm) {
        Calendar calendar = Calendar.getInstance(tm);
        calendar.setTime(date);
        int i;
        String p = pattern;
        p = StringUtil.replace(p, "dd", pad2(calendar.get(Calendar.DATE)));
        // Every lowercase "t" left in the pattern becomes "a" or "p". This runs before "Oct" or
        // "Sat" can be inserted, so their 't' stays as it is.
        p = StringUtil.replace(p, "t", calendar.get(Calendar.AM_PM) ==
                                       Calendar.AM ? "a" : "p");

        // "MMM" is handled before "MM". Otherwise "MMM" would turn into two month digits plus a
        // stray 'M'.
        if (p.indexOf("MMM") > -1) {
            String tmp_mth;
            int mm = calendar.get(Calendar.MONTH);
            switch (mm) {
                case Calendar.JANUARY: {
                    tmp_mth = "Jan";
                    break;
                }
                case Calendar.FEBRUARY: {
                    tmp_mth = "Feb";
                    break;
                }
                case Calendar.MARCH: {
                    tmp_mth = "Mar";
                    break;
                }
                case Calendar.APRIL: {
                    tmp_mth = "Apr";
                    break;
                }
                case Calendar.MAY: {
                    tmp_mth = "May";
                    break;
                }
                case Calendar.JUNE: {
                    tmp_mth = "Jun";
                    break;
                }
                case Calendar.JULY: {
                    tmp_mth = "Jul";
                    break;
                }
                case Calendar.AUGUST: {
                    tmp_mth = "Aug";
                    break;
                }
                case Calendar.SEPTEMBER: {
                    tmp_mth = "Sep";
                    break;
                }
                case Calendar.OCTOBER: {
                    tmp_mth = "Oct";
                    break;
                }
                case Calendar.NOVEMBER: {
                    tmp_mth = "Nov";
                    break;
                }
                case Calendar.DECEMBER: {
                    tmp_mth = "Dec";
                    break;
                }
                default: {
                    tmp_mth = null;
                    break;
                }
            }
            p = StringUtil.replace(p, "MMM", tmp_mth);
        }

        // The zero-based month is shifted, so MARCH (2) becomes "03".
        p = StringUtil.replace(p, "MM",
                                pad2(calendar.get(Calendar.MONTH) + 1));
        p = StringUtil.replace(p, "yyyy",
                                new Integer(calendar.get(Calendar.YEAR)).toString());
        p = StringUtil.replace(p, "HH", pad2(calendar.get(Calendar.HOUR_OF_DAY)));
        // Calendar.HOUR is 0 at midnight and at noon, and that 0 is shown as 12. So 00:30 gives
        // "12" and 13:00 gives "01".
        p = StringUtil.replace(p, "hh",
                                pad2(calendar.get(Calendar.HOUR) == 0 ? 12 :
                                              calendar.get(Calendar.HOUR)));
        p = StringUtil.replace(p, "mm",
                                pad2(calendar.get(Calendar.MINUTE)));
        p = StringUtil.replace(p, "ss",
                                pad2(calendar.get(Calendar.SECOND)));
        if (p.indexOf("EEE") > -1) {
            String tmp_wd;
            int wd = calendar.get(Calendar.DAY_OF_WEEK);
            switch (wd) {
            case Calendar.MONDAY: {
                tmp_wd = "Mon";
                break;
            }
            case Calendar.TUESDAY: {
                tmp_wd = "Tue";
                break;
            }
            case Calendar.WEDNESDAY: {
                tmp_wd = "Wed";
                break;
            }
            case Calendar.THURSDAY: {
                tmp_wd = "Thu";
                break;
            }
            case Calendar.FRIDAY: {
                tmp_wd = "Fri";
                break;
            }
            case Calendar.SATURDAY: {
                tmp_wd = "Sat";
                break;
            }
            case Calendar.SUNDAY: {
                tmp_wd = "Sun";
                break;
            }
            default: {
                tmp_wd = null;
                break;
            }
            }
            p = StringUtil.replace(p, "EEE", tmp_wd);
        }

        // OFF is replaced by the offset of the default time zone, in whole hours.
        if (p.indexOf("OFF") > -1) {
            // The offset always comes from the default zone, even when tm is a different zone.
            StringBuffer temp = new StringBuffer();
            TimeZone tz = TimeZone.getDefault();
            Calendar cal = Calendar.getInstance(tz);
            cal.setTime(date);
            // The era argument is 1 (AD), and the last argument is the milliseconds into the day.
            // For 14:07:09.123 that is ((14*60+7)*60+9)*1000+123 = 50829123.
            i = tz.getOffset(1, cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH), cal.get(Calendar.DATE),
                cal.get(Calendar.DAY_OF_WEEK),
                ((cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)) * 60
                 + cal.get(Calendar.SECOND)) * 1000 + cal.get(Calendar.MILLISECOND));
            // Integer division drops any partial hour toward zero. A +5:30 offset of 19800000 ms
            // becomes 5, which is written as "+0500".
            i = i / 1000 / 3600;
            if (i == 0) {
                temp.append("+0000");
            } else {
                if (i > 0) {
                    temp.append("+");
                } else {
                    temp.append("-");
                    i = -i;
                }
                if (i < 10) {
                    temp.append("0");
                }
                // Whole hours are multiplied by 100 to make the HHMM form. 2 gives "+" + "0" +
                // "200" = "+0200", 11 gives "+1100", and -3 gives "-0300".
                temp.append(i * 100);
            }
            p = StringUtil.replace(p, "OFF", temp.toString());
        }
        return p;
    }

    /**
     * Turns "2011-03-05T14:07:09.123Z" into "20110305T140709Z". Null or empty input is thrown
     * again as IllegalArgumentException. Malformed input is only logged, and the method then
     * returns ret unchanged, the empty string it started as.
     */
    public static String convertToIcalDate(String dateStr) {
        String ret = "";
        try {
            Date date = parseUtcDate(dateStr);
            ret = formatUtc(date);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException(
                "Date value may not be null or empty in convertToICALDate");
        } catch (ValueException e) {
            AppLog.logError(
                "Date is incorrectly formatted in convertToICALDate: "
                            + dateStr);
        }
        return ret;
    }
}
