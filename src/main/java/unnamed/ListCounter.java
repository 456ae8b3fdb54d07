/*
 * Generates successive list labels in one of five styles: decimal (3), upper or lower letters (4,
 * 5) and upper or lower roman numerals (6, 7). of picks the style from the first character of a
 * prefix and parses a starting value; next then increments the counter and formats it, optionally
 * jumping ahead to a given start.
 */
package unnamed;

public final class ListCounter {
    /**
     * Holds the last value issued; it starts one below the start so the first next() returns the
     * start itself.
     */
    private int counter;
    private int start;
    private int type;

    private ListCounter(int type, int start) {
        this.start = start;
        this.counter = this.start - 1;
        this.type = type;
    }

    /**
     * A start string can only move the counter forward; a value not above the counter is ignored.
     */
    public final String next(String start) {
        int val = 0;
        if (start != null) {
            val = parseStart(this.type, start);
            if (val > this.counter) {
                this.counter = val - 1;
            }
        }
        String small;
        this.counter++;
        val = this.counter;
        String big = null;
        switch (this.type) {
            // Letters map 0 to A and stop at Z: 0 gives A, 2 gives C, 30 gives Z.
            case 4:
                val = Math.min(val + 65, 90);
                big = new StringBuffer().append((char) val).append("").toString();
                break;
            case 5:
                val = Math.min(val + 97, 122);
                big = new StringBuffer().append((char) val).append("").toString();
                break;
            case 6:
                small = RomanNumerals.toRoman(val);
                big = small;
                break;
            case 7:
                small = RomanNumerals.toRoman(val).toLowerCase();
                big = small;
                break;
            default:
                big = String.valueOf(val);
                break;
        }
        return big;
    }

    public static ListCounter of(String prefix, String start) {
        int type = 3;
        int val = 1;
        if (prefix != null && prefix.length() > 0) {
            char ch = prefix.charAt(0);
            // 'I' and 'i' are tested before the letter ranges, so they select roman numerals; a
            // first character below 'A', such as a digit, keeps decimal.
            if (ch == 'I') {
                type = 6;
            } else if (ch == 'i') {
                type = 7;
            } else if (ch >= 'a') {
                type = 5;
            } else if (ch >= 'A') {
                type = 4;
            }
            // A blank start reuses the prefix: of("C", null) parses "C" to 2, so the first label
            // is C.
            if (start == null || start.trim().length() == 0) {
                start = prefix;
            }
            val = parseStart(type, start);
        }
        return new ListCounter(type, val);
    }

    private static int parseStart(int type, String start) {
        int val = 0;
        try {
            val = Integer.parseInt(start);
            // Numeric starts for letter styles are one-based and shifted to the zero-based
            // counter: "3" becomes 2, printed as C.
            if (type == 4 || type == 5) {
                val--;
            }
        } catch (Exception e) {
            try {
                switch (type) {
                    case 4:
                        val = start.charAt(0) - 65;
                        break;
                    case 5:
                        val = start.charAt(0) - 97;
                        break;
                    case 6:
                    case 7:
                        val = RomanNumerals.fromRoman(start);
                        break;
                    default:
                        val = Integer.parseInt(start);
                        break;
                }
            } catch (Exception ex) {
                // Unparseable start: fall back to the first label of the type.
                val = (type == 4 || type == 5) ? 0 : 1;
            }
        }
        return val;
    }
}
