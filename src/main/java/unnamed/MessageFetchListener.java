/*
 * Feeds a fetched message's WBXML into the Email given at construction and tags that Email with
 * the message id. Read failures are logged and rethrown as a SyncException.
 */
package unnamed;

import java.io.IOException;

final class MessageFetchListener
implements MessageHandler
{
	// Fields ----------------------------------------------------------------
	
	private final Email email;

	// Constructors ----------------------------------------------------------
	
	MessageFetchListener( 
		Email _email
	)
	{
		email = _email;
	}

	// MessageHandler implementation -----------------------------------------
	
	/* (non-Javadoc)
	 * @see unnamed.MessageHandler#handleMessage(
	 * 		java.lang.String, unnamed.WbxmlReader)
	 */
	public final void handleMessage(
		String id, 
		WbxmlReader reader 
	)
	{
		try
		{
			email.readTokens( reader );
			// The tag is set only after the tokens have been read without error.
			email.setTag( id );
		}
		catch ( IOException exception )
		{
			AppLog.logErrorWithThrowable( 
				"IOException fetching full message", exception );
			throw new SyncException(
				"Unexpected error fetching full " +
				"message.\n\r" + exception.getMessage( ), false );
		}
	}
}
