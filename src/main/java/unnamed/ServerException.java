package unnamed;

/**
 * Final SyncRuntimeException subtype, built with or without a message.
 */
public final class ServerException
extends SyncRuntimeException
{
	public ServerException (
	)
	{
		super( );
	}
	
	public ServerException(
		String message
	)
	{
		super( message );
	}
}
