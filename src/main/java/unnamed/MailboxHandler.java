/*
 * Builds a WBXML request for a "Mailbox" item, named by display name and value with mode 1, and
 * reads the reply back. readWbxml walks the reply's nested elements, keeps the collection id and
 * checks each item's status. It passes the item's token element to the shared TokenHandler, which
 * then becomes the result. readStream must run after readWbxml: it reads the raw byte payload,
 * decodes it as UTF-8 and gives it to that same handler, or drops it if no token element was seen.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public final class MailboxHandler extends WbxmlCommand {

    private String                  displayName;
    private String                  value;
    /**
     * Always 1 from the constructor; writeWbxml writes it as the number inside the innermost
     * element.
     */
    private int                     mode;
    private TokenHandler     		handler;
    /**
     * Stays null until readWbxml meets the token element. It then holds the handler itself, which
     * getResult returns and readStream fills.
     */
    private Object content = null;
    private boolean locked;

    public MailboxHandler( String displayName, String value, TokenHandler handler, boolean locked) {
        super();
        this.displayName = displayName;
        this.value       = value;
        this.mode        = 1;
        this.handler = handler;
        this.locked = locked;
    }

    public final void readWbxml( WbxmlReader reader ) {
        int depth, subDepth;

        // Only nodes of type 1 are matched; the loop passes over every other node.
        while ( reader.advance() ) {
            if ( reader.getNodeType() == 1) {

                switch ( reader.getTagId() ) {

                    case 5133: {
                        reader.advance();
                        // advance moves onto the element's content so that getValue reads it; the
                        // value goes into the inherited collectionId.
                        collectionId = reader.getValue();
                        break;
                    }

                    case 5134: {
                        depth = reader.getDepth();

                        // hasNextAtDepth keeps this loop inside the element's children, so later
                        // siblings go back to the outer loop.
                        while ( reader.hasNextAtDepth( depth ) ) {
                            if (reader.getNodeType() == 1) {

                                switch ( reader.getTagId() ) {
                                    case 5126: {

                                        // Reset for each item. The handler gets the tag 13 value
                                        // read before the token element, or null if the token
                                        // element comes first.
                                        String tag = null;
                                        subDepth = reader.getDepth();

                                        while ( reader.hasNextAtDepth( subDepth ) ) {
                                            if (reader.getNodeType() == 1) {

                                                switch ( reader.getTagId() ) {

                                                    case 13: {

                                                        reader.advance();
                                                        tag = reader.getValue();
                                                        break;
                                                    }

                                                    case 5131: {

                                                        try {
                                                            // The handler reads the token element from the
                                                            // reader itself. Because readWbxml declares no
                                                            // checked exceptions, an IOException is rethrown
                                                            // wrapped in NetworkException.
                                                            handler.readTokens(reader);
                                                        } catch (IOException e) {
                                                            throw new NetworkException(e);
                                                        }
                                                        handler.setTag(tag);
                                                        content = handler;

                                                        break;
                                                    }

                                                    case 5133: {

                                                        reader.advance();
                                                        // This local value shadows the field, so the field
                                                        // keeps its constructor argument. Any status other
                                                        // than "1" ends the whole read with SyncException.
                                                        String value = reader.getValue();
                                                        if ( !value.equals("1")) {
                                                            throw new SyncException("ItemOperations fetch returned status " + value, false);
                                                        }

                                                        break;
                                                    }
                                                }
                                            }
                                        }

                                        break;
                                    }
                                }
                            }
                        }

                        break;
                    }
                }
            }
        }
        return;
    }

    public final void writeWbxml( WbxmlWriter writer ) throws IOException {


        // Nesting is 5125 > 5126 > (5127, 18, 13, 5128 > 4357 > 4358). Each endElement closes the
        // most recently opened element, so the four ends must match the four starts in order.
        writer.startElement(5125);

        writer.startElement(5126);
        writer.writeString(5127, "Mailbox");
        writer.writeString(18, displayName);
        writer.writeString(13, value);

        writer.startElement(5128);
        writer.startElement(4357);
        writer.writeNumber(4358, mode);
        writer.endElement();

        writer.endElement();
        writer.endElement();

        writer.endElement();
        return;
    }

    public final void readStream( InputStream is, int length ) throws IOException {
        ByteArrayOutputStream scratch = new ByteArrayOutputStream();

        // Reads exactly length bytes, one at a time. If the stream ends early it throws
        // EOFException and the handler is left untouched; a length of zero gives an empty string.
        for ( int i = 0 ; i < length ; ++i ) {
            int b = is.read();
            if ( b < 0 ) {
                throw new EOFException();
            }
            scratch.write( b );
        }

        // Applies only when readWbxml stored the handler as content; otherwise the bytes are read
        // and discarded.
        if (content instanceof TokenHandler) {
            ((TokenHandler) content).setValue(new String( scratch.toByteArray(), "UTF-8" ));
        }
    }

    public final Object getResult() {
        return content;
    }

    /**
     * Returns the locked flag given to the constructor, whether or not content was set.
     */
    public final boolean hasResult() {
        return locked;
    }
}
