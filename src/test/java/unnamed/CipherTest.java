/*
 * Checks the crypto code against known answers and against itself. The block engine is tested with
 * 128-, 192- and 256-bit keys in both directions. The content cipher is round-tripped for every
 * input length from 0 to 40, and MD5 is checked on "abc".
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;

/** The AES engine against FIPS-197, the CBC/PKCS#7 content cipher round trip, and MD5. */
public class CipherTest {

    /**
     * Each pair of hex digits becomes one byte. An odd trailing digit is dropped by the division.
     */
    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    private static void assertAes(String key, String plain, String cipher) {
        // One engine is reused for both directions: setup(true, key) encrypts and setup(false,
        // key) decrypts. transform works on one 16-byte block and returns its length.
        CipherParams aes = new CipherParams((byte) 0);
        byte[] out = new byte[16];
        aes.setup(true, new ByteData(hex(key)));
        assertEquals(16, aes.transform(hex(plain), 0, out, 0));
        assertArrayEquals(hex(cipher), out);
        aes.setup(false, new ByteData(hex(key)));
        aes.transform(hex(cipher), 0, out, 0);
        assertArrayEquals(hex(plain), out);
    }

    @Test
    public void aesMatchesFips197AppendixC() {
        String plain = "00112233445566778899aabbccddeeff";
        assertAes("000102030405060708090a0b0c0d0e0f", plain, "69c4e0d86a7b0430d8cdb78070b4c55a");
        assertAes("000102030405060708090a0b0c0d0e0f1011121314151617", plain, "dda97ca4864cdfe06eaf70a0ec0d7191");
        assertAes("000102030405060708090a0b0c0d0e0f101112131415161718191a1b1c1d1e1f", plain,
                "8ea2b7ca516745bfeafc49904b496089");
    }

    @Test
    public void contentCipherRoundTrips() {
        for (int len = 0; len <= 40; len++) {
            byte[] data = new byte[len];
            for (int i = 0; i < len; i++) {
                data[i] = (byte) (i * 7 + 1);
            }
            byte[] sealed = CipherUtil.encrypt(data);
            // Padding always adds 1 to 16 bytes: 0 bytes seal to 16, 15 to 16, 16 to 32 and 40 to
            // 48.
            assertEquals((len / 16 + 1) * 16, sealed.length);
            if (len >= 16) {
                // Once there is a full block, the first sealed block must differ from the plain
                // one, which shows the data was actually transformed.
                assertFalse(Arrays.equals(Arrays.copyOf(data, 16), Arrays.copyOf(sealed, 16)));
            }
            byte[] opened = CipherUtil.decrypt(sealed);
            // The plaintext, then zeros where the padding was.
            assertArrayEquals(data, Arrays.copyOf(opened, len));
            assertArrayEquals(new byte[sealed.length - len], Arrays.copyOfRange(opened, len, opened.length));
        }
    }

    @Test
    public void md5MatchesRfc1321() {
        MD5Digest md5 = new MD5Digest();
        byte[] abc = "abc".getBytes();
        md5.update(abc, 0, abc.length);
        byte[] out = new byte[16];
        md5.digest(out);
        assertArrayEquals(hex("900150983cd24fb0d6963f7d28e17f72"), out);
    }
}
