/*
 * Base for protocol token handlers that read from a WbxmlReader and write to a WbxmlWriter, with a
 * shared helper for text-valued elements.
 */
package unnamed;

import java.io.IOException;

public abstract class TokenHandler {
	protected static String readTextValue(WbxmlReader reader) {
		int encoding = 1;
		String value = "";
		
		int depth = reader.getDepth();
		
		// Walks children until the element's end tag or a shallower depth; child 4358 sets the
		// encoding via Integer.parseInt, child 4363 gives the value, and any encoding but the
		// default 1 yields "".
		while (reader.advance()) {
			// stop at the end tag of the starting element
			if (reader.getNodeType() == 3) {
				if (depth == reader.getDepth()) {
					break;
				}
			}
			
			if (depth > reader.getDepth())
				break;
			
			if (reader.getNodeType() == 1) {
				if (reader.getTagId() == 4358) {
					reader.advance();
					encoding = Integer.parseInt(reader.getValue());
				} else if (reader.getTagId() == 4363) {
					reader.advance();
					value = reader.getValue();
				}
			}
		}
		if (encoding == 1) {
			return value;
		} else {
			return "";
		}
	}

	public abstract void setTag(String name);
	
	public abstract String getTag();

	public abstract void setValue(String value);

	public abstract void readTokens(WbxmlReader reader) throws IOException;

	// Command objects overriding this class will implement their variants
	// in here.
	public abstract void readEntries(WbxmlWriter writer, ProtocolInfo info) throws IOException;
}
