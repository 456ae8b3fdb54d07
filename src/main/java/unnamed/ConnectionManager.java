/*
 * Opens HTTP and content connections by appending a connection-string suffix to the URL, choosing
 * among suffixes built from the account settings. configure rebuilds the ordered suffix list from
 * wifiPreference. openConnection asks selectParams for a suffix and opens it through Connector; on
 * an IOException it stamps that suffix with the failure time, asks again, and waits a minute
 * before the next try. getHttpConnection and getContentConnection wrap this with up to four
 * attempts, waiting 15 seconds each time selectParams reports that every option failed recently.
 * entries, currentConfig and retryWindowMs are read or written only in the constructor or in
 * synchronized methods.
 */
package unnamed;

import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;

public final class ConnectionManager
{
    /**
     * Created lazily by getInstance; because getInstance is synchronized, only one instance is
     * ever built.
     */
    private static ConnectionManager instance = null;
    private Vector entries;
    /**
     * Milliseconds a failed option is skipped. At 0, selectParams offers a failed option again at
     * once. setLongRetry sets it to 900 * 1000 = 900000, which is 15 minutes.
     */
    private int retryWindowMs;
    /**
     * Set only by configure, and read by selectParams in its idle-listener branch, so configure
     * must run before a connection is opened while that listener is enabled.
     */
    private AccountSettings currentConfig;

    public static synchronized ConnectionManager getInstance()
    {
	if (instance == null)
	{
	    instance = new ConnectionManager();
	}

	return instance;
    }

    private ConnectionManager()
    {
	entries = new Vector();
	retryWindowMs = 0;
    }

    public final synchronized void setLongRetry()
    {
	retryWindowMs = 900 * 1000;
    }

    public final synchronized void configure(AccountSettings settings)
    {
	currentConfig = settings.copy();
	// Clearing first drops every failure mark left over from the previous configuration.
	entries.removeAllElements();
	// The order of the entries is the fallback order: 0 means cellular only, 1 cellular then
	// wi-fi, 2 wi-fi then cellular, and 3 wi-fi only. Any other value leaves the list empty, so
	// selectParams returns "" and openConnection throws an IOException.
	switch (settings.wifiPreference)
	{
	    case 0:
	    {
		entries.addElement(new ConnectionOption(settings.cellularConnectionParameters));
	    }
	    break;

	    case 1:
	    {
		entries.addElement(new ConnectionOption(settings.cellularConnectionParameters));
		entries.addElement(new ConnectionOption(";deviceside=true;interface=wifi"));
	    }
	    break;

	    case 2:
	    {
		entries.addElement(new ConnectionOption(";deviceside=true;interface=wifi"));
		entries.addElement(new ConnectionOption(settings.cellularConnectionParameters));
	    }
	    break;

	    case 3:
	    {
		entries.addElement(new ConnectionOption(";deviceside=true;interface=wifi"));
	    }
	    break;
	}
    }

    /**
     * Stamps every entry whose suffix equals the string with the current time; duplicates are all
     * marked, and no match changes nothing.
     */
    private synchronized void markFailed(String connectionString)
    {
	for (Enumeration e = entries.elements(); e.hasMoreElements();)
	{
	    ConnectionOption option = (ConnectionOption) e.nextElement();
	    if (option.suffix.equals(connectionString))
	    {
		option.failedAt = new Date();
	    }
	}
    }

    /**
     * When the device idle listener exists and is enabled, the list is ignored and the suffix
     * comes from device state and wifiPreference, or "" when nothing fits; otherwise the first
     * entry not blocked by the retry window is returned.
     */
    private synchronized String selectParams() throws UnknownFormatException
    {
	if (DeviceInfo.getIdleListener() != null && DeviceInfo.getIdleListener().isEnabled())
	{
	    switch (currentConfig.wifiPreference)
	    {
		case 0:
		{
		    if (DeviceInfo.isActive())
		    {
			return currentConfig.cellularConnectionParameters;
		    }
		}
		break;

		case 1:
		{
		    if (DeviceInfo.isActive())
		    {
			return currentConfig.cellularConnectionParameters;
		    }

		    if (DeviceInfo.isForeground())
		    {
			return ";deviceside=true;interface=wifi";
		    }
		}
		break;

		case 2:
		{
		    if (DeviceInfo.isForeground())
		    {
			return ";deviceside=true;interface=wifi";
		    }
		    else
		    {
			if (DeviceInfo.isActive())
			{
			    return currentConfig.cellularConnectionParameters;
			}
		    }
		}
		break;

		case 3:
		{
		    if (DeviceInfo.isForeground())
		    {
			return ";deviceside=true;interface=wifi";
		    }
		}
		break;
	    }

	    return "";
	}

	// An empty list gives "", which openConnection turns into an IOException rather than a retry.
	if (entries.size() == 0)
	{
	    return "";
	}

	// Take the first option that has not failed within the retry window
	for (Enumeration e = entries.elements(); e.hasMoreElements();)
	{
	    ConnectionOption option = (ConnectionOption) e.nextElement();
	    if (option.failedAt == null)
	    {
		return option.suffix;
	    }

	    if (retryWindowMs == 0)
	    {
		return option.suffix;
	    }

	    // With failedAt at time t and a 900000 ms window, a call at t + 600000 skips this entry,
	    // while a call at t + 900001 returns it.
	    if (option.failedAt.getTime() + retryWindowMs < new Date().getTime())
	    {
		return option.suffix;
	    }
	}

	// Reached only when every entry failed inside the window; the get methods treat this as the
	// signal to wait 15 seconds and try again.
	throw new UnknownFormatException();
    }

    /**
     * Clears the failure marks of all connection options.
     */
    public final synchronized void reset()
    {
	for (Enumeration e = entries.elements(); e.hasMoreElements();)
	{
	    ConnectionOption option = (ConnectionOption) e.nextElement();
	    option.failedAt = null;
	}
    }

    /**
     * Opens an HTTP connection, trying up to four times while no connection option is available.
     *
     * @return HttpConnection
     */
    public final HttpConnection getHttpConnection(String url, Vector updateObservers)
    {
	try
	{
	    HttpConnection localConnection = null;

	    int attempts = 0;

	    // At most four 15-second waits, roughly a minute, before giving up. An IOException from
	    // openConnection is not caught here and ends the loop at once.
	    while (localConnection == null && attempts < 4)
	    {
		try
		{
		    localConnection = (HttpConnection) openConnection(url, updateObservers);
		}
		catch (UnknownFormatException e)
		{
		    ++attempts;
		    AppLog.logDebug("No network connections are available. Retry in 15 secs.");
		    // Nothing ever notifies this fresh lock object, so wait acts as a 15-second sleep; an
		    // interrupt is only logged, and the loop carries on.
		    Object waitLock = new Object();
		    synchronized (waitLock)
		    {
			// Try again in 15 seconds.
			try
			{
			    waitLock.wait(15000);
			}
			catch (InterruptedException e1)
			{
			    if (AppLog.isRemoteLogging())
			    {
				AppLog.sendRemoteSystemMessage("ConnectionManager getHttpConnection1: wait was interrupted");
			    }
			}
		    }
		}
	    }

	    if (localConnection == null)
	    {
		throw new IOException("No Network connections are available.");
	    }

	    return localConnection;
	}
	catch (Throwable t)
	{
	    // Any Throwable, including the IOException thrown above, leaves this method unchanged even
	    // though its signature declares no checked exception.
	    throw rethrow(t);
	}
    }

    /**
     * Opens a content connection, trying up to four times while no connection option is available.
     *
     * @return ContentConnection
     * @throws IOException
     */
    public final ContentConnection getContentConnection(String url) throws IOException
    {
	ContentConnection localConnection = null;

	int attempts = 0;

	while (localConnection == null && attempts < 4)
	{
	    try
	    {
		// Passing null listeners means no progress messages are sent for content connections.
		localConnection = (ContentConnection) openConnection(url, null);
	    }
	    catch (UnknownFormatException e)
	    {
		++attempts;
		AppLog.logDebug("No network connections are available. Retry in 15 secs.");
		Object waitLock = new Object();
		synchronized (waitLock)
		{
		    // Try again in 15 seconds.
		    try
		    {
			waitLock.wait(15000);
		    }
		    catch (InterruptedException e1)
		    {
			if (AppLog.isRemoteLogging())
			{
			    AppLog.sendRemoteSystemMessage("ConnectionManager getHttpConnection2: wait was interrupted");
			}
		    }
		}
	    }
	}

	if (localConnection == null)
	{
	    throw new IOException("No Network connections are available.");
	}

	return localConnection;
    }

    /**
     * Open a connection to a given URL.
     *
     * @param url - String
     * @return Connection
     */
    private Connection openConnection(String url, Vector sessionMessageListeners) throws IOException, UnknownFormatException
    {
	// UnknownFormatException propagates to the get methods before any attempt; an empty suffix
	// becomes an IOException, which they do not retry.
	String connectionString = selectParams();
	if (StringUtil.isEmpty(connectionString))
	{
	    throw new IOException("No configured connection parameters.");
	}

	Connection localConnection = null;
	boolean tryAgain = true;
	while (tryAgain)
	{
	    try
	    {
		if (AppLog.isDebugLoggable())
		{
		    AppLog.logDebug(new StringBuffer().append("URL: ").append(url).append(connectionString).toString());
		}

		notifyAttempt(sessionMessageListeners, connectionString);

		// Wi-fi connections get a longer timeout
		if (connectionString.indexOf("interface=wifi") >= 0)
		{
		    localConnection = (HttpConnection) Connector.open(new StringBuffer().append(url).append(connectionString).append(";ConnectionTimeout=120000").toString());
		}
		else
		{
		    localConnection = (HttpConnection) Connector.open(new StringBuffer().append(url).append(connectionString).toString());
		}
		notifyConnected(sessionMessageListeners, connectionString);
		tryAgain = false;
	    }
	    catch (IOException e)
	    {
		// Kept so that the failure message names the network that just failed, not the one chosen
		// next.
		String previousParams = connectionString;
		// The failure is marked before reselecting, so selectParams moves past this suffix while
		// it is inside the window. With retryWindowMs at 0, selectParams returns the first entry
		// again, so the loop retries it after each minute's sleep.
		markFailed(connectionString);
		try
		{
		    connectionString = selectParams();
		    if (StringUtil.isEmpty(connectionString))
		    {
			tryAgain = false;
		    }
		}
		catch (UnknownFormatException e1)
		{
		    tryAgain = false;
		}

		notifyFailed(sessionMessageListeners, previousParams, tryAgain);

		if (tryAgain)
		{
		    // Wait a minute before trying the next option.
		    try
		    {
			Thread.sleep(60000); // 60000 = 1 minute
		    }
		    catch (InterruptedException e1)
		    {
			if (AppLog.isRemoteLogging())
			{
			    AppLog.sendRemoteSystemMessage("ConnectionManager getConnection: sleep was interrupted");
			}
		    }
		}

		// With no alternative left, the original IOException is rethrown to the caller.
		if (!tryAgain)
		{
		    throw e;
		}
	    }
	}

	return localConnection;
    }

    /**
     * Sends nothing when there are no listeners; whether the message says wi-fi or cellular
     * depends on whether the suffix contains "interface=wifi", and every listener is cast to
     * UpdateObserver.
     */
    private static void notifyAttempt(Vector sessionMessageListeners, String connectionString)
    {
	if (sessionMessageListeners != null && sessionMessageListeners.size() != 0)
	{
	    StringBuffer message = new StringBuffer("Attempting connection to ");
	    if (connectionString.indexOf("interface=wifi") >= 0)
	    {
		message.append("wi-fi network.");
	    }
	    else
	    {
		message.append("cellular network.");
	    }

	    for (Enumeration e = sessionMessageListeners.elements(); e.hasMoreElements();)
	    {
		((UpdateObserver) e.nextElement()).onMessage(message.toString());
	    }
	}
    }

    private static void notifyConnected(Vector sessionMessageListeners, String connectionString)
    {
	if (sessionMessageListeners != null && sessionMessageListeners.size() != 0)
	{
	    StringBuffer message = new StringBuffer("Connected to ");
	    if (connectionString.indexOf("interface=wifi") >= 0)
	    {
		message.append("wi-fi network.");
	    }
	    else
	    {
		message.append("cellular network.");
	    }

	    for (Enumeration e = sessionMessageListeners.elements(); e.hasMoreElements();)
	    {
		((UpdateObserver) e.nextElement()).onMessage(message.toString());
	    }
	}
    }

    private static void notifyFailed(Vector sessionMessageListeners, String connectionString, boolean willRetry)
    {
	if (sessionMessageListeners != null && sessionMessageListeners.size() != 0)
	{
	    StringBuffer message = new StringBuffer("Connection to ");
	    if (connectionString.indexOf("interface=wifi") >= 0)
	    {
		message.append("wi-fi network");
	    }
	    else
	    {
		message.append("cellular network");
	    }

	    message.append(" failed. See log for details.");

	    // willRetry is true exactly when openConnection is about to sleep 60 seconds, so this note
	    // matches that wait.
	    if (willRetry)
	    {
		message.append(" Will retry alternate network in 60 seconds.");
	    }

	    for (Enumeration e = sessionMessageListeners.elements(); e.hasMoreElements();)
	    {
		((UpdateObserver) e.nextElement()).onMessage(message.toString());
	    }
	}
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
	// The cast to T is erased and does no check, so any Throwable is thrown as is. The
	// RuntimeException return type lets callers write throw rethrow(t) so the compiler sees that
	// the path ends.
	throw (T) thrown;
    }
}
