package unnamed;

/**
 * A Url token.
 */
public final class Url extends Token {

    public Url(String text, Dimensions dimensions) {
        super(text, dimensions);
    }

    public Url(String text, int color) {
        super(text, color);
    }

    public final String toString() {
        StringBuffer temp = new StringBuffer();
        // If url starts with www add http:// to it so
        // we know it is actually a link.
        if (super.toString().indexOf("www") == 0) {
            temp.append("http://");
        }
        temp.append(super.toString());
        return temp.toString();
    }
}
