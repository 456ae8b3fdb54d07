/*
 * Builds a GetItemEstimate request and reads the server's item estimate from the reply. writeBody
 * writes three nested elements holding the sync key, filter type and class, and adds the
 * collection id only below protocol version 3. parseResponse then scans the reply for the estimate
 * and status tags, and getResult boxes whatever estimate was stored.
 */
package unnamed;

import java.io.IOException;

public final class GetItemEstimateCommand extends ActiveSyncCommand {
    private String collectionId;
    private String syncKey;
    private String syncClass;
    private int filterType;
    /**
     * Stays 0 unless the response contains tag 1548, so getResult returns 0 when no estimate
     * arrived.
     */
    private int estimate = 0;

	//the command name
    private static String commandName = "GetItemEstimate";

    public GetItemEstimateCommand( String collectionId, String syncKey, String syncClass, int filterType ) {
        this.collectionId = collectionId;
        this.syncKey = syncKey;
        this.syncClass = syncClass;
        this.filterType = filterType;
    }

    /**
     * @see ActiveSyncCommand#getCommandName()
     */
    public final String getCommandName() {
        return commandName;
    }

    /**
     * Return the item estimate.
     */
    public final Object getResult() {
        return new Integer(estimate);
    }

    /**
     * Write the wbxml needed to execute the GetItemEstimate command.
     * @throws IOException 
     * @see ActiveSyncCommand#writeBody(WbxmlWriter)
     */
    protected final void writeBody( WbxmlWriter writer ) throws IOException {

        if (AppLog.isRemoteLogging()) {
            AppLog.sendRemoteSystemMessage("GetItemEstimate for collection: " + collectionId);
        }

        writer.startElement( 1541 );
        writer.startElement( 1543 );
        writer.startElement( 1544 );

		//only written for protocol versions below 3
        if ( serverInfo.protocolVersion < 3 ) {
            writer.writeString( 1545, collectionId );
        }

        writer.writeString( 1546, syncKey );

        writer.writeNumber( 24, filterType );

        writer.writeString( 11, syncClass );

        // Three endElement calls close the three elements opened above, innermost first; removing
        // one would leave the document unbalanced.
        writer.endElement();
        writer.endElement();
        writer.endElement();
    }


    /**
     * Parse the result of the GetItemEstimate command.
     * @see ActiveSyncCommand#parseResponse(WbxmlReader)
     */
    protected final void parseResponse( WbxmlReader reader ) {
        while ( reader.advance() ) {
            // Only node type 1 is examined; for a matched tag, the value is taken from the node
            // reached by one more advance.
            if ( reader.getNodeType() != 1 ) {
                continue; // skip other node types
            }

            switch ( reader.getTagId() ) {
                case 1548:
                    reader.advance();
                    // parseInt throws NumberFormatException if the value is not a decimal integer,
                    // which ends the parse with the exception.
                    estimate = Integer.parseInt(reader.getValue());
                    break;
                case 1550:
                    reader.advance();
                    // The status text goes to the base class through setStatus rather than being
                    // kept here.
                    setStatus(reader.getValue());
                    break;
                default:
                    break;
            }
        }
    }
}
