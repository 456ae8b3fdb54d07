/*
 * Stand-in for the phone's own HTTP connection (javax.microedition.io.HttpConnection as a
 * BlackBerry hands it to a MIDlet), registered for "http" and "https" in MicroEmulator in place
 * of org.microemu.cldc.http.Connection. Like the phone it drops the ";deviceside=...;interface=..."
 * connection parameters from the URL before connecting, and gives the MIDlet the status and body
 * of every response, 4xx and 5xx included, instead of throwing.
 */
package stubs.host;

import org.microemu.microedition.io.ConnectorAdapter;

import javax.microedition.io.Connection;
import javax.microedition.io.HttpConnection;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PhoneHttpConnection implements HttpConnection {
    /** Trailing BlackBerry connection parameters, e.g. ";deviceside=true;interface=wifi;ConnectionTimeout=120000". */
    private static final Pattern PARAMS = Pattern.compile("(;[A-Za-z_]+=[^;/?&]*)+$");

    /** The GCF factory MicroEmulator calls for Connector.open("http://...") once registered. */
    public static final class Factory extends ConnectorAdapter {
        @Override
        public Connection open(String name, int mode, boolean timeouts) throws IOException {
            return new PhoneHttpConnection(name);
        }
    }

    private final URL url;
    private final int connectTimeout;
    private String method = GET;
    private final Map<String, String> props = new LinkedHashMap<>();
    private ByteArrayOutputStream body;
    private HttpURLConnection con;
    private int code;
    private InputStream in;
    private boolean closed;

    PhoneHttpConnection(String name) throws IOException {
        Matcher m = PARAMS.matcher(name);
        int timeout = 30000;
        if (m.find()) {
            Matcher t = Pattern.compile(";ConnectionTimeout=(\\d+)").matcher(m.group());
            if (t.find()) timeout = Integer.parseInt(t.group(1));
            name = name.substring(0, m.start());
        }
        connectTimeout = timeout;
        url = new URL(name);
    }

    /** Sends the request (once), as a phone does on the first call that needs the response. */
    private void connect() throws IOException {
        if (closed) throw new IOException("connection closed");
        if (con != null) return;
        con = (HttpURLConnection) url.openConnection();
        con.setInstanceFollowRedirects(false);
        con.setUseCaches(false);
        con.setConnectTimeout(connectTimeout);
        con.setReadTimeout(600000);
        con.setRequestMethod(method);
        for (Map.Entry<String, String> e : props.entrySet()) con.setRequestProperty(e.getKey(), e.getValue());
        if (body != null || method.equals(POST)) {
            con.setDoOutput(true);
            try (OutputStream os = con.getOutputStream()) {
                if (body != null) body.writeTo(os);
            }
        }
        code = con.getResponseCode();
        InputStream s = code >= 400 ? con.getErrorStream() : con.getInputStream();
        in = s != null ? s : new ByteArrayInputStream(new byte[0]);
    }

    @Override public String getURL() { return url.toString(); }
    @Override public String getProtocol() { return url.getProtocol(); }
    @Override public String getHost() { return url.getHost(); }
    @Override public String getFile() { return url.getPath(); }
    @Override public String getRef() { return url.getRef(); }
    @Override public String getQuery() { return url.getQuery(); }
    @Override public int getPort() { return url.getPort() >= 0 ? url.getPort() : url.getDefaultPort(); }
    @Override public String getRequestMethod() { return method; }

    /**
     * Any string is accepted here and only rejected at connect(), when
     * HttpURLConnection.setRequestMethod throws a ProtocolException. The MIDP HttpConnection
     * instead throws an IOException from this call when the method is not valid for HTTP.
     */
    @Override public void setRequestMethod(String m) throws IOException {
        if (con != null) throw new IOException("already connected");
        method = m;
    }

    @Override public String getRequestProperty(String key) { return props.get(key); }

    @Override public void setRequestProperty(String key, String value) throws IOException {
        if (con != null) throw new IOException("already connected");
        props.put(key, value);
    }

    @Override public int getResponseCode() throws IOException { connect(); return code; }
    @Override public String getResponseMessage() throws IOException { connect(); return con.getResponseMessage(); }
    @Override public long getExpiration() throws IOException { connect(); return con.getExpiration(); }
    @Override public long getDate() throws IOException { connect(); return con.getDate(); }
    @Override public long getLastModified() throws IOException { connect(); return con.getLastModified(); }
    @Override public String getHeaderField(String name) throws IOException { connect(); return con.getHeaderField(name); }
    @Override public int getHeaderFieldInt(String name, int def) throws IOException { connect(); return con.getHeaderFieldInt(name, def); }
    @Override public long getHeaderFieldDate(String name, long def) throws IOException { connect(); return con.getHeaderFieldDate(name, def); }

    /** Response headers without the status line (which java.net lists as header 0). */
    private List<String[]> headers() throws IOException {
        connect();
        List<String[]> r = new ArrayList<>();
        for (int i = 0; con.getHeaderField(i) != null; i++) {
            if (con.getHeaderFieldKey(i) != null) r.add(new String[] {con.getHeaderFieldKey(i), con.getHeaderField(i)});
        }
        return r;
    }

    @Override public String getHeaderField(int n) throws IOException {
        List<String[]> h = headers();
        return n >= 0 && n < h.size() ? h.get(n)[1] : null;
    }

    @Override public String getHeaderFieldKey(int n) throws IOException {
        List<String[]> h = headers();
        return n >= 0 && n < h.size() ? h.get(n)[0] : null;
    }

    @Override public String getType() {
        try { return getHeaderField("Content-Type"); } catch (IOException e) { return null; }
    }

    @Override public String getEncoding() {
        try { return getHeaderField("Content-Encoding"); } catch (IOException e) { return null; }
    }

    @Override public long getLength() {
        try { connect(); return con.getContentLengthLong(); } catch (IOException e) { return -1; }
    }

    @Override public InputStream openInputStream() throws IOException { connect(); return in; }
    @Override public DataInputStream openDataInputStream() throws IOException { return new DataInputStream(openInputStream()); }

    /** The body is kept until the request is sent; closing or flushing it sends nothing by itself. */
    @Override public OutputStream openOutputStream() throws IOException {
        if (con != null) throw new IOException("already connected");
        if (body == null) body = new ByteArrayOutputStream();
        return body;
    }

    @Override public DataOutputStream openDataOutputStream() throws IOException { return new DataOutputStream(openOutputStream()); }

    /** As on the phone, streams already opened stay usable; the MIDlet closes them itself. */
    @Override public void close() {
        closed = true;
    }
}
