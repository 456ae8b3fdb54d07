package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStoreException;

/**
 * The licence, kept in LicenseStore. An unregistered install runs on a trial of TRIAL_DAYS days
 * that starts with the first synced collection (startTrial). A registered one is asked about at
 * the licence server again once a day, when the account changes or when its subscription has run
 * out. checkLicense answers before every sync: 0 licensed, 100 trial running, 920 licensed but the
 * server was not reached; 950 trial over, 30 clock set back, 910 store unreadable, 20, 10 and 40
 * as the server or the subscription say, 940 an answer that could not be read.
 *
 * The licence server is the JAD property License-Server-URL. Requests are form-encoded POSTs:
 *   action=register&key=K&user=U   registers key K to the account U
 *   action=check&key=K&user=U      the licence of key K for U (an empty K when unregistered)
 * The answer is text: the first line is the code (register: 0 done, 50 registered elsewhere,
 * 60 bad key; check: 0, 10, 20, 30, 40, 950 no key), then name=value lines: type (the features the
 * licence includes, e.g. "123"), expires (end of a subscription, ms since 1970), version and url
 * (the newest version of the MIDlet and where to get it).
 */
public final class LicenseManager
{
	static final long TRIAL_DAYS = 30;
	private static final long DAY_MS = 24L * 60 * 60 * 1000;
	/** A registered licence is asked about again after a day. */
	private static final long CHECK_INTERVAL_MS = DAY_MS;
	/** How long a registered licence goes on while the server cannot be reached. */
	private static final long GRACE_MS = 7 * DAY_MS;

	private static final Object lock = new Object();
	private static final Vector listeners = new Vector();
	private static LicenseStore store;
	/** Set by invalidateLicense: the next check asks the server even when nothing is due. */
	private static boolean recheck;
	private static String serverUrl;

	private LicenseManager()
	{
	}

	/**
	 * Reads the store once. Launches are counted once the trial has started, so a launch count of
	 * 0 means the store was never written: a fresh install.
	 */
	private static boolean load()
	{
		if (store != null)
		{
			return true;
		}

		LicenseStore loaded = new LicenseStore();
		try
		{
			LicenseStore.load(loaded);
		}
		catch (RecordStoreException e)
		{
			AppLog.logWarnWithThrowable("Reading licensing store", e);
			return false;
		}

		store = loaded;
		if (store.getLaunchCount() > 0)
		{
			store.setLaunchCount(store.getLaunchCount() + 1);
			store.save();
		}
		return true;
	}

	public static int checkLicense(String user)
	{
		int code;
		boolean registered;
		boolean forced;
		boolean asked;
		String key;
		long now = System.currentTimeMillis();

		synchronized (lock)
		{
			if (!load())
			{
				return 910;
			}

			code = localCode(now);
			if (code == 30)
			{
				return code;
			}

			registered = isRegisteredLocked();
			forced = recheck;
			recheck = false;
			asked = forced || (registered && isCheckDue(user, now));
			key = registered ? store.getSerialKey() : "";
		}

		// The server is asked outside the lock, so the feature gates don't wait for the network.
		Hashtable answer = null;
		String failure = null;
		if (asked)
		{
			try
			{
				answer = ask("check", key, user);
			}
			catch (IOException e)
			{
				AppLog.logWarnWithThrowable("Contacting the licensing server", e);
				failure = e.getMessage();
			}
		}

		synchronized (lock)
		{
			if (!registered)
			{
				// The trial is kept here; the server's code for an empty key is not used.
				if (code == 100 && store.getLaunchCount() > 0)
				{
					store.setLastChecked(new Date(now));
					store.save();
				}
			}
			else if (asked && answer == null)
			{
				// Not reached: an expired subscription stays expired, a licence confirmed within
				// the grace period goes on.
				Date last = store.getLastChecked();
				if (code != 20)
				{
					code = (last != null && now - last.getTime() < GRACE_MS) ? 920 : 40;
				}
			}
			else if (asked)
			{
				code = codeOf(answer);
				if (code == 0)
				{
					code = apply(answer, null, user, now);
				}
			}
		}

		if (asked && (answer != null || forced))
		{
			notifyListeners(answer, failure);
		}
		return code;
	}

	/**
	 * What the store alone says: 30 when the clock stands before the last check or the trial's
	 * start, 0 or 20 for a registered licence, 100 while the trial runs (or has not started), 950
	 * after it.
	 */
	private static int localCode(long now)
	{
		Date last = store.getLastChecked();
		if (last != null && now < last.getTime())
		{
			return 30;
		}

		if (isRegisteredLocked())
		{
			return isExpired(now) ? 20 : 0;
		}

		if (store.getLaunchCount() == 0)
		{
			return 100;
		}

		long start = store.getStartDate().getTime();
		if (now < start)
		{
			return 30;
		}
		return (now - start < TRIAL_DAYS * DAY_MS) ? 100 : 950;
	}

	private static boolean isExpired(long now)
	{
		Date end = store.getEndDate();
		return store.isSubscribed() && end != null && now >= end.getTime();
	}

	private static boolean isCheckDue(String user, long now)
	{
		Date last = store.getLastChecked();
		return last == null || now - last.getTime() >= CHECK_INTERVAL_MS || !store.isVerified()
			|| user == null || !user.equalsIgnoreCase(store.getUserEmail()) || isExpired(now);
	}

	/**
	 * Stores a code-0 answer: the licence (and the key, when one is given) is active for the
	 * account, with the answer's features and subscription end. An unreadable end date gives 940
	 * and stores nothing.
	 */
	private static int apply(Hashtable answer, String key, String user, long now)
	{
		String expires = (String) answer.get("expires");
		Date end = null;
		if (expires != null)
		{
			try
			{
				end = new Date(Long.parseLong(expires));
			}
			catch (NumberFormatException e)
			{
				return 940;
			}
		}

		if (key != null)
		{
			store.setSerialKey(key);
		}
		String type = (String) answer.get("type");
		store.setActivated(true);
		store.setLicenseType((type == null) ? "" : type);
		store.setSubscribed(end != null);
		store.setEndDate(end);
		store.setUserEmail(user);
		store.markVerified();
		store.setLastChecked(new Date(now));
		store.save();
		return 0;
	}

	/**
	 * Called after each synced collection: the first one starts the trial.
	 */
	public static void startTrial()
	{
		synchronized (lock)
		{
			if (!load() || store.getLaunchCount() != 0)
			{
				return;
			}

			store.setStartDate(new Date());
			store.setLaunchCount(1);
			store.save();
		}
	}

	/**
	 * The next checkLicense asks the licence server again, and the listeners hear the answer's
	 * version.
	 */
	public static void invalidateLicense()
	{
		synchronized (lock)
		{
			recheck = true;
		}
	}

	/**
	 * Registers the key to the account at the licence server and returns the server's code. A
	 * server that cannot be reached throws, which the caller reports as 40.
	 */
	public static int provisionLicense(String key, String user) throws IOException
	{
		Hashtable answer = ask("register", key, user);
		int code = codeOf(answer);
		if (code != 0)
		{
			return code;
		}

		synchronized (lock)
		{
			if (!load())
			{
				return 910;
			}

			return apply(answer, key, user, System.currentTimeMillis());
		}
	}

	private static boolean isRegisteredLocked()
	{
		return store.isActivated() && !StringUtil.isBlank(store.getSerialKey());
	}

	public static boolean isRegistered()
	{
		synchronized (lock)
		{
			return load() && isRegisteredLocked();
		}
	}

	public static boolean hasLicenseKey()
	{
		synchronized (lock)
		{
			return load() && !StringUtil.isBlank(store.getSerialKey());
		}
	}

	public static String getLicenseKey()
	{
		synchronized (lock)
		{
			return load() ? store.getSerialKey() : "";
		}
	}

	/**
	 * The end of a subscription; null for a licence without one.
	 */
	public static Date getExpiryDate()
	{
		synchronized (lock)
		{
			return (load() && store.isSubscribed()) ? store.getEndDate() : null;
		}
	}

	/**
	 * Feature 1: security policies; 2: remote wipe; 3: asking before a wipe. The trial has them
	 * all; a licence has those its type names, while it has not expired.
	 */
	public static boolean isFeature1Allowed()
	{
		return isFeatureAllowed('1');
	}

	public static boolean isFeature2Allowed()
	{
		return isFeatureAllowed('2');
	}

	public static boolean isFeature3Allowed()
	{
		return isFeatureAllowed('3');
	}

	private static boolean isFeatureAllowed(char feature)
	{
		synchronized (lock)
		{
			if (!load())
			{
				return false;
			}

			int code = localCode(System.currentTimeMillis());
			if (code == 100)
			{
				return true;
			}

			String type = store.getLicenseType();
			return code == 0 && type != null && type.indexOf(feature) >= 0;
		}
	}

	/**
	 * Licence keys have the form of an e-mail address: one '@' with letters, digits and ".-_+"
	 * on both sides.
	 */
	public static boolean isValidEmail(String key)
	{
		if (key == null)
		{
			return false;
		}

		int at = key.indexOf('@');
		if (at <= 0 || at == key.length() - 1 || key.indexOf('@', at + 1) >= 0)
		{
			return false;
		}

		for (int i = 0; i < key.length(); i++)
		{
			char c = key.charAt(i);
			if (i != at && !((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
				|| ".-_+".indexOf(c) >= 0))
			{
				return false;
			}
		}
		return true;
	}

	public static void addListener(StatusListener3 listener)
	{
		synchronized (listeners)
		{
			if (!listeners.contains(listener))
			{
				listeners.addElement(listener);
			}
		}
	}

	public static void removeListener(StatusListener3 listener)
	{
		synchronized (listeners)
		{
			listeners.removeElement(listener);
		}
	}

	/**
	 * A newer version goes to notifyFailure(version, url), the same or an older one to
	 * notifyUpToDate, a check that failed to notifyVersion as a message.
	 */
	private static void notifyListeners(Hashtable answer, String failure)
	{
		StatusListener3[] targets;
		synchronized (listeners)
		{
			targets = new StatusListener3[listeners.size()];
			listeners.copyInto(targets);
		}

		if (targets.length == 0)
		{
			return;
		}

		String version = (answer == null) ? null : (String) answer.get("version");
		String current = AppController.getMidlet().getAppProperty("MIDlet-Version");
		for (int i = 0; i < targets.length; i++)
		{
			if (version == null)
			{
				targets[i].notifyVersion("Unable to check for a new version: "
					+ ((failure != null) ? failure : "no version in the answer"));
			}
			else if (isNewer(version, current))
			{
				targets[i].notifyFailure(version, (String) answer.get("url"));
			}
			else
			{
				targets[i].notifyUpToDate();
			}
		}
	}

	private static boolean isNewer(String version, String current)
	{
		for (int n = 0; n < 3; n++)
		{
			int a = versionPart(version, n);
			int b = versionPart(current, n);
			if (a != b)
			{
				return a > b;
			}
		}
		return false;
	}

	/**
	 * The n-th dotted number of a version such as "1.2.3"; 0 when missing or not a number.
	 */
	private static int versionPart(String version, int n)
	{
		if (version == null)
		{
			return 0;
		}

		int start = 0;
		for (int k = 0; k < n; k++)
		{
			start = version.indexOf('.', start) + 1;
			if (start == 0)
			{
				return 0;
			}
		}

		int end = version.indexOf('.', start);
		if (end < 0)
		{
			end = version.length();
		}

		try
		{
			return Integer.parseInt(version.substring(start, end).trim());
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	private static int codeOf(Hashtable answer)
	{
		try
		{
			return Integer.parseInt((String) answer.get("code"));
		}
		catch (NumberFormatException e)
		{
			return 940;
		}
	}

	/**
	 * One request to the licence server; the answer as "code" and its name=value lines.
	 */
	private static Hashtable ask(String action, String key, String user) throws IOException
	{
		if (serverUrl == null)
		{
			serverUrl = AppController.getMidlet().getAppProperty("License-Server-URL");
		}
		if (StringUtil.isBlank(serverUrl))
		{
			throw new IOException("License-Server-URL is not set");
		}

		String body = "action=" + action + "&key=" + StringUtil.urlEncode(key)
			+ "&user=" + StringUtil.urlEncode((user == null) ? "" : user);

		HttpConnection con = null;
		OutputStream out = null;
		InputStream in = null;
		try
		{
			con = ConnectionManager.getInstance().getHttpConnection(serverUrl, null);
			con.setRequestMethod(HttpConnection.POST);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			out = con.openOutputStream();
			out.write(body.getBytes());
			out.flush();

			int status = con.getResponseCode();
			if (status != HttpConnection.HTTP_OK)
			{
				throw new IOException("Licensing server answered HTTP " + status);
			}

			in = con.openInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[256];
			int n;
			while ((n = in.read(buffer)) > 0)
			{
				bytes.write(buffer, 0, n);
			}
			return parse(new String(bytes.toByteArray(), "UTF-8"));
		}
		finally
		{
			try
			{
				if (out != null) out.close();
				if (in != null) in.close();
				if (con != null) con.close();
			}
			catch (IOException e)
			{
			}
		}
	}

	private static Hashtable parse(String text)
	{
		Hashtable answer = new Hashtable();
		int start = 0;
		boolean first = true;
		while (start < text.length())
		{
			int end = text.indexOf('\n', start);
			if (end < 0)
			{
				end = text.length();
			}

			String line = text.substring(start, end).trim();
			start = end + 1;
			if (first)
			{
				answer.put("code", line);
				first = false;
				continue;
			}

			int eq = line.indexOf('=');
			if (eq > 0)
			{
				answer.put(line.substring(0, eq), line.substring(eq + 1));
			}
		}
		return answer;
	}
}
