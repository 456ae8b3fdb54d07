/*
 * Wraps a WBXML command so that it is sent as an ItemOperations request. The wrapped command
 * writes the body, reads the response, and receives any attached data stream. performRequests
 * opens a connection, sends the body and checks the status. It then parses either a plain WBXML
 * reply or a multipart reply, whose first part is WBXML and whose second part is streamed back to
 * the wrapped command. When the server sends a redirect, the whole exchange is repeated, up to a
 * small limit.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.HttpConnection;

/**
* Implementation for the ItemOperations command.
*/

public final class ItemOperationsCommand
extends ActiveSyncCommand
{
	/**
	 * Everything that depends on the content is handed to this object: body, parsing, result and
	 * stream data.
	 */
	private WbxmlCommand source; 
	
	// Constructors ----------------------------------------------------------
	
	public ItemOperationsCommand( 
		WbxmlCommand command
	)
	{
		source = command;
		
	}

	// ActiveSyncCommand implementation --------------------------------------
	
	/* (non-Javadoc)
	 * @see unnamed.ActiveSyncCommand#getCommandName(
	 * 		)
	 */
	public final String getCommandName(
	)
	{
		return "ItemOperations";
	}
	
	/**
	 * @return the result of the wrapped command.
	 */
	public final Object getResult(
	)
	{
		return source.getResult();
	}
	
	/* (non-Javadoc)
	 * @see unnamed.ActiveSyncCommand#openConnection(
	 * 		)
	 */
	protected final HttpConnection openConnection(
	)
	{
		HttpConnection connection = super.openConnection( );

		// The multipart header is only requested when the wrapped command expects a result.
		if ( ( source.hasResult( ) )&&
				( ( ( serverInfo.protocolVersion <= 2) || 
					( serverInfo.protocolVersion >= 3 ) ) ) )
		{
			try
			{
				// Asks the server for a multipart reply, which is what the else branch of
				// performRequests decodes.
				connection.setRequestProperty( "MS-ASAcceptMultiPart", "T" );
			}
			catch ( IOException e )
			{
				throw new NetworkException( e );
			}
		}
		
		return connection;
	}


	/* (non-Javadoc)
	 * @see unnamed.ActiveSyncCommand#performRequests(
	 * 		)
	 */
	protected final void performRequests(
	)
	{
		if ( AppLog.isDebugLoggable( ) )
		{
			AppLog.logDebug("Running command: " + 
					this.getCommandName( ) );
		}

		// Counts passes for the redirect limit: redirects on passes 1 and 2 are followed, and a
		// redirect on pass 3 throws.
		int passCount = 0;
		boolean redirecting;
		do
		{
			redirecting = false;
			++passCount;

			OutputStream outputStream = null;
			InputStream inputStream = null;
			HttpConnection connection = null;
			
			try
			{
				// Send the http request.
				connection = openConnection( );
				outputStream = connection.openOutputStream( );
				writeBody( new WbxmlWriter( outputStream ) );
				if ( AppLog.isDebugLoggable( ) )
				{
					AppLog.logDebug(
						this.getCommandName( ) + ": sending request" );
				}
				outputStream.flush( );

				if ( AppLog.isDebugLoggable( ) )
				{
					AppLog.logDebug(
						this.getCommandName( ) + ": reading response" );
				}
				
				// The input stream is opened before checkResponse, so the finally block can close
				// it even when the status check throws.
				inputStream = connection.openInputStream( );
				
				// Read the http response, and check the status.
				checkResponse( connection );
				
				// A WBXML response is parsed directly; otherwise the 
				// response is multipart.
				String contentType = connection.getHeaderField( "Content-Type" );

				// This is an exact string match, and a missing Content-Type counts as WBXML; any
				// other Content-Type, including one with parameters, goes down the multipart path.
				if ( ( contentType == null )||
						( contentType.compareTo( "application/vnd.ms-sync.wbxml" ) == 0 ) )
				{	
					WbxmlReader reader = new WbxmlReader( inputStream );
					parseResponse( reader );
				}
				else
				{
					// The multipart header is a part count followed, for each part, by a reserved
					// int and a size, all little-endian.
					int numParts = readInt32( inputStream );
					if ( numParts < 1 )
					{
						throw new IOException(
							"Invalid multipart part count: " + numParts );
					}
					// Only the first two sizes are kept, but every part's header is read so that
					// the stream reaches the data; with numParts 3 the array has length 2.
					int[] parts = new int[ Math.min( numParts, 2 ) ];
					for ( int part = 0; part < numParts; ++part )
					{
						readInt32( inputStream ); // Reserved
						int size = readInt32( inputStream );
						if ( part < parts.length )
						{
							parts[ part ] = size;
						}
					}
					
					ByteArrayOutputStream baos =
						new ByteArrayOutputStream( );
					// Part 0 is copied byte by byte into memory; a short stream throws instead of
					// handing truncated WBXML to the parser.
					for ( int i = 0; i < parts[ 0 ]; ++i )
					{
						int value = inputStream.read( );
						if ( value < 0 )
						{
							throw new EOFException(
								"Unexpected end of multipart response." );
						}
						baos.write( value );
					}
					
					byte[] buffer = baos.toByteArray( );
					ByteArrayInputStream bais =
						new ByteArrayInputStream( buffer );
					WbxmlReader reader = new WbxmlReader( bais );
					parseResponse( reader );

					// The second part is read straight from the connection stream with its
					// expected length; parts after the second are never read.
					if ( ( numParts > 1 )&&
							( parts[ 1 ] > 0 ) )
					{
						int expectedBytes = parts[ 1 ];
						InputStream stream = inputStream;

						source.readStream( stream, expectedBytes );
					}
				}
			}
			catch ( ResourceMovedException exception )
			{
				AppLog.logInfo( exception.getMessage( ) );

				if ( passCount >= 3 )
				{
					final String error = "Server responded with too many HTTP redirects.";
					throw new NetworkException( new IOException( error ) );
				}

				ResourceMovedException redirExc = exception;
				String redirUrl = redirExc.url;

				// Updates the target and loops; the streams and connection of this pass are closed
				// by finally first.
				ActiveSyncCommand.handleRedirect(redirUrl);
				redirecting = true;

			}
			catch ( RequestTooLargeException exception )
			{
				// A 413 is reported as a sync failure, not as a network error.
				throw new SyncException(
					"Server responded 413 Request Entity Too Large.", false );
			}
			catch ( IOException exception )
			{
				throw new NetworkException( exception );
			}
			finally
			{
				// Each close has its own try, so a failure closing one stream is logged and the
				// others are still closed.
				if ( outputStream != null )
				{
					try
					{
						outputStream.close();
					}
					catch (IOException ioe) 
					{
						AppLog.logErrorWithThrowable(
							"ItemOperationsCommand::execute, attempting " +
							"to close outputstream", ioe);
					}
				}
				if ( inputStream != null )
				{
					try
					{
						inputStream.close( );
					}
					catch (IOException e) 
					{
						AppLog.logErrorWithThrowable(
								"ItemOperationsCommand::execute, attempting " +
								"to close inputstream", e);
					}
				}
				
				if ( connection != null )
				{
					try
					{
						connection.close( );
					}
					catch (IOException e) 
					{
						AppLog.logErrorWithThrowable(
							"ItemOperationsCommand::execute, attempting to " +
							"close httpconnection", e);
					}
					
				}
			}
		} while ( redirecting);
	}

	/* (non-Javadoc)
	 * @see unnamed.ActiveSyncCommand#parseResponse(
	 * 		unnamed.WbxmlReader)
	 */
	protected final void parseResponse(
		WbxmlReader reader 
	)
	{
		source.readWbxml( reader );
		// The status is set only after the wrapped command has read the whole WBXML response.
		setStatus( source.getCollectionId() );
	}

	/* (non-Javadoc)
	 * @see unnamed.ActiveSyncCommand#writeBody(
	 * 		unnamed.WbxmlWriter)
	 */
	protected final void writeBody(
		WbxmlWriter writer)
			throws IOException 
	{
		source.writeWbxml( writer );
	}
	
	
	// Helper methods --------------------------------------------------------
	
	/**
	 * Reads a little-endian 32 bit integer.
	 */
	private static int readInt32( 
		InputStream reader 
	) throws IOException
	{
		int b0 = reader.read( );
		int b1 = reader.read( );
		int b2 = reader.read( );
		int b3 = reader.read( );
		// ORing the four bytes is negative only if one read returned -1, which catches end of
		// stream in a single test.
		if ( ( b0 | b1 | b2 | b3 ) < 0 )
		{
			throw new EOFException( "Unexpected end of multipart response." );
		}
		// Example: bytes 0x10, 0x00, 0x00, 0x00 give 16, since the first byte is the least
		// significant.
		return b0
			+ ( b1 << 8 ) 
			+ ( b2 << 16 ) 
			+ ( b3 << 24 );
	}
}
