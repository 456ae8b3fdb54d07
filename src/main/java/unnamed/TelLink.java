package unnamed;

/**
 * A telephone number token. Its string form starts with 'tel:'.
 */
public final class TelLink extends Token {

    public TelLink(String text, Dimensions dimensions) {
        super(text, dimensions);
    }

    public TelLink(String text, int length) {
        super(text, length);
    }

    /**
     * Returns the number prefixed with 'tel:', if it isn't already.
     */
    public final String toString() {
        StringBuffer buffer = new StringBuffer();
        if (super.toString().indexOf("tel:") != 0) {
            buffer.append("tel:");
        }
        buffer.append(super.toString());
        return buffer.toString();
    }
}
