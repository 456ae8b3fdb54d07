package unnamed;

import java.io.IOException;
import java.util.Vector;

/**
 *  An ActiveSyncCommand for the Settings command which parses its response
 */
public final class SettingsParser extends ActiveSyncCommand
{
    /**
     * The values collected from the response.
     */
    private Vector settings;
    
    /**
     * When this ActiveSyncCommand is submitted to an ActiveSyncRequest, this identifies
     * the specific command which should be included in the WBXML.
     * 
     * @return the command name
     */
	public String getCommandName() {
		return "Settings";
	}
	
	/**
	 * The values collected when parsing the response
	 * @return a Vector containing the collected values
	 */
	public Object getResult() {
		return settings;
	}

	/**
	 * Parse the response (if any) from this command.
	 * @param in The WbxmlReader from which to parse the response.
	 */
	protected void parseResponse(WbxmlReader in) {
		// A fresh vector on every parse, so values from an earlier response are dropped.
		settings = new Vector();
		
		while (in.advance()) {
			switch(in.getNodeType()) {
				// Node type 1 is a start element. Type 3 is treated as an end element below.
				case 1: // start element
					switch (in.getTagId()) {
						// Top-level status: step onto its value and record it.
						case 4614:
							in.advance();
							setStatus(in.getValue());
							break;
	
						case 4637:
							int thisDepth = in.getDepth();
							while (in.hasNextAtDepth(thisDepth)) {
								switch(in.getNodeType()) {
								case 1:
							
									switch (in.getTagId()) {
										case 4614:
											setStatus(in.getValue());
											break;
												
										case 4638:
											// Stops at the end element of this tag, when the depth
											// drops below it, or when the stream ends. Each 4639
											// start adds the following value, in document order.
											int nextdepth = in.getDepth(); 
											 // read until the end element at this depth
											 while ( 
												 in.advance() && 
												 ! ( 3 == in.getNodeType() && nextdepth == in.getDepth() ) && 
												 nextdepth <= in.getDepth() 
											 ) {
												switch ( in.getNodeType() ) {
													case 1:
														switch (in.getTagId()) {
															case 4639:
															{
																in.advance();															
																settings.addElement( in.getValue() );
															}						
														}
												}
											 }						
									}
							}
						}
					}	
			}
		}
	}
	
	/**
	 * Write the body of the Settings command. This is the portion
	 * that sits inside the &lt;Settings&gt; &lt;/Settings&gt; tag
	 * @param out the WbxmlWriter to write the body stuff to.
	 * @throws IOException if it was not possible to write the request.
	 */
	protected void writeBody( WbxmlWriter out ) throws IOException {
        // Element 4613 wraps 4637, which holds token 4615. The two endElement calls close them
        // innermost first. 4637 is the tag parseResponse looks for.
        out.startElement( 4613 );
        out.startElement( 4637 );

        out.writeToken( 4615 );
        
        out.endElement();
        out.endElement();
	}
	

}
