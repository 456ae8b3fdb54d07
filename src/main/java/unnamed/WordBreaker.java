package unnamed;

/**
 * Breaks a text into words at white space and hands out the words that are links, one per call:
 * web addresses ("http://", "https://", "ftp://", "rtsp://" or a leading "www."), mail addresses
 * ("mailto:" or name@host.domain) and telephone numbers ("tel:" or 7 to 15 digits written with
 * '+', '(', ')' and '-'). Brackets and quotes around a word and punctuation after it are not
 * part of the link.
 */
public final class WordBreaker {

    private static final String OPENERS = "(<[{\"'";
    private static final String CLOSERS = ")>]}\"',;:.!?";

    /**
     * Returns the first link starting at or after from as a Url, MailtoLink or TelLink whose
     * start and end index text, or null when no link is left.
     */
    public final Token nextToken(String text, int from) {
        if (text == null) {
            return null;
        }
        int length = text.length();
        int start = from;
        while (start < length) {
            while (start < length && text.charAt(start) <= ' ') {
                start++;
            }
            int end = start;
            while (end < length && text.charAt(end) > ' ') {
                end++;
            }
            int first = start;
            int last = end;
            while (first < last && OPENERS.indexOf(text.charAt(first)) >= 0) {
                first++;
            }
            while (last > first && CLOSERS.indexOf(text.charAt(last - 1)) >= 0) {
                last--;
            }
            if (last > first) {
                Token token = toLink(text, first, last);
                if (token != null) {
                    token.active = true;
                    return token;
                }
            }
            start = end;
        }
        return null;
    }

    private static Token toLink(String text, int start, int end) {
        String word = text.substring(start, end).toLowerCase();
        Dimensions bounds = new Dimensions(start, end);
        if (word.startsWith("mailto:")) {
            return word.length() > 7 ? new MailtoLink(text, bounds) : null;
        }
        if (word.startsWith("tel:")) {
            return word.length() > 4 ? new TelLink(text, bounds) : null;
        }
        int scheme = word.indexOf("://");
        if (scheme > 0 && scheme + 3 < word.length()) {
            String name = word.substring(0, scheme);
            if (name.equals("http") || name.equals("https") || name.equals("ftp") || name.equals("rtsp")) {
                return new Url(text, bounds);
            }
            return null;
        }
        if (word.startsWith("www.") && word.length() > 4) {
            return new Url(text, bounds);
        }
        if (isMailAddress(word)) {
            return new MailtoLink(text, bounds);
        }
        if (isPhoneNumber(word)) {
            return new TelLink(text, bounds);
        }
        return null;
    }

    /**
     * One '@' with a name before it and a host after it that holds a dot, neither next to the '@'
     * nor at the end.
     */
    private static boolean isMailAddress(String word) {
        int at = word.indexOf('@');
        if (at <= 0 || at != word.lastIndexOf('@')) {
            return false;
        }
        int dot = word.lastIndexOf('.');
        if (dot <= at + 1 || dot == word.length() - 1) {
            return false;
        }
        for (int i = 0; i < word.length(); i++) {
            char c = word.charAt(i);
            if (!(c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '@' || c == '.' || c == '-'
                    || c == '_' || (i < at && (c == '+' || c == '%')))) {
                return false;
            }
        }
        return true;
    }

    private static boolean isPhoneNumber(String word) {
        int digits = 0;
        for (int i = 0; i < word.length(); i++) {
            char c = word.charAt(i);
            if (c >= '0' && c <= '9') {
                digits++;
            } else if (!(c == '+' && i == 0) && c != '(' && c != ')' && c != '-') {
                return false;
            }
        }
        return digits >= 7 && digits <= 15;
    }
}
