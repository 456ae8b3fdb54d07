package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public final class StringUtil {

	/**
	 * Truncates a string so that it, with an appended ellipsis, fits into the
	 * specified width.
	 * 
	 * @param src
	 *            the string to truncate
	 * @param font
	 * @param width
	 * @return the truncated string
	 */
	public static String truncate(String src, AbstractFont font, int width) {
	    if (src == null) {
        	return "";
        }
        String ret = src;

		if (font.stringWidth(ret) > width) {
			// estimate a starting length from the width of "W"
			int fWidth = font.stringWidth("W");
			int eStart = (width / fWidth) - 1;

			int ePost = font.stringWidth("...");

			// grow the prefix one character at a time while it still fits
			int thisWidth = 0;
			int slen = ret.length();
			
			ret = "";
			String avStr = null;
			while ((thisWidth < width) && (eStart + 1 < slen)) {
				avStr = src.substring(0, ++eStart);
				thisWidth = font.stringWidth(avStr) + ePost;
				if (thisWidth < width) {
					ret = avStr;
				} else {
					break;
				}
			}
			ret += "...";
		}
		return ret;
	}

    
    /**
     * Combines the provided strings into a comma separated list, escaping commas and backslashes with 
     * backslashes.
     * 
     * @param strings The strings to join.
     * @return Returns the joined strings.
     */
    public static String join(Vector strings, char joiningChar, char escapeChar)
    {
        // check for empty vector case
        if (strings.size() == 0) {
            return new String();
        }
        
        // Join strings
        StringBuffer sb = new StringBuffer();
        Enumeration strEnum = strings.elements();
        while (strEnum.hasMoreElements()) {
            String curStr = (String)strEnum.nextElement();
            
            if (curStr == null) {
                throw new NullPointerException("Vector strings contains null element calling StringUtil::join");
            }
            
            /* escape each character in the string */
            String escapedStr = curStr;
            
            // escape backslashes
            escapedStr = replace(escapedStr, String.valueOf('\\'), 
                    (new StringBuffer()).append('\\').append(
                    '\\').toString());
            
            // escape commas
            escapedStr = replace(escapedStr, String.valueOf(','), 
                    (new StringBuffer()).append('\\').append(
                    ',').toString());
            
            // append escaped string
            sb.append(escapedStr);
            
            // append joining character
            sb.append(',');
        }
        
        // drop off last joining character
        sb.deleteCharAt(sb.length() - 1);
        
    	return sb.toString();
    }
    
    /**
     * Splits the specified string at each comma.
     * @param s the string to split
     * @param separator ignored, the separator is always a comma
     * @return the split string
     */
    public static Vector splitCsv(String s, char separator) {
        final Vector parts = new Vector();
        if (StringUtil.isBlank(s)) {
            return parts;
        }
        final char c = ',';
        while (true) {
            final int i = s.indexOf(c);
            if (i < 0) {
                break;
            }
            parts.addElement(s.substring(0, i));
            s = s.substring(i + 1);
        }
        parts.addElement(s);
        return parts;
    }
    
    /**
     * Splits a comma separated list of strings (escaped with backslashes as applicable)
     * into a vector of strings.
     *
     * @param str The string to split.
     *
     * @return Returns the split strings.
     */
    public static Vector splitEscaped(String str, char splittingChar, char escapeChar) {
        // check for null string
        if (str == null) {
            throw new NullPointerException("s is null calling StringUtil::split");
        }
        
        // string for collecting strings
        Vector collectedStrings = new Vector();
        
        // check for empty string case
        if (str.equals("")) {
            return collectedStrings;
        }
        
        int strLen = str.length();
        StringBuffer curString = new StringBuffer();
        
        // collect strings from input string
        for (int i = 0; i < strLen; i++) {
            // get the character
            char curChar = str.charAt(i);
            
            // if the current character is the escape character
            if (curChar == '\\') {
                // attempt to go to next character
                i++;
                
                // if we are past the end of the string
                if (i >= strLen) {
                    throw new IllegalArgumentException("s is terminated by illegal escape character in StringUtil::split");
                }
                
                // get the escaped character and append it
                char escapedChar = str.charAt(i);
                curString.append(escapedChar);
            }
            // if the character is the split character
            else if (curChar == ',') {
                collectedStrings.addElement(curString.toString());
                curString = new StringBuffer();
            }
            else {
                // append the character
                curString.append(curChar);
            }
            
        }
        
        // add last string to vector
        collectedStrings.addElement(curString.toString());
        
        return collectedStrings;
    }
    
    
	/**
	 * Replaces any occurrence of a given string in a String with another
	 * String.
	 * 
	 * @param text
	 *            text to search and replace in
	 * @param repl
	 *            String to search for
	 * @param with
	 *            String to replace with
	 * @return the text with any replacements processed
	 */
	public static String replace(String text, String repl, String with) {
		if (repl == null) {
			return text;
		}
		if (with == null) {
			with = "";
		}
		StringBuffer buf = new StringBuffer();
        for (int p = text.indexOf(repl); p != -1; p = text.indexOf(repl)) {
            buf.append(text.substring(0, p));
            buf.append(with);

            String rest = text.substring(p + repl.length());
            if (rest.length() == text.length()) {
                throw new RuntimeException("Likely infinite loop");
            }
            text = rest;
        }
        buf.append(text);

		return buf.toString();
	}
    
    /**
     * Returns true if the provided string is null or whitespace.
     * 
     * @param s The string.
     * @return true if s is null or whitespace.
     */
    public static boolean isBlank(String s) {
        return ((s == null) || (s.trim().length() == 0));
    }

    /**
     * Returns true if the provided string is null or has no characters.
     */
    public static boolean isEmpty(String s) {
        return ((s == null) || (s.length() == 0));
    }

    /**
     * Same as isEmpty.
     */
    public static boolean isNullOrEmpty(String s) {
        return isEmpty(s);
    }

    /**
     * Returns true if the provided string holds a character other than whitespace.
     */
    public static boolean hasText(String s) {
        return !isBlank(s);
    }


    /**
     * The upper case hexadecimal digit characters.
     */
    protected static final byte[] HEX_DIGITS = {
        '0', '1', '2', '3', '4', '5', '6',
        '7', '8', '9', 'A', 'B', 'C', 'D',
        'E', 'F'
    };
    
    
    /**
     * Convenience method to get the HEX representation of a byte array as a
     * String.
     * 
     * @param b
     *            the byte array
     * @return the HEX encoded String version of the byte array
     */
    public static String toHex(byte[] b) {
        // make the string buffer big enough to hold all the data. Each
        // byte takes two characters
        StringBuffer sb = new StringBuffer(2 * b.length);
        
        // the high and low part of each byte is matched to a byte in
        // HEX_DIGITS
        for (int i = 0; i < b.length; i++) {
            int x = b[i] & 0xFF;
            sb.append((char)HEX_DIGITS[x >> 4]);
            sb.append((char)HEX_DIGITS[x & 0xF]);
        }
        return sb.toString();
    }
    
    public static String urlEncode(String str) {
        String s;
        if (str != null) {
            StringBuffer results = new StringBuffer();
            byte bytes[];
            int i;
            try {
                bytes = str.getBytes("utf-8");
                for (i = 0; i < bytes.length; i++) {
                    int b = bytes[i];
                    if (b >= 0) {
                        if ((((b >= 48) && (b <= 57)) || ((b >= 65) && (b <= 90))) || ((b >= 97) && (b <= 122))) {
                            results.append((char)b);
                        } else {
                            results.append('%');
                            results.append((char)HEX_DIGITS[b >> 4]);
                            results.append((char)HEX_DIGITS[b & 0xF]);
                        }
                    } else {
                        int c = b & 255;
                        results.append('%');
                        results.append((char)HEX_DIGITS[c >> 4]);
                        results.append((char)HEX_DIGITS[c & 0xF]);
                    }
                }

            } catch (Exception e) {
            }
            s = results.toString();
        } else {
            s = null;
        }
        return s;
    }

    public static String urlEncodeUtf8(String str) {
        StringBuffer results = new StringBuffer();
        try {
            int K;
            int length = str.length();
            for (int i = 0; i < length; i++) {
                char c = str.charAt(i);
                K = 0 | c & 0xffff;
                if (K >= 0xD800 && K <= 0xDBFF && i + 1 < length) {
                    char d = str.charAt(i + 1);
                    if (d >= 0xDC00 && d <= 0xDFFF) {
                        K = 0x10000 + ((K - 0xD800) << 10) + (d - 0xDC00);
                        i++;
                    }
                }
                if (K >= 0 && K < 128){
                    if (K >= 'A' && K <= 'Z' || K >= 'a' && K <= 'z' || K >= '0' && K <= '9' || K == '-' || K == '.' || K == '_' || K == '~') {
                        // as-is
                        results.append(c);
                    } else {
                        appendPercent((byte) K, results);
                    }
                } else if (K > 127 && K < 2048){
                    appendPercent((byte)(K >>> 6 & 0x1F | 0xC0), results);
                    appendPercent((byte)(K & 0x3F | 0x80), results);
                } else if (K > 2047 && K < 65536){
                    appendPercent((byte)(K >>> 12 & 0xF | 0xE0), results);
                    appendPercent((byte)(K >>> 6 & 0x3F | 0x80), results);
                    appendPercent((byte)(K & 0x3F | 0x80), results);
                } else if (K > 65535 && K < 1114112){
                    appendPercent((byte)(K >>> 18 & 0x7 | 0xF0), results);
                    appendPercent((byte)(K >>> 12 & 0x3F | 0x80), results);
                    appendPercent((byte)(K >>> 6 & 0x3F | 0x80), results);
                    appendPercent((byte)(K & 0x3F | 0x80), results);
                }
            }
        } catch (Exception e){
        }
        return results.toString();
    }
    
    private static void appendPercent(byte b, StringBuffer buffer) {
        buffer.append('%');
        int c = b & 255;
        buffer.append((char)HEX_DIGITS[c >> 4]);
        buffer.append((char)HEX_DIGITS[c & 0xF]);
    }

}
