package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.TimeZone;

import org.junit.Test;

/** The ActiveSync TimeZone blob (MS-ASDTYPE TIME_ZONE_INFORMATION, 172 bytes, base64). */
public class TimeZoneRepositoryTest {

    private static int le16(byte[] b, int at) {
        return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8;
    }

    private static int le32(byte[] b, int at) {
        return le16(b, at) | le16(b, at + 2) << 16;
    }

    /** month, day of week, week, hour, minute of the SYSTEMTIME at the offset. */
    private static String rule(byte[] b, int at) {
        return le16(b, at + 2) + "/" + le16(b, at + 4) + "/" + le16(b, at + 6) + "/" + le16(b, at + 8) + ":"
                + le16(b, at + 10);
    }

    private static void put16(byte[] b, int at, int v) {
        b[at] = (byte) v;
        b[at + 1] = (byte) (v >> 8);
    }

    @Test
    public void encodesTheDaylightRulesOfAZone() {
        TimeZoneRepository.init();
        byte[] ny = Base64.decode(TimeZoneRepository.getEncodedTimeZoneInfo("America/New_York"));
        assertEquals(172, ny.length);
        assertEquals(300, le32(ny, 0));
        // Standard time from the first Sunday of November, 02:00; daylight from the second Sunday of March, 02:00.
        assertEquals("11/0/1/2:0", rule(ny, 68));
        assertEquals(0, le32(ny, 84));
        assertEquals("3/0/2/2:0", rule(ny, 152));
        assertEquals(-60, le32(ny, 168));
        assertEquals('A', le16(ny, 4));

        byte[] berlin = Base64.decode(TimeZoneRepository.getEncodedTimeZoneInfo("Europe/Berlin"));
        assertEquals(-60, le32(berlin, 0));
        assertEquals("10/0/5/3:0", rule(berlin, 68));
        assertEquals("3/0/5/2:0", rule(berlin, 152));

        byte[] tokyo = Base64.decode(TimeZoneRepository.getEncodedTimeZoneInfo("Asia/Tokyo"));
        assertEquals(-540, le32(tokyo, 0));
        assertEquals(0, le16(tokyo, 68 + 2));
        assertEquals(0, le16(tokyo, 152 + 2));
    }

    @Test
    public void findsTheZoneOfABlob() {
        TimeZone ny = TimeZoneRepository.getTimeZoneForInfo(TimeZoneRepository.getEncodedTimeZoneInfo("America/New_York"));
        assertEquals("America/New_York", ny.getID());

        // A blob as Exchange writes it: Windows names, Pacific time rules.
        byte[] pacific = new byte[172];
        put16(pacific, 0, 480);
        String name = "Pacific Standard Time";
        for (int i = 0; i < name.length(); i++) {
            put16(pacific, 4 + 2 * i, name.charAt(i));
        }
        put16(pacific, 68 + 2, 11);
        put16(pacific, 68 + 6, 1);
        put16(pacific, 68 + 8, 2);
        put16(pacific, 152 + 2, 3);
        put16(pacific, 152 + 6, 2);
        put16(pacific, 152 + 8, 2);
        put16(pacific, 168, -60);
        put16(pacific, 170, -1);
        TimeZone zone = TimeZoneRepository.getTimeZoneForInfo(Base64.encode(pacific));
        assertEquals(-8 * 3600000, zone.getRawOffset());
        assertTrue(zone.useDaylightTime());
        // 2024-03-10 is the second Sunday of March: 01:00 standard is PST, 03:00 is PDT.
        assertEquals(-8 * 3600000, zone.getOffset(1, 2024, 2, 10, 1, 3600000));
        assertEquals(-7 * 3600000, zone.getOffset(1, 2024, 2, 10, 1, 3 * 3600000));

        // The all-zero blob CalendarEvent uses when an event has no zone is UTC.
        TimeZone utc = TimeZoneRepository.getTimeZoneForInfo(Base64.encode(new byte[172]));
        assertEquals(0, utc.getRawOffset());
        assertFalse(utc.useDaylightTime());
    }
}
