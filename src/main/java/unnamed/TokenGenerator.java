package unnamed;

import java.util.Random;

/**
 * Random alphanumeric tokens, such as the MIME boundary of an outgoing message.
 */
public final class TokenGenerator {

    private static final String CHARS =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private static final Random random = new Random();

    /**
     * @param length Number of characters in the token.
     * @return A string of length letters and digits picked at random.
     */
    public static String generateToken(int length) {
        StringBuffer sb = new StringBuffer(length);
        for (int i = 0; i < length; i++) {
            sb.append(CHARS.charAt((random.nextInt() >>> 1) % CHARS.length()));
        }
        return sb.toString();
    }
}
