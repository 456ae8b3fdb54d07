package unnamed;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Network detection: tries the connection suffixes of one transport type
 * against the maker's server (the JAD property License-Server-URL) and
 * reports the first one that gets an HTTP answer. The transport types are those of TransportInfo: 0 BIS,
 * 1 TCP/IP, 2 Wi-Fi, 3 WAP, 4 BES.
 */
public final class ConnectionProbe implements Runnable
{
    /** BlackBerry Internet Service (type 0). */
    public static String[] mdsSuffixes = {";deviceside=false;ConnectionType=mds-public"};

    /** Direct TCP/IP (type 1). */
    public static String[] deviceSideSuffixes = {";deviceside=true"};

    /** Wi-Fi (type 2), the same suffix ConnectionManager uses. */
    public static String[] wifiSuffixes = {";deviceside=true;interface=wifi"};

    /** WAP 2.0 (type 3). */
    public static String[] wap2Suffixes = {";deviceside=true;ConnectionUID=WAP2 trans"};

    /** BlackBerry Enterprise Server (type 4). */
    public static String[] directSuffixes = {";deviceside=false"};

    private final String url;
    private HttpConnection connection;
    private int responseCode = -1;
    private boolean finished = false;

    private ConnectionProbe(String url)
    {
        this.url = url;
    }

    /**
     * Tries each suffix in turn with a HEAD request to the maker's server.
     *
     * @param suffixes  connection suffixes of one transport, may be null
     * @param timeoutMs how long to wait for each answer
     * @param listener  told of progress after each failed suffix
     * @return the first suffix that got an answer, or null if none did
     */
    public static String probeSuffixes(String[] suffixes, int timeoutMs, Lifecycle listener)
    {
        String host = AppController.getMidlet().getAppProperty("License-Server-URL");
        if (suffixes == null || host == null)
        {
            return null;
        }
        for (int i = 0; i < suffixes.length; i++)
        {
            ConnectionProbe probe = new ConnectionProbe(host + suffixes[i]);
            if (probe.probe(timeoutMs))
            {
                AppLog.logInfo("Connection test passed with " + suffixes[i]);
                return suffixes[i];
            }
            AppLog.logInfo("Connection test failed with " + suffixes[i]);
            if (listener != null && i + 1 < suffixes.length)
            {
                listener.onShow();
            }
        }
        return null;
    }

    /**
     * Maps stored connection parameters back to their transport type.
     *
     * @param params    connection suffix, e.g. ";deviceside=true"
     * @return the transport type 0 to 4, or -1 if not recognised
     */
    public static int classifyTransport(String params)
    {
        if (params == null)
        {
            return -1;
        }
        String p = params.toLowerCase();
        if (p.indexOf("interface=wifi") != -1)
        {
            return 2;
        }
        if (p.indexOf("connectiontype=mds-public") != -1)
        {
            return 0;
        }
        if (p.indexOf("connectionuid=") != -1 || p.indexOf("wapgatewayip=") != -1)
        {
            return 3;
        }
        if (p.indexOf("deviceside=false") != -1)
        {
            return 4;
        }
        if (p.indexOf("deviceside=true") != -1)
        {
            return 1;
        }
        return -1;
    }

    /**
     * Runs the request on its own thread and waits for it at most timeoutMs.
     * An answer with any HTTP status counts as a working connection.
     */
    private boolean probe(int timeoutMs)
    {
        Thread worker = new Thread(this);
        worker.start();
        synchronized (this)
        {
            long end = System.currentTimeMillis() + timeoutMs;
            long left = timeoutMs;
            while (!finished && left > 0)
            {
                try
                {
                    wait(left);
                }
                catch (InterruptedException e)
                {
                    // checked again below
                }
                left = end - System.currentTimeMillis();
            }
            if (!finished)
            {
                // closing the connection ends a request that is still waiting
                close();
            }
            return responseCode > 0;
        }
    }

    /**
     * The request, run by probe().
     */
    public final void run()
    {
        int code = -1;
        try
        {
            HttpConnection c = (HttpConnection)Connector.open(url, Connector.READ, true);
            synchronized (this)
            {
                connection = c;
            }
            c.setRequestMethod(HttpConnection.HEAD);
            code = c.getResponseCode();
        }
        catch (Exception e)
        {
            AppLog.logDebug("Connection test " + url + ": " + e.toString());
        }
        finally
        {
            synchronized (this)
            {
                if (!finished)
                {
                    responseCode = code;
                    finished = true;
                }
                close();
                notifyAll();
            }
        }
    }

    private void close()
    {
        finished = true;
        if (connection != null)
        {
            try
            {
                connection.close();
            }
            catch (Exception e)
            {
                // nothing more to do
            }
            connection = null;
        }
    }
}
