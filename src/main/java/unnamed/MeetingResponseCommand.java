/*
 * Sends a request holding a status number and two ids in nested WBXML elements and reads the reply
 * into a Counter. writeBody builds the body, and parseResponse fills the response field that
 * getResult returns, so getResult gives null until a reply has been parsed.
 */
package unnamed;

import java.io.IOException;

/**
 * Command class for issuing the MeetingResponse command
 *
 */
public final class MeetingResponseCommand
extends ActiveSyncCommand
{
    private String collectionId;
    private String itemId;
    private short status;
    
    private Counter response;

    public MeetingResponseCommand( String collectionId, String meetingRequestId, short status ) {
        this.collectionId = collectionId;
        this.itemId = meetingRequestId;
        this.status = status;
    }


    public final String getCommandName() {
        return "MeetingResponse";
    }

    public final Object getResult() {
        return response;
    }

    /**
     * Scans every node, and inside each element with tag 2058 walks the children at deeper depth.
     * Only a 2059 child changes count, so a reply without one yields 0, and several such children
     * leave the last value. A non-numeric value makes Integer.parseInt throw NumberFormatException
     * before response is set.
     */
    protected final void parseResponse( WbxmlReader sr ) {
        Counter result = new Counter();
        result.count = 0;
        while( sr.advance() ) {
            if( sr.getNodeType() == 1 ) {
                switch( sr.getTagId() ) {
                    case 2058:
                        int depth = sr.getDepth();
                        while( sr.hasNextAtDepth( depth ) ) {
                            if( sr.getNodeType() == 1 ) {
                                switch( sr.getTagId() ) {
                                    case 2053:
                                        sr.advance();
                                        break;
                                    case 2056:
                                        sr.advance();
                                        break;
                                    case 2059:
                                        // advance moves onto the text so getValue returns the
                                        // number.
                                        sr.advance();
                                        result.count = Integer.parseInt(sr.getValue());
                                        break;
                                }
                            }
                        }
                        break;
                }
            }
        }
        this.response = result;
    }

    protected final void writeBody( WbxmlWriter w ) throws IOException {
        w.startElement( 2055 );
        w.startElement( 2057 );
        w.writeNumberValue( 2060, status );
        w.writeOptionalString( 2054, collectionId );
        w.writeOptionalString( 2056, itemId );
        // Each endElement closes the most recent open element: first 2057, then 2055.
        w.endElement();
        w.endElement();
    }
}
