/*
 * Builds a FolderSync request holding the stored sync key and reads the WBXML answer into one
 * SyncChanges. The response gives added and updated folders, the ids of deleted ones, the new sync
 * key and the status. getResult returns null until parseResponse has read the whole stream.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

public final class FolderSyncCommand extends ActiveSyncCommand 
{
	private String syncKey;
	private SyncChanges result;

	public FolderSyncCommand(String syncKey) 
	{
		this.syncKey = syncKey;
	}

	public final String getCommandName() 
	{
		return "FolderSync";
	}

	public final Object getResult() 
	{
		return result;
	}

	protected final void parseResponse(WbxmlReader reader) 
	{
		int currentToken;

		SyncChanges response = new SyncChanges();
		Vector adds = response.getAdds();
		Vector updates = response.getChanges();
		Vector deletes = response.getDeletes();

		// Walks the whole response and acts only on start tags; tags not handled below are
		// skipped.
		while (reader.advance()) 
		{
			currentToken = reader.getNodeType();
			// start tag
			if (currentToken == 1) 
			{
				currentToken = reader.getTagId();
				switch (currentToken) 
				{
					// changes
					case 1806:
						{
							// hasNextAtDepth keeps the inner loop inside the changes element, so
							// the folders read here come only from its children.
							int changesTagLevel = reader.getDepth();
							while (reader.hasNextAtDepth(changesTagLevel)) 
							{
								currentToken = reader.getNodeType();
								if (currentToken == 1) 
								{
									currentToken = reader.getTagId();
									switch (currentToken)
									{
										// add
										case 1807:
											try 
											{
												// A folder that SyncFolder.parse rejects is logged
												// and left out, and parsing goes on with the next
												// entry.
												adds.addElement(SyncFolder.parse(reader));
											} 
											catch (IllegalArgumentException e) 
											{
												AppLog.logWarnWithThrowable("Failed to create folder.", e);
											}
											break;
										// delete
										case 1808:
											// The deleted entry's value is read two nodes after
											// the delete tag, so this expects exactly one child
											// element holding text.
											reader.advance();
											reader.advance();
											deletes.addElement(reader.getValue());
											break;
										// update
										case 1809:
											try 
											{
												updates.addElement(SyncFolder.parse(reader));
											} 
											catch (IllegalArgumentException e) 
											{
												AppLog.logWarnWithThrowable("Failed to create folder", e);
											}
											break;
									}
								}
							}
						}
						break;
					// folder sync key
					case 1810:
						// One advance moves from the start tag to its text, which becomes the new
						// sync key stored through setCollectionId.
						reader.advance();
						response.setCollectionId(reader.getValue());
						break;
					// status
					case 1804:
						reader.advance();
						setStatus(reader.getValue());
						break;
				}
			}
		}

		// Set only after the loop ends, so an exception thrown while reading leaves any earlier
		// result in place.
		result = response;
	}

	protected final void writeBody(WbxmlWriter writer) throws IOException 
	{
		// folder sync
		writer.startElement(1814);
		writer.writeString(1810, syncKey);
		writer.endElement();
	}
}
