/*
 * Converts between bytes and Base64 text. encode packs each three bytes into 24 bits and emits
 * four 6-bit indices into ALPHABET, padding a short tail. decode maps each character through
 * valueOf, rebuilds the same 24-bit groups, then trims its oversized buffer. The String overloads
 * encode UTF-8 bytes and fall back to the platform default encoding.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

/**
 * Base64 content transfer encoding (RFC 2045): the 64-character alphabet with "=" padding. The
 * encoder writes one line; the decoder skips every character outside the alphabet, such as line
 * breaks, and stops at the first "=".
 */
public final class Base64 {

    private static final char[] ALPHABET =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    private Base64() {
    }

    public static String encode(byte[] data) {
        // The capacity is exact, four characters per started group of three bytes; for example, 5
        // bytes give ((5+2)/3)*4 = 8.
        StringBuffer out = new StringBuffer(((data.length + 2) / 3) * 4);
        int i = 0;
        while (i + 2 < data.length) {
            int bits = ((data[i] & 0xff) << 16) | ((data[i + 1] & 0xff) << 8) | (data[i + 2] & 0xff);
            out.append(ALPHABET[(bits >> 18) & 0x3f]);
            out.append(ALPHABET[(bits >> 12) & 0x3f]);
            out.append(ALPHABET[(bits >> 6) & 0x3f]);
            out.append(ALPHABET[bits & 0x3f]);
            i += 3;
        }
        // rest is 0, 1 or 2; for example, 4 bytes leave rest 1, which yields two characters and
        // then "==".
        int rest = data.length - i;
        if (rest > 0) {
            int bits = (data[i] & 0xff) << 16;
            if (rest == 2) {
                bits |= (data[i + 1] & 0xff) << 8;
            }
            out.append(ALPHABET[(bits >> 18) & 0x3f]);
            out.append(ALPHABET[(bits >> 12) & 0x3f]);
            // With one byte left, only 12 bits carry data, so the third character is padding as
            // well.
            out.append(rest == 2 ? ALPHABET[(bits >> 6) & 0x3f] : '=');
            out.append('=');
        }
        return out.toString();
    }

    /**
     * Encodes the UTF-8 bytes of the string.
     */
    public static String encode(String s) {
        try {
            return encode(s.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            return encode(s.getBytes());
        }
    }

    public static String encodeString(String s) {
        return encode(s);
    }

    public static byte[] decode(String s) {
        // Every four characters give at most three bytes, with three spare for a partial group; a
        // 4-character input gets a 6-byte buffer.
        byte[] out = new byte[(s.length() / 4) * 3 + 3];
        int count = 0;
        int bits = 0;
        int n = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '=') {
                break;
            }
            int v = valueOf(c);
            if (v < 0) {
                // Characters outside the alphabet neither add bits nor count toward a group.
                continue;
            }
            bits = (bits << 6) | v;
            n++;
            if (n == 4) {
                out[count++] = (byte) (bits >> 16);
                out[count++] = (byte) (bits >> 8);
                out[count++] = (byte) bits;
                bits = 0;
                n = 0;
            }
        }
        // Two or three characters left over carry one or two more bytes.
        if (n == 2) {
            // Two characters hold 12 bits, of which the top 8 form the byte, hence the shift by 4;
            // three characters hold 18 bits, split by shifts of 10 and 2.
            out[count++] = (byte) (bits >> 4);
        } else if (n == 3) {
            out[count++] = (byte) (bits >> 10);
            out[count++] = (byte) (bits >> 2);
        }
        // Copies only the bytes actually written.
        byte[] result = new byte[count];
        System.arraycopy(out, 0, result, 0, count);
        return result;
    }

    private static int valueOf(char c) {
        if (c >= 'A' && c <= 'Z') {
            return c - 'A';
        }
        if (c >= 'a' && c <= 'z') {
            return c - 'a' + 26;
        }
        if (c >= '0' && c <= '9') {
            return c - '0' + 52;
        }
        if (c == '+') {
            return 62;
        }
        if (c == '/') {
            return 63;
        }
        return -1;
    }
}
