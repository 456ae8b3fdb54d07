package unnamed;

import java.util.Vector;

/**
 * A MailtoLink is a type of {@link Token} item that contains a string that starts with 'mailto:'.
 */
public final class MailtoLink extends Token {

    /**
     * A parsed version of the address.
     */
    private String address;

    /**
     * A parsed version of the subject.
     */
    private String subject;

    /**
     * A parsed version of the body of the mail.
     */
    private String body;

    /**
     * Calls super and nothing more.
     * 
     * @param data
     * @param dimensions
     */
    public MailtoLink(final String data, final Dimensions dimensions) {
        super(data, dimensions);
        this.address = null;
    	this.subject = "";
    	this.body = "";
    }

    /**
     * Returns the address for this mailto link.
     * @return address String
     */
    public final String getAddress() {

        // Parses once, on the first call. getSubject and getBody call getAddress before
        // returning.
        if (this.address == null) {
            // toString always starts with "mailto:", and dropping those 7 characters leaves the
            // address and the query.
            final String str = this.toString().substring(7);
            final int offset = str.indexOf("?");
            String params = null;
            if (offset >= 0) {
            	this.address = str.substring(0, offset);

            	// Parameters are parsed only when at least two characters follow '?'. "a@b?x"
            	// yields address "a@b" and no fields.
            	if (offset + 2 < str.length()) {
            		params = str.substring(offset + 1);                            	
            		final Vector fieldStrings = MailtoLink.splitParts(params, '&');

            		for (int i = 0; i < fieldStrings.size(); i++) {
            			final String line = (String)fieldStrings.elementAt(i);
            			Vector fieldParts = null;

            			// Fields without exactly one '=' are skipped, such as "x" or
            			// "subject=a=b". A later field with the same name overwrites an earlier
            			// one.
            			if ((fieldParts = MailtoLink.splitParts(line, '=')).size() == 2) {
            				final String name = (String)fieldParts.elementAt(0);
            				final String fieldValue = MailtoLink.urlDecode((String)fieldParts.elementAt(1));

            				// The "amp;" forms catch names left by splitting "&amp;" on '&'.
            				// "subject=Hi&amp;body=Yo" splits into "subject=Hi" and "amp;body=Yo".
            				if (name.toLowerCase().equals("subject") || name.toLowerCase().equals("amp;subject")) {
            					this.subject = fieldValue;
            				} else if (name.toLowerCase().equals("body") || name.toLowerCase().equals("amp;body")) {
            					this.body = fieldValue;
            				} else if (name.toLowerCase().equals("to") || name.toLowerCase().equals("amp;to")) {
            					;
            				} else if (name.toLowerCase().equals("cc") || name.toLowerCase().equals("amp;cc")) {
            					;
            				} else if (name.toLowerCase().equals("bcc") || name.toLowerCase().equals("amp;bcc")) {
            					;
            				}	
            			}
            		}
            	}
            } else {
            	this.address = str;
            }
        }
        return this.address;
    }

    /**
     * Returns the subject of this mailto link.
     * @return subject String
     */
    public final String getSubject() {
        this.getAddress();
        return this.subject;
    }

    /**
     * Gets the body of this mailto.
     * @return body String
     */
    public final String getBody() {
        this.getAddress();
        return this.body;
    }

    /**
     * Returns the data passed in the constructor prefixed with 'mailto:', if it already isn't.
     *
     * @return String the data passed in to the constructor.
     */
    public final String toString () {
    	StringBuffer buffer =  new StringBuffer();      	
    	// The check is case-sensitive, so "MAILTO:x" becomes "mailto:MAILTO:x".
    	if (super.toString().indexOf("mailto:") != 0) {
    		buffer.append("mailto:");
    	}    	
    	buffer.append(super.toString());            	
    	return buffer.toString();
    }

    private static final String urlDecode(final String text) {

        StringBuffer tmp = new StringBuffer();
        int i = 0;
        char c;

        i = 0;

        while (i < text.length()) {
            c = text.charAt(i);
            switch (c) {
            case '%':
            	// Needs two characters after '%'. Otherwise the '%' is dropped and the rest is
            	// copied, so "a%4" gives "a4".
            	if (i+2 < text.length()) {	             	     
            		try {
            			final int hex = Integer.parseInt(text.substring(i+1, i+3), 16);
            			final byte[] byteChar = { (byte)hex };
            			// Each escape becomes one byte decoded with the platform default encoding,
            			// so "%20" gives " ". Multi-byte sequences are decoded byte by byte.
            			tmp.append(new String(byteChar));
            		} catch (NumberFormatException e) {
            			// discard any values that are invalid.
            		}
            		// Invalid digits such as "%zz" are skipped along with the '%'.
            		i += 2;
            	}
            	break;
            default:
            	tmp.append(c);
            	break;
            }
            i++;
        }

        return tmp.toString();
    }

    /**
     * Splits a string into parts using a char.
     * 
     * @param str
     * @param deliminator
     */
    private static Vector splitParts (final String str, final char deliminator) {

        final Vector buffer = new Vector();

        // Null or empty input gives an empty vector. Otherwise n delimiters give n + 1 parts, so
        // "a&&b" gives "a", "", "b".
        if (str == null || str.length() == 0) {
            return buffer;
        }

        String str2 = str;
        int offset;
        
        while ((offset = str2.indexOf(deliminator)) >= 0) {
            buffer.addElement(str2.substring(0, offset));
            str2 = str2.substring(offset + 1);
        }

        buffer.addElement(str2);

        return buffer;
    }

}
