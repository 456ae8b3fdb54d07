package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.io.OutputConnection;

/**
 * Base class for all ActiveSync CLIENT-TO-SERVER commands.
 */
public abstract class ActiveSyncCommand
{
    private static String defaultPath = "/Microsoft-Server-ActiveSync";
    private static String path = defaultPath;
    private static String host = null;
    private static Vector cookies = new Vector();
    protected AccountSettings account;

    private String policyKey = "";
    private int statusCode = 1;
    protected ProtocolInfo serverInfo;
    private Vector connectionParams;
    private static String userAgent = null;

    public final void setServerInfo(ProtocolInfo serverInfo)
    {
        this.serverInfo = serverInfo;
    }

    public final void setAccount(AccountSettings account)
    {
        this.account = account;
    }

    public final void setPolicyKey(String policyKey)
    {
        this.policyKey = policyKey;
    }

    public final void setConnectionParams(Vector params)
    {
        connectionParams = params;
    }

    protected HttpConnection openConnection()
    {
        return createConnection(true);
    }

    protected final HttpConnection createConnection(boolean addAuth)
    {
        try
        {
            MethodTrace trace = new MethodTrace("Command", "getHttpConnection");
            trace.logEntry();

            try
            {
                StringBuffer url = new StringBuffer();

                if (!StringUtil.isEmpty(host))
                {
                    url.append(host);
                }
                else
                {
                    // No redirect host is known, so use the account's server URL.
                    url.append(account.serverUrl);
                }

                url.append(path);

                // Use the query string if we're not doing an options command
                if (!getHttpMethod().equals("OPTIONS"))
                {
                    url.append("?");

                    if (serverInfo.protocolVersion <= 2)
                    {
                        appendQueryString(url);
                    }
                    else if (serverInfo.protocolVersion >= 3)
                    {
                        appendQueryString(url);
                    }
                    else
                    {
                        // Version, command, locale, deviceId, policy key and device type
                        // are sent as one Base64 encoded string.
                        MethodTrace trace2 = new MethodTrace("Command", "buildBase64URI");
                        trace2.logEntry();

                        base64:
                        try
                        {
                            ByteArrayOutputStream bs = new ByteArrayOutputStream();
                            StringBuffer debugInfo = new StringBuffer();

                            // First byte is protocol version
                            bs.write(121);
                            debugInfo.append("version: 121,");

                            // Second byte is the command id.
                            int c = 0;

                            String name = getCommandName();

                            if (name.equalsIgnoreCase("Sync"))
                            {
                                c = 0;
                            }
                            else if (name.equalsIgnoreCase("SendMail"))
                            {
                                c = 1;
                            }
                            else if (name.equalsIgnoreCase("SmartForward"))
                            {
                                c = 2;
                            }
                            else if (name.equalsIgnoreCase("SmartReply"))
                            {
                                c = 3;
                            }
                            else if (name.equalsIgnoreCase("GetAttachment"))
                            {
                                c = 4;
                            }
                            else if (name.equalsIgnoreCase("GetHierarchy"))
                            {
                                c = 5;
                            }
                            else if (name.equalsIgnoreCase("CreateCollection"))
                            {
                                c = 6;
                            }
                            else if (name.equalsIgnoreCase("DeleteCollection"))
                            {
                                c = 7;
                            }
                            else if (name.equalsIgnoreCase("MoveCollection"))
                            {
                                c = 8;
                            }
                            else if (name.equalsIgnoreCase("FolderSync"))
                            {
                                c = 9;
                            }
                            else if (name.equalsIgnoreCase("FolderCreate"))
                            {
                                c = 10;
                            }
                            else if (name.equalsIgnoreCase("FolderDelete"))
                            {
                                c = 11;
                            }
                            else if (name.equalsIgnoreCase("FolderUpdate"))
                            {
                                c = 12;
                            }
                            else if (name.equalsIgnoreCase("MoveItems"))
                            {
                                c = 13;
                            }
                            else if (name.equalsIgnoreCase("GetItemEstimate"))
                            {
                                c = 14;
                            }
                            else if (name.equalsIgnoreCase("MeetingResponse"))
                            {
                                c = 15;
                            }
                            else if (name.equalsIgnoreCase("Search"))
                            {
                                c = 16;
                            }
                            else if (name.equalsIgnoreCase("Settings"))
                            {
                                c = 17;
                            }
                            else if (name.equalsIgnoreCase("Ping"))
                            {
                                c = 18;
                            }
                            else if (name.equalsIgnoreCase("ItemOperations"))
                            {
                                c = 19;
                            }
                            else if (name.equalsIgnoreCase("Provision"))
                            {
                                c = 20;
                            }
                            else if (name.equalsIgnoreCase("ResolveRecipients"))
                            {
                                c = 21;
                            }
                            else if (name.equalsIgnoreCase("ValidateCert"))
                            {
                                c = 22;
                            }
                            else
                            {
                                throw new IllegalArgumentException("Unknown Command: " + name);
                            }

                            bs.write(c);
                            debugInfo.append("command: ").append(getCommandName()).append(", ");

                            // Next two bytes are the locale.
                            byte[] localeBytes = {0, 0};

                            String locale = System.getProperty("microedition.locale");

                            if (StringUtil.isEmpty(locale))
                            {
                                AppLog.logError("No locale");
                                locale = "No locale";
                            }
                            else
                            {
                                localeBytes = locale.getBytes();

                                if (localeBytes.length != 2)
                                {
                                    localeBytes = new byte[]{0, 0};
                                }
                            }

                            /*
                             * Write out the value we've chosen (or either our initial value)
                             * to the bytestream.
                             */
                            bs.write(localeBytes, 0x00, localeBytes.length);
                            debugInfo.append("locale: ").append(locale).append(", ");

                            // Specify how long our deviceId is.
                            bs.write((byte) account.deviceId.getBytes().length);

                            // Now, write out the deviceId.
                            byte[] deviceIdBytes = account.deviceId.getBytes();
                            bs.write(deviceIdBytes, 0, deviceIdBytes.length);
                            debugInfo.append("deviceId: ").append(account.deviceId).append(", ");

                            int byteCount = 0;

                            if (!StringUtil.isEmpty(policyKey))
                            {
                                // A policy key longer than four bytes doesn't fit, so fall back to the plain query string.
                                if (policyKey.getBytes().length > 4)
                                {
                                    appendQueryString(url);
                                    break base64;
                                }
                                else
                                {
                                    byteCount = 4;
                                }
                            }

                            // Write the policy key length to the stream.
                            bs.write(byteCount);

                            if (byteCount > 0)
                            {
                                // The policy key is padded to four bytes.
                                byte[] b = new byte[4];
                                System.arraycopy(policyKey.getBytes(), 0, b, 0, policyKey.getBytes().length);
                                bs.write(b, 0, b.length);
                                debugInfo.append("policyKey: ").append(policyKey).append(", ");
                            }

                            String model = "SP";

                            // Lastly, add the device type to the request.
                            bs.write((byte) model.getBytes().length);
                            byte[] modelBytes = model.getBytes();
                            bs.write(modelBytes, 0, modelBytes.length);
                            debugInfo.append("deviceType: ").append(model).append(", ");
                            AppLog.sendRemoteSystemMessage(debugInfo.toString());

                            // Let's get it into a Base64 string.
                            String postdata = Base64.encode(bs.toByteArray());

                            // Drop one trailing "=" from the Base64 string.
                            String strippedData = postdata;

                            if (postdata.charAt(postdata.length() - 1) == '=')
                            {
                                strippedData = strippedData.substring(0, strippedData.length() - 1);
                            }

                            AppLog.sendRemoteSystemMessage("Base64 string: " + strippedData);

                            // Lastly, append the value to the URI.
                            url.append(strippedData);
                        }
                        finally
                        {
                            trace2.exit();
                        }
                    }
                }

                String strURL = url.toString();

                HttpConnection connection = ConnectionManager.getInstance().getHttpConnection(strURL, connectionParams);

                connection.setRequestMethod(getHttpMethod());
                if (userAgent == null)
                {
                    userAgent = "AstraSync/" + account.extra;
                }
                connection.setRequestProperty("User-Agent", userAgent);    //$NON-NLS-1$

                if (((serverInfo.protocolVersion <= 2) || (serverInfo.protocolVersion >= 3))
                        && !StringUtil.isEmpty(policyKey))
                {
                    connection.setRequestProperty("X-MS-PolicyKey", policyKey); //$NON-NLS-1$
                }

                if (AppLog.isRemoteLogging())
                {
                    AppLog.sendRemoteSystemMessage("Server info: " + serverInfo.toString());
                }

                try
                {
                    // Send the saved cookies with the HTTP Connection.  This is needed for cookie based authentication.
                    synchronized(cookies)
                    {
                        CookieJar.addRequestCookies(connection, cookies);
                    }
                }
                catch (Exception e)
                {
                    if (e instanceof IOException)
                    {
                        throw (IOException) e;
                    }

                    // Ignore all other exceptions, we don't want to abort here.
                    AppLog.logErrorWithThrowable("Error setting request cookies", e); //$NON-NLS-1$
                }

                if ((serverInfo.protocolVersion <= 2) || (serverInfo.protocolVersion >= 3))
                {
                    String protocolVersion = "2.5"; //$NON-NLS-1$

                    if (serverInfo.protocolVersion == 1)
                    {
                        protocolVersion = "2.5";
                    }
                    else if (serverInfo.protocolVersion == 2)
                    {
                        protocolVersion = "12.0";
                    }
                    else if (serverInfo.protocolVersion == 3)
                    {
                        protocolVersion = "12.1";
                    }

                    if (!getHttpMethod().equals("OPTIONS"))
                    {
                        connection.setRequestProperty("MS-ASProtocolVersion", protocolVersion);
                    }
                }

                if (addAuth)
                {
                    String username = account.username;

                    if (AppLog.isDebugLoggable())
                    {
                        AppLog.logDebug("Auth: " + username);
                    }

                    String authString = Base64.encodeString(username + ":" + account.password);
                    connection.setRequestProperty("Authorization", "Basic " + authString);
                }

                if (!StringUtil.isEmpty(getContentType()))
                {
                    connection.setRequestProperty("Content-Type", getContentType()); //$NON-NLS-1$
                }

                if ((serverInfo.protocolVersion <= 2) || (serverInfo.protocolVersion >= 3))
                {
                    String locale = System.getProperty("microedition.locale");

                    if (locale != null)
                    {
                        connection.setRequestProperty("Content-Language", locale);
                    }
                }

                return connection;
            }
            finally
            {
                trace.exit();
            }
        }
        catch (Throwable t)
        {
            throw sneakyThrow(t);
        }
    }

    protected String getContentType()
    {
        return "application/vnd.ms-sync.wbxml";
    }

    /**
     * Takes the host and path of a redirect location for the following requests.
     *
     * @param location
     */
    protected static void handleRedirect(String location)
    {
        if (StringUtil.isEmpty(location))
        {
            AppLog.logError("Processing HTTP redirect.  Server did not provide Location header."); //$NON-NLS-1$

            return;
        }

        AppLog.logDebug("Parsing HTTP redirect for Location: " + location); //$NON-NLS-1$

        String scheme = ""; //$NON-NLS-1$
        String hostName = ""; //$NON-NLS-1$
        String path = null;
        String queryString = ""; //$NON-NLS-1$
        int pos = 0;
        final String SCHEME_HTTP_DELIM = "http://"; //$NON-NLS-1$
        final String SCHEME_HTTPS_DELIM = "https://"; //$NON-NLS-1$

        if (location.startsWith(SCHEME_HTTP_DELIM, 0))
        {
            scheme = SCHEME_HTTP_DELIM;
            pos = SCHEME_HTTP_DELIM.length();
        }
        else if (location.startsWith(SCHEME_HTTPS_DELIM, 0))
        {
            scheme = SCHEME_HTTPS_DELIM;
            pos = SCHEME_HTTPS_DELIM.length();
        }

        if (scheme.length() > 0)
        {
            // Parse out the host name from the redirect URI.
            final String PATH_DELIM = "/"; //$NON-NLS-1$
            int pathStart = location.indexOf(PATH_DELIM, pos);

            if (pathStart > pos)
            {
                // We see a host name.  Store it off.
                hostName = location.substring(pos, pathStart);
                pos = pathStart;
            }
        }

        // Store off the begin point for the path.
        int pathEnd = pos;

        // If we see a query string, skip over it while processing the path.
        final String QUERY_DELIM = "?"; //$NON-NLS-1$
        int qsStart = location.indexOf(QUERY_DELIM, pos);

        if (qsStart > pos)
        {
            // We see a query string.  Separate the query string from the path.
            path = location.substring(pathEnd, qsStart);
            queryString = location.substring(qsStart);
        }
        else
        {
            // We have a path but no query string.
            path = location.substring(pathEnd);
        }

        AppLog.logDebug("Scheme: " + scheme); //$NON-NLS-1$
        AppLog.logDebug("Host name: " + hostName); //$NON-NLS-1$
        AppLog.logDebug("Path: " + path); //$NON-NLS-1$
        AppLog.logDebug("Query String: " + queryString); //$NON-NLS-1$

        if (!StringUtil.isEmpty(scheme) && !StringUtil.isEmpty(hostName))
        {
            ActiveSyncCommand.host = scheme + hostName;
        }

        // Use the redirect's path from now on.
        ActiveSyncCommand.path = path;

    }

    private void appendQueryString(StringBuffer url)
    {
        MethodTrace trace = new MethodTrace("Command", "buildURI");
        trace.logEntry();

        try
        {
            StringBuffer requestBuffer = new StringBuffer();

            requestBuffer.append("User=");    //$NON-NLS-1$

            if (account.username.indexOf('\\') == -1)
            {
                requestBuffer.append(StringUtil.urlEncode(account.username));
            }
            else
            {
                // The user name holds a domain, so send the user part only.
                requestBuffer.append(StringUtil.urlEncode(account.getUser()));
            }

            requestBuffer.append("&" + "DeviceId=");
            requestBuffer.append(account.deviceId);

            requestBuffer.append("&" + "DeviceType=");
            requestBuffer.append(account.deviceType);

            if (!StringUtil.isEmpty(getCommandName()))
            {
                requestBuffer.append("&Cmd="); //$NON-NLS-1$
                requestBuffer.append(getCommandName());
            }

            appendExtraParams(requestBuffer);

            url.append(requestBuffer.toString());
        }
        finally
        {
            trace.exit();
        }
    }

    protected void appendExtraParams(StringBuffer url)
    {
    }

    /**
     * Tells whether a redirect location would move an HTTPS connection to plain HTTP.
     */
    private boolean isSchemeDowngrade(String location)
    {
        if (location == null || !location.toLowerCase().startsWith("http://"))
        {
            return false;
        }

        String base = StringUtil.isEmpty(host) ? account.serverUrl : host;

        return base != null && base.toLowerCase().startsWith("https://");
    }
    
    public final void execute()
    {
        executeWithTimeout(0);
    }

    public final void executeWithTimeout(int timeout)
    {
        long wakeUpToken = -1;

        try
        {
            if (timeout > 0)
            {
                SettingsStore params = new SettingsStore();
                params.setObject("Thread", Thread.currentThread());
                params.setObject("Flag", new Latch(false));

                wakeUpToken = TaskQueue.getInstance().enqueue(getClass().getName(), new ThreadInterruptTask(),
                        params, -timeout, 1000);
            }

            performRequests();
        }
        finally
        {
            if (timeout > 0)
            {
                TaskQueue.getInstance().cancel(wakeUpToken);
            }
        }
    }

    protected void performRequests()
    {
        try
        {
            if (AppLog.isDebugLoggable())
            {
                AppLog.logDebug("Running command: " + getCommandName());
            }

            // Each pass counts one attempt; a redirect is only followed while fewer than 3 attempts were counted.
            int attempts = 0;

            boolean retry = false;
            int windowSize = account.windowSize;

            do
            {
                retry = false;
                attempts++;
                HttpConnection httpCon = null;
                OutputStream os = null;
                InputStream is = null;
                WbxmlWriter writer = null;
                WbxmlReader reader = null;

                try
                {
                    // Open the connection.
                    httpCon = openConnection();

                    // Retrieve the outputstream.
                    OutputConnection conn = (OutputConnection) httpCon;
                    os = conn.openOutputStream();

                    writer = new WbxmlWriter(os, AppLog.isRemoteLogging());
                    writeRequest(writer, windowSize);

                    if (AppLog.isDebugLoggable())
                    {
                        AppLog.logDebug(getCommandName() + ": sending request");
                    }

                    os.flush();

                    if (AppLog.isDebugLoggable())
                    {
                        AppLog.logDebug(getCommandName() + ": reading response");
                        AppLog.logDebug("Response message: " + httpCon.getResponseMessage());
                    }

                    // Get the input stream for reading HTTP response.
                    is = httpCon.openInputStream();

                    // Check if an exception causing response code was returned.
                    checkResponse(httpCon);

                    // The response may be empty.
                    if (serverInfo.protocolVersion >= 3)
                    {
                        String length = httpCon.getHeaderField("Content-Length");

                        if (!StringUtil.isEmpty(length))
                        {
                            int len = Integer.parseInt(length);

                            if (len == 0)
                            {
                                requireContentLength();
                                return;
                            }
                        }
                    }

                    String contentType = httpCon.getHeaderField("Content-Type");

                    if (StringUtil.isEmpty(contentType))
                    {
                        throw new ContentTypeException("Content type field is missing");
                    }

                    // Only ActiveSync content types can be parsed; anything else is an error.
                    boolean validType = ("application/vnd.ms-sync.wbxml".equals(contentType)) || ("application/vnd.ms-sync".equals(contentType));

                    if (!validType)
                    {
                        AppLog.logError("Invalid content type " + contentType + " returned processing command " + getCommandName());

                        if (contentType.startsWith("text/"))
                        {
                            byte[] buffer = new byte[512];
                            int numBytes = is.read(buffer);

                            if (numBytes > 0)
                            {
                                AppLog.logError("HTTP response data: " + new String(buffer, 0, numBytes));
                            }
                        }

                        throw new ContentTypeException(contentType);
                    }

                    reader = new WbxmlReader(is, AppLog.isRemoteLogging());

                    // Process the response.
                    parseResponse(reader);
                }
                catch (ResourceMovedException ex)
                {
                    AppLog.logInfo(ex.getMessage());

                    // Retry with a new URI as long as the max retry count hasn't been exceeded.
                    if (attempts < 3)
                    {
                        if (isSchemeDowngrade(ex.url))
                        {
                            // Clear the host as we assume there was a problem
                            host = null;
                            path = defaultPath;

                            throw new NetworkException("Server redirected to an unencrypted location.", 451);
                        }

                        retry = true;
                        handleRedirect(ex.url);
                    }

                    // Retry count exceeded.
                    else
                    {
                        // Clear the host as we assume there was a problem
                        host = null;
                        path = defaultPath;

                        throw new NetworkException("Server responded with too many HTTP redirects.", 451);
                    }
                }
                catch (RequestTooLargeException ex)
                {
                    if (windowSize > 2)
                    {
                        windowSize = 2;
                        retry = true;
                    }
                    else
                    {
                        throw new SyncException("Server responded 413 Request Entity Too Large.", false);
                    }
                }
                catch (IOException ex)
                {
                    // Clear the host as we assume there was a problem
                    host = null;
                    path = defaultPath;

                    throw new NetworkException(ex);
                }
                finally
                {
                    if (AppLog.isRemoteLogging())
                    {
                        if (writer != null)
                        {
                            AppLog.sendRemoteSystemMessage(writer.getTrace(true));
                        }

                        if (reader != null)
                        {
                            try
                            {
                                while (reader.advance())
                                {
                                }
                            }
                            catch (Exception ex)
                            {
                                // We're doing this just to get the tracing, so read errors are ignored.
                                if (!(ex instanceof IOException))
                                {
                                    throw ex;
                                }
                            }

                            AppLog.sendRemoteSystemMessage(reader.getTrace(true));
                        }
                    }

                    if (os != null)
                    {
                        try
                        {
                            os.close();
                        }
                        catch (IOException ex)
                        {
                            AppLog.logErrorWithThrowable("Attempting to close outputstream", ex);
                        }
                    }

                    if (is != null)
                    {
                        try
                        {
                            is.close();
                        }
                        catch (IOException ex)
                        {
                            AppLog.logErrorWithThrowable("Attempting to close inputstream", ex);
                        }
                    }

                    if (httpCon != null)
                    {
                        try
                        {
                            httpCon.close();
                        }
                        catch (IOException ex)
                        {
                            AppLog.logErrorWithThrowable("Attempting to close HttpConnection", ex);
                        }
                    }

                }
            }
            while (retry);
        }
        catch (Throwable t)
        {
            throw sneakyThrow(t);
        }
    }

    /**
     * Writes the request.  By default only the body is written.
     *
     * @param xmlWriter The WbXmlWriter to use for output.
     * @param windowSize The window size to use in this request.
     * @throws java.io.IOException
     */
    protected void writeRequest(WbxmlWriter xmlWriter, int windowSize) throws IOException
    {
        writeBody(xmlWriter);
    }

    protected abstract void writeBody(WbxmlWriter xmlWriter) throws IOException;

    /**
     * Parses the input from the server and loads it into the relevant class instance variables.
     *
     * @param xmlReader The WBXML Reader containing the input stream to parse.
     * @throws SyncException
     */
    protected abstract void parseResponse(WbxmlReader xmlReader) throws SyncException;

    protected void requireContentLength()
    {
        throw new RuntimeException("This command requires a content length");
    }

    protected String getHttpMethod()
    {
        return "POST";
    }

    /**
     * @return String containing the ActiveSync-specific command which this command uses.
     */
    public abstract String getCommandName();

    /**
     * Returns the command's result object.
     */
    public abstract Object getResult();

    /**
     * Used to set the status code.  Used by all commands that have a status code for consistent retrieval and setting.
     *
     * @param status The status code as a String
     */
    protected final void setStatus(String status)
    {
        try
        {
            statusCode = Integer.parseInt(status);
        }
        catch (NumberFormatException nfe)
        {
            AppLog.logWarnWithThrowable("Unknown status code format from " + getCommandName() + ": " + status, nfe);
        }

    }

    /**
     * Returns the status code as an integer value.
     *
     * @return Returns the status code as an integer value.
     */
    public final int getStatusCode()
    {
        return statusCode;
    }

    /**
     * Analyze the HTTP header of a response and throw an exception for any response code other than "200 OK".
     */
    protected final void checkResponse(HttpConnection httpCon)
    {
        int httpStatusCode = 0;
        String tempErrorStr = null;

        try
        {
            // Get the HTTP status code.
            httpStatusCode = httpCon.getResponseCode();

            tempErrorStr = new StringBuffer().append("'").append(httpStatusCode).append(" ").append(httpCon.getResponseMessage()).append("'").toString();

            try
            {
                // Save the cookies received with the HTTP Connection.  This is needed for cookie based authentication.
                synchronized(cookies)
                {
                    CookieJar.saveResponseCookies(httpCon, cookies);
                }
            }
            catch (Exception e)
            {
                if (e instanceof IOException)
                {
                    throw (IOException) e;
                }

                // Ignore all other exceptions, we don't want to abort here.
                AppLog.logErrorWithThrowable("Error retrieving response cookies.", e); //$NON-NLS-1$
            }

            if (httpStatusCode == HttpConnection.HTTP_OK)
            {
                // Do nothing...  everything's fine here, let's move on.
                return;
            }

            // Some sort of HTTP error occurred.  Throw an exception based on the code returned.
            if (httpStatusCode == HttpConnection.HTTP_MOVED_TEMP) // 302
            {
                throw new ResourceMovedException(httpCon.getHeaderField("Location"), false);
            }

            if (httpStatusCode == HttpConnection.HTTP_MOVED_PERM) // 301
            {
                throw new ResourceMovedException(httpCon.getHeaderField("Location"), true);
            }

            if (httpStatusCode == HttpConnection.HTTP_UNAUTHORIZED)
            {
                throw new AuthFailedException();
            }

            if (httpStatusCode == HttpConnection.HTTP_ENTITY_TOO_LARGE)
            {
                throw new RequestTooLargeException();
            }

            if (httpStatusCode == 449)
            {
                throw new ProvisionRequiredException();
            }

            if (httpStatusCode == 451)
            {
                String uri = httpCon.getHeaderField("X-MS-Location");

                if (uri != null && uri.length() > 0)
                {
                    throw new ResourceMovedException(uri, true);
                }

                throw new NetworkException("Response: " + httpCon.getResponseMessage(), httpStatusCode);
            }

            if ((httpStatusCode >= 400) && (httpStatusCode < 500))
            {
                // Client errors
                // Clear the host as we assume there was a problem
                host = null;
                path = defaultPath;

                throw new NetworkException("Response: " + httpCon.getResponseMessage(), httpStatusCode);
            }

            if ((httpStatusCode >= 500) && (httpStatusCode <= 504))
            {
                // Server errors
                // Clear the host as we assume there was a problem
                host = null;
                path = defaultPath;

                throw new SyncException("Server encountered an error: " + tempErrorStr, true, ErrorCodes.CODE_HTTP_5XX.intValue());
            }

            // Any other response code is unexpected.
            // Clear the host as we assume there was a problem
            host = null;
            path = defaultPath;

            tempErrorStr = "Unexpected HTTP response code from server: " + tempErrorStr; //$NON-NLS-1$

            throw new SyncException(tempErrorStr, false);
        }
        catch (Throwable t)
        {
            throw sneakyThrow(t);
        }
    }

    /**
     * Rethrows any throwable without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
