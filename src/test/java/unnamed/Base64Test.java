/*
 * Checks Base64 against the RFC 4648 vectors and the RFC 7617 Basic auth example, then round-trips
 * all 256 byte values after folding the encoding into MIME-style lines.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Base64 as used for HTTP Basic auth, the WBXML query string and MIME bodies. */
public class Base64Test {

    /**
     * Inputs of length 0 to 6 cover each padding case of the final group: none, one '=' and two
     * '='.
     */
    private static final String[][] RFC4648 = {
        {"", ""}, {"f", "Zg=="}, {"fo", "Zm8="}, {"foo", "Zm9v"},
        {"foob", "Zm9vYg=="}, {"fooba", "Zm9vYmE="}, {"foobar", "Zm9vYmFy"},
    };

    @Test
    public void encodesAndDecodesTheRfc4648Vectors() throws Exception {
        for (String[] v : RFC4648) {
            assertEquals(v[1], Base64.encode(v[0].getBytes("US-ASCII")));
            assertEquals(v[1], Base64.encode(v[0]));
            assertArrayEquals(v[0].getBytes("US-ASCII"), Base64.decode(v[1]));
        }
    }

    @Test
    public void basicAuthCredentials() {
        // RFC 7617 example
        assertEquals("QWxhZGRpbjpvcGVuIHNlc2FtZQ==", Base64.encodeString("Aladdin:open sesame"));
    }

    @Test
    public void decodeSkipsMimeLineBreaksAndRoundTripsAllByteValues() {
        byte[] all = new byte[256];
        for (int i = 0; i < all.length; i++) {
            all[i] = (byte) i;
        }
        String encoded = Base64.encode(all);
        StringBuffer folded = new StringBuffer();
        // The encoding is cut into 76-character lines, each ended by CRLF, so decode has to skip
        // the breaks to give back the 256 bytes.
        for (int i = 0; i < encoded.length(); i += 76) {
            folded.append(encoded, i, Math.min(encoded.length(), i + 76)).append("\r\n");
        }
        assertArrayEquals(all, Base64.decode(folded.toString()));
    }
}
