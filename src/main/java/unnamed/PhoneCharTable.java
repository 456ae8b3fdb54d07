package unnamed;

/**
 * Character classes for building tel: URIs, indexed by the characters up to '?':
 * 0 drops the character, 1 keeps it only if it is '+', 2 keeps it (digits, '*' and '#').
 */
public final class PhoneCharTable {

    public static final byte[] CHAR_TYPES = new byte[64];

    static {
        for (char c = '0'; c <= '9'; c++) {
            CHAR_TYPES[c] = 2;
        }
        CHAR_TYPES['*'] = 2;
        CHAR_TYPES['#'] = 2;
        CHAR_TYPES['+'] = 1;
    }
}
