/*
 * Turns WbxmlReader content into a Vector of Attachment objects, and can copy one Attachment onto
 * a FileAttachment. parseAttachments walks the children of the element the reader is on. It passes
 * each type-1 node tagged 517 or 4367 to parseAttachment, which fills a new Attachment from that
 * entry's children. Both methods advance the same reader, so the outer loop resumes wherever the
 * inner one stopped.
 */
package unnamed;

import java.util.Vector;

public final class Attachment {
	
	private String displayName = null;
	private String mimeType = null;
	private int size = 0;
	
	public Attachment() {}
	
	public final void applyTo(FileAttachment attachment) {
		attachment.setName(displayName);
		attachment.setSize(size);
		attachment.setPath(mimeType);
	}
	
	public static Vector parseAttachments(WbxmlReader reader) {
		
		Vector attachments = new Vector();
		
		// Navigate through all attachments
		int level = reader.getDepth();
		// The loop ends when advance returns false, on a type-3 node at the starting depth, or
		// once the depth drops below it.
		while (reader.advance() && (reader.getNodeType() != 3 || level != reader.getDepth()) && level <= reader.getDepth()) {
			if (reader.getNodeType() == 1) {
				
				switch (reader.getTagId()) {
				
				case	517:
				case	4367:
					
					// Navigate a single attachment and add it to the list
					attachments.addElement(parseAttachment(reader));
					break;
				
				default:
					AppLog.logWarn("An attachment was expcted but not found while parsing the email");
					break;
				
				}
				
			}
		}
		
		return attachments;
		
	}
	
	private static Attachment parseAttachment(WbxmlReader reader) {
		
		Attachment a = new Attachment();
		
		// Navigate the current attachment, extracting its name, size and file reference
		int level = reader.getDepth();
		// Uses the same bounds as parseAttachments, measured from this entry's depth. Fields never
		// found stay null or 0.
		while (reader.advance() && (reader.getNodeType() != 3 || level != reader.getDepth()) && level <= reader.getDepth()) {
			switch (reader.getNodeType()) {
			
			case	1:
				
				switch (reader.getTagId()) {
				
				case	528:
				case	4368:
					reader.advance();
					a.displayName = reader.getValue();
					break;
				case	522:
				// The value under these tags is skipped.
				case	4370:
					reader.advance();
					break;
				case	520:
				case	4364:
					reader.advance();
					// A non-numeric size makes parseInt throw NumberFormatException, which
					// propagates out of both parse methods.
					a.size = Integer.parseInt(reader.getValue());
					break;
				case	519:
				case	4369:
					reader.advance();
					a.mimeType = reader.getValue();
					break;
				
				}
				
			}
			
		}
		
		return a;
		
	}

}
