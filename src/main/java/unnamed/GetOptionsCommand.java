/*
 * Sends an HTTP OPTIONS request and builds a ProtocolInfo from the response headers: server name,
 * a protocol level from 1 to 3 and the list of supported commands. performRequests loops while a
 * redirect or retry is pending. A moved response follows the new URL up to the second attempt. An
 * auth failure after a redirect triggers one more try with createConnection(true). Any other
 * failure becomes a SyncException, NetworkException or AuthFailedException that is not retryable.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;

/**
 * Version numbers are returned in the MS-ASProtocolVersions header;
 * 2.5, 12.0 and 12.1 are supported.
 */
public final class GetOptionsCommand extends ActiveSyncCommand
{
	private ProtocolInfo options;

	public GetOptionsCommand() {
		// The trace only logs entering and leaving; construction does nothing else.
		MethodTrace trace = new MethodTrace("GetOptionsCommand", ".ctor");
		trace.logEntry();
		trace.exit();
	}

	public final String getCommandName()
	{
		// The empty name appears only in the debug log line of performRequests.
		return "";
	}

	public final Object getResult()
	{
		return options;
	}

	protected final String getHttpMethod()
	{
		return "OPTIONS";
	}

	protected final String getContentType() {
		return "";
	}

	protected final void performRequests()
	{
		boolean redirect = false;
		boolean secondTry = false;
		// Counts every pass, including auth retries. Example: moved (1), auth failure (2), moved
		// again (3) makes 3 < 3 false, so it throws.
		int repeateds = 0;

		if (AppLog.isDebugLoggable()) AppLog.logDebug("Running command: " + getCommandName());
		
		do {
			redirect = false;
			repeateds++;
			HttpConnection connection = null;
			try {
				// secondTry is false on the first pass, so the first connection is made with true.
				connection = createConnection(!secondTry);
				if (AppLog.isDebugLoggable()) {
					AppLog.logDebug("Reading OPTIONS response");
					AppLog.logDebug("Response message: " + connection.getResponseMessage());
				}

				checkResponse(connection);

				String protocolVersions = connection.getHeaderField("MS-ASProtocolVersions");
				
				// Without a protocol version list the server did not answer the OPTIONS
				// request properly: log a 200 body and throw.
				if (StringUtil.isEmpty(protocolVersions)) {
					String responseMessage = connection.getResponseMessage();
					String error = "Server did not respond correctly to GetOptions request, please check URL and network settings.";
					if (!StringUtil.isEmpty(responseMessage))
						error += "\nResponse: " + connection.getResponseCode() + " " + responseMessage;
					// With a 200 status the body is logged, but only the bytes available() reports
					// at that moment.
					if (connection.getResponseCode() == HttpConnection.HTTP_OK) {
						InputStream in = null;
						try {
							in = ((InputConnection) connection).openInputStream();
							if (in.available() > 0) {
								byte [] bodyBytes = new byte[in.available()];
								in.read(bodyBytes);
								String body = new String(bodyBytes);
								AppLog.logInfo(body);
							}
						}
						finally {
							if (in != null) in.close();
						}
					}
					// 403 gets its own error code so callers can tell it apart from a general
					// OPTIONS failure.
					if (connection.getResponseCode() == 403)
						throw new SyncException(error, false, ErrorCodes.CODE_HTTP_403.intValue());
					else
						throw new SyncException(error, false, ErrorCodes.CODE_GET_OPTIONS_ERROR.intValue());
				}

				String serverName = connection.getHeaderField("MS-Server-ActiveSync");
				if (StringUtil.isEmpty(serverName)) serverName = "unknown";
				
				// The last supported version in the list wins
				int protocolVersion = 0;
				// Example: "2.5,12.0,12.1,14.0" gives 3 because 14.0 is ignored, while "12.1,2.5"
				// gives 1.
				Vector versions = StringUtil.splitCsv(protocolVersions, ',');
				int size = versions.size();
				for (int i = 0; i < size; i++) 
				{
					String version = (String) versions.elementAt(i);
					
					// may have left, right spaces
					version = version.trim();

					if (version.equals("2.5")) 
					{
						protocolVersion = 1;
					}
					else if (version.equals("12.0")) 
					{
						protocolVersion = 2;
					}
					else if (version.equals("12.1")) 
					{
						protocolVersion = 3;
					}
				}

				if (protocolVersion == 0)
				{
					String error = "ActiveSync server does not support a compatible protocol version. For a full list of supported servers please go to www.vendor.example.";

					// add some support info as well
					error += "\nSupport info:\nServer: " + serverName + "\nProtocol: " + protocolVersions;

					throw new SyncException(error, false);
				}

				String protocolCommands = connection.getHeaderField("MS-ASProtocolCommands");
				// A missing command header goes to splitCsv unchecked.
				Vector servers = StringUtil.splitCsv(protocolCommands, ',');

				options = new ProtocolInfo();
				options.serverName = serverName;
				options.protocolVersion = protocolVersion;
				options.servers = servers;
			}
			catch (ResourceMovedException airEx) 
			{
				AppLog.logInfo(airEx.getMessage());
				if (repeateds < 3) 
				{
					handleRedirect(airEx.url);
					redirect = true;
					secondTry = true;
				}
				else 
				{
					throw new NetworkException(new IOException("Server responded with too many HTTP redirects."));
				}
			}
			catch (RequestTooLargeException airEx) {
				throw new SyncException("Server responded 413 Request Entity Too Large.", false);
			}
			catch (IOException ioEx)
			{
				throw new NetworkException(ioEx);
			}
			catch (AuthFailedException authEx)
			{
				// After a redirect, repeat the request once with the original URL
				if (secondTry)
				{
					secondTry = false;
					redirect = true;
				}
				else
				{
					throw new AuthFailedException();
				}
			}
			finally
			{
				// Runs on every pass, so each retry opens a new connection and none is left open.
				if (connection != null)
				{
					try
					{
						connection.close();
					}
					catch (IOException ioEx)
					{
						AppLog.logErrorWithThrowable("GetOptionsCommand::execute, attempting to close HttpConnection", ioEx);
					}
				}
			}
		}
		while (redirect);
	}

	/**
	 * OPTIONS sends no WBXML body and its result comes from headers, so these two do nothing.
	 */
	protected final void writeBody(WbxmlWriter writer) {}

	protected final void parseResponse(WbxmlReader reader) {}
}
