package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

/**
 * An Exchange ActiveSync autodiscover request.
 */
public final class AutoDiscoverRequest {
    
    public AutoDiscoverRequest(String  email, String user, String password, int type, ProtocolInfo settings) {
        this.email = email;
        this.user = user;
        this.password = password;
        this.type = type;
        this.settings = settings;
        this.status = 0;
    }
    
    public final AutoDiscoverRequest copy() {
        AutoDiscoverRequest aReq = new AutoDiscoverRequest(this.email, this.user, this.password, this.type, this.settings);
        aReq.status = this.status;
        aReq.resolvedUrl = this.resolvedUrl;
        return aReq;
    }
    
    /**
     * Sends a POST request with a WBXML content type to the autodiscovery URL
     * built for the current type.
     *
     * @return The server or null if this is not found.
     */
    public final String discover() throws IOException {
        String url = this.buildUrl(this.type);
        if (url == null) {
            return null;
        }
        
        try {
            return this.postRequest(url, this.WBXML_CONTENT_TYPE);
        }
        catch (IOException e) {
            throw rethrowUnchecked(e);
        }
    }
    
    /**
     * Sends a POST request to the Exchange server by the specified URL with the specified
     * content type. This will follow redirects.
     *
     * @param url The url to post to.
     * @param contentType The content type of the post payload
     * @return The server or null if this is not found.
     */
    private String postRequest(String url, String contentType) throws IOException {
        MethodTrace ct = new MethodTrace("AutoDiscoveryManager", "test");
        ct.logEntry();
        
        try {
            // counted here because redirects call this method recursively.
            this.depth++;

            AppLog.logDebug("Posting to: " + url);
            
            // give up after more than five nested requests
            if (depth > 5) {
                return null;
            }
    
            AppLog.logDebug("Posting to: " + url);
    
            // construct xml post request
            String escapedEmail = this.email == null ? null
                    : StringUtil.replace(StringUtil.replace(StringUtil.replace(this.email, "&", "&amp;"),
                            "<", "&lt;"), ">", "&gt;");
            String payload = "<Autodiscover xmlns=\"http://schemas.microsoft.com/exchange/autodiscover/mobilesync/requestschema/2006\"><Request><EMailAddress>"
                    + escapedEmail + "</EMailAddress>" + "<AcceptableResponseSchema>"
                    + "http://schemas.microsoft.com/exchange/autodiscover/mobilesync/responseschema/2006"
                    + "</AcceptableResponseSchema>" + "</Request>" + "</Autodiscover>";
            AppLog.logDebug("Payload is: " + payload);
            
            HttpConnection con = null;
            DataInputStream is = null;
            String response = null;
            int code;
            this.location = null;
            try {
                con = this.openConnection(url, payload, contentType, null, null);
                code = con.getResponseCode();
                
                AppLog.logDebug("Response code: " + code);
                
                // we will either get a redirection or a response
                if (code == HttpConnection.HTTP_MOVED_PERM || code == HttpConnection.HTTP_MOVED_TEMP) {
                    this.location = con.getHeaderField("Location");
                    if (this.location == null) {
                        this.location = con.getHeaderField("X-MS-Location");
                    }
                    AppLog.logDebug("Redirected to: " + this.location);
                }
                else if (code == HttpConnection.HTTP_OK) {
                    is = ((InputConnection)con).openDataInputStream();
                    response = this.readResponse(con, is);
                    if (response == null) {
                        return null;
                    }
                    AppLog.logDebug("Response message: " + response);
                }
            }
            catch (Throwable e) {
                if (e instanceof IOException) {
                    throw (IOException)e;
                }
                
                AppLog.logWarnWithThrowable("Autodiscovery.", e);
                return null;
            }
            finally {
                if (is != null) {
                    try {
                
                        is.close();
                    }
                    catch (IOException ioe) {
                        // Do nothing. Only in an unexpected circumstance could this fail.
                    }
                }
                if (con != null) {
                    try {
                
                        con.close();
                    }
                    catch (IOException ioe) {
                        // Do nothing. Only in an unexpected circumstance could this fail.
                    }
                }
            }
            
            // the server answered with either the settings or an e-mail redirect
            if (code == HttpConnection.HTTP_OK) {
                this.resolvedUrl = AutoDiscoveryManager.getServerUrlFromXml(response);
                if (this.resolvedUrl != null) {
                    return this.resolvedUrl;   
                }
    
                // We got an autodiscover redirect response.
                String newEmail = AutoDiscoveryManager.getRedirectEmailFromXml(response);
                if (newEmail == null) {
                    AppLog.logDebug("There was no redirect in the redirect");
                    return null;
                }
                this.email = newEmail;
                this.type = 0;
                String discovered = this.discover();
                if (discovered != null) {
                    return discovered;
                }
                this.type = 1;
                return this.discover();
            }
    
            // if requested to redirect
            if (code == HttpConnection.HTTP_MOVED_PERM || code == HttpConnection.HTTP_MOVED_TEMP) {
                if (location == null) {
                    AppLog.logDebug("Redirect with no location");
                }
                // check to see that we have a location
                else {
                	String redirectUrl = location.toString();
                    
                    // try the redirect with WBXML first, then with XML
                    String discovered = this.postRequest(redirectUrl, WBXML_CONTENT_TYPE);
                    if (discovered != null) {
                        return discovered;
                    }

                    return this.postRequest(redirectUrl, XML_CONTENT_TYPE);
                }
            }
            return null;
        }
        finally {
            // decrement the recurse depth count
            this.depth--;
            
            ct.exit();
        }
    }
    
    
    /**
     * Creates a connection to the specified URL, sending the specified payload.
     *
     * @param url The URL to post to.
     * @param payload The payload to send to the server.
     * @param contentType The type of payload that is sent.
     * @param con Unused; replaced by the new connection.
     * @param out Unused.
     * @return A connection to the service.
     */
    private HttpConnection openConnection(String url, String payload,
                                          String contentType, HttpConnection con,
                                          OutputStream out) throws IOException {
        MethodTrace ct;

        ct = new MethodTrace("AutoDiscoveryManager", "makeConnection");
        ct.logEntry();

        try {
            // get the connection to the server
            con = ConnectionManager.getInstance().getHttpConnection(url, new Vector());
            con.setRequestMethod(HttpConnection.POST);
            
            String protocol = "12.1";
            if (settings != null) {
                protocol = settings.protocolVersion == 1 ? "2.5" : "12.0";
            }
            con.setRequestProperty("MS-ASProtocolVersion", protocol);

            String authStr = this.user;

            if (AppLog.isDebugLoggable()) {
                AppLog.logDebug("Auth: " + authStr);
            }
            String b64Creds;
            b64Creds = authStr + ":" + this.password;
            b64Creds = Base64.encode(b64Creds);
            authStr = "Basic " + b64Creds;
            con.setRequestProperty("Authorization", authStr);

            con.setRequestProperty("Content-Type", contentType);
            String locale = System.getProperty("microedition.locale");
            if (locale != null) {
                con.setRequestProperty("Content-Language", locale);
            }

            // Write the request to the server
            OutputStream os = ((OutputConnection)con).openOutputStream();
            os.write(payload.getBytes());
            os.flush();
            os.close();
            
            return con;
        }
        catch (IOException e) {
            if (con != null) {
                try {
                    con.close();
                }
                catch (IOException ioe) {
                    // Do nothing. Only in an unexpected circumstance could this fail.
                }
            }
            throw e;
        }
        finally {
            ct.exit();
        }
    }
    

    /**
     * Builds the Exchange server's autodiscovery url based on the email address.
     *
     * @param type 0 = HTTPS, 1 = HTTPS w/autodiscover DNS, 2 = HTTP w/autodiscover DNS
     *
     * @return The Exchange Autodiscovery URL from the email address, or null if the email address is not valid.
     */
    private String buildUrl(int type) {
        MethodTrace ct = new MethodTrace("AutoDiscoveryManager", "constructUrl");
        ct.logEntry();

        try {
            int indexOfAt = this.email.indexOf('@');
            String suffix = null;
            if ((indexOfAt >= 0) && (indexOfAt + 1 < this.email.length())) {
                suffix = this.email.substring(indexOfAt + 1);
            }

            if ((suffix == null) || (suffix.length() <= 0)) {
                return null;
            }

            String user = suffix + "/autodiscover/autodiscover.xml";
            if ((type == 1) || (type == 2)) {
                user = "autodiscover." + user;
            }
            if (type == 2) {
                user = "http://" + user;
            }
            else {
                user = "https://" + user;
            }

            return user;
        }
        finally {
            ct.exit();
        }
    }
    
    
    /**
     * Reads the response stream from the HttpConnection object and returns
     * it as a string.
     *
     *
     * @param con  The connection from which to read the response.
     * @param is The input stream used to read the response.
     * @throws IOException If there was an IO problem.
     */
    private static String readResponse(HttpConnection con, DataInputStream is) throws IOException {
        MethodTrace ct;
        int bytesRead;
        int length;
        byte[] buffer;
        int totalRead;

        ct = new MethodTrace("AutoDiscoveryManager", "getResponse");
        ct.logEntry();
        try {
            // how many bytes are we getting
            length = (int)((ContentConnection)con).getLength();
            
            // if we didn't get any content
            if (length == 0) {
                return null;
            }
            
            bytesRead = 0;
            buffer = new byte[length > 0 ? Math.min(length, 4096) : 4096];
            ByteArrayOutputStream received = new ByteArrayOutputStream();

            // get the bytes from the server
            totalRead = 0;
            while (length < 0 || totalRead < length) {
                bytesRead = is.read(buffer, 0, length < 0 ? buffer.length : Math.min(buffer.length, length - totalRead));
                if (bytesRead == -1) {
                    break;
                }
                received.write(buffer, 0, bytesRead);
                totalRead += bytesRead;
            }
            
            return new String(received.toByteArray());
        }
        finally {
            ct.exit();
        }
    }

    /**
     * Throws the given throwable without requiring it to be declared.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * The type of content.
     */
    private static String WBXML_CONTENT_TYPE = "application/vnd.ms-sync.wbxml";
    
    /**
     * The type of content.
     */
    private static String XML_CONTENT_TYPE = "text/xml; charset=utf-8";
    
    /**
     * The type of autodiscover request.
     */
    public int type;
    
    /**
     * The status of the request.
     */
    public int status;
    
    /**
     * The resolved URL.
     */
    public String resolvedUrl = null;
    
    /**
     * The email to autodiscover.
     */
    private String email;
    
    /**
     * The location header.
     */
    private String location;
    
    /**
     * The username to autodiscover.
     */
    private String user;

    /**
     * The password corresponding to the username.
     */
    private String password;

    /**
     * The initialized connection settings.
     */
    private ProtocolInfo settings;

    /**
     * The number of nested requests, counted to limit how often redirects
     * are followed.
     */
    private int depth;
}
