package unnamed;

import com.melreno.bramble.monitor.api.changesSince.ChangesUnavailableException;
import com.melreno.bramble.monitor.api.interfaces.INotificationManagerListener;
import com.melreno.bramble.monitor.api.messages.UpdateBoolean;
import com.melreno.bramble.monitor.api.messages.UpdateInt;
import com.melreno.bramble.monitor.api.messages.UpdateString;

import java.util.Date;
import java.util.Vector;

import javax.microedition.pim.PIM;

/**
 * The idle listener backed by the Bramble monitor, the companion program on the device, reached
 * through an IpcSession over shared record stores. The monitor's sources tell whether the device
 * is idle; this side publishes the unread count and wake-up requests as sources of its own, and
 * asks the monitor which contacts and events changed since a date.
 */
public final class IpcServer extends IdentifiedObserver implements IdleListener, INotificationManagerListener {
    /** The monitor's command channel. */
    private static final String MONITOR_CHANNEL = "BrambleMonitor";

    /** This client's name at the monitor; its channels are "from" and "to" this name. */
    private static final String SESSION_NAME = "Bramble";

    private static final String APP_ID = "com.melreno.bramble.BrambleMidlet";

    /** The key the session authenticates with, a resource of this program. */
    private static final String KEY_RESOURCE = "/monitor.key";

    /** Milliseconds to wait for a changes-since answer. */
    private static final long ANSWER_TIMEOUT = 20000L;

    private IpcSession session;

    /** The device the monitor's idle state is handed to (its busy flag, DeviceInfo.setIdle). */
    private DeviceInfo device;

    private ObservedProperty unreadCount;

    private ObservedProperty wakeUpRequest;

    private boolean following = true;

    private boolean idle;

    private boolean pending;

    private boolean blocking;

    private int lastUnread = -1;

    /** One changes-since request at a time. */
    private final Object requestLock = new Object();

    /** The answer being collected, guarded by answerLock. */
    private final Object answerLock = new Object();

    private Vector answer = new Vector();

    private int expected;

    private boolean answered;

    private boolean unavailable;

    public IpcServer() {
        super(MessageFactory.nextId(), SESSION_NAME);
    }

    /**
     * Opens the session; the link comes up when the monitor accepts the channel, and
     * sourcesRetrieved then finishes it.
     */
    public synchronized void start(DeviceInfo device) {
        this.device = device;
        MonitorClient.setRegistry(new TaskScheduler());
        session = new IpcSession(SESSION_NAME, MessageFactory.nextId(), MONITOR_CHANNEL, APP_ID,
                SESSION_NAME, SESSION_NAME, "", this, this, APP_ID, KEY_RESOURCE);
        unreadCount = new ObservedProperty("unreadCount", null, session, session);
        wakeUpRequest = new ObservedProperty("wakeUp", null, session, session);
    }

    public void stop() {
        if (session != null) {
            session.disconnect();
        }
    }

    public boolean isEnabled() {
        return session != null && session.isConnected();
    }

    public synchronized boolean isActive() {
        return isEnabled() && unreadCount.getId() != null;
    }

    public boolean isIdle() {
        return following && idle;
    }

    public boolean isPending() {
        return pending;
    }

    public boolean isBlocking() {
        return blocking;
    }

    public void poll() {
        following = false;
        idle = false;
        pending = false;
    }

    /**
     * Passes the unread count on again and asks who else listens.
     */
    public synchronized void refresh() {
        if (isActive() && lastUnread >= 0) {
            unreadCount.setIntValue(lastUnread);
        }
        if (isEnabled()) {
            session.getSinks();
        }
    }

    /**
     * The user is at the device: not idle, and any wake-up request is withdrawn.
     */
    public synchronized void resetIdle() {
        idle = false;
        if (pending && isActive()) {
            wakeUpRequest.disable();
        }
        pending = false;
    }

    /**
     * Asks the monitor to wake the device; pending until it reports the device awake.
     */
    public synchronized void wakeUp() {
        if (isActive()) {
            pending = true;
            wakeUpRequest.enable();
            AppLog.logInfo("Asked the monitor to wake the device");
        }
    }

    public synchronized void updateUnreadCount(int count) {
        lastUnread = count;
        if (isActive()) {
            unreadCount.setIntValue(count);
            AppLog.logInfo("Unread count " + count + " passed to the monitor");
        }
    }

    public boolean supportsChangesSince() {
        return isEnabled();
    }

    public Vector getContactChangesSince(Date since) throws ChangesUnavailableException, RemoteTimeoutException {
        return changesSince(PIM.CONTACT_LIST, since);
    }

    public Vector getEventChangesSince(Date since) throws ChangesUnavailableException, RemoteTimeoutException {
        return changesSince(PIM.EVENT_LIST, since);
    }

    /**
     * Sends the request and waits for the answer, which the session's callbacks collect.
     */
    private Vector changesSince(int list, Date since) throws ChangesUnavailableException, RemoteTimeoutException {
        synchronized (requestLock) {
            synchronized (answerLock) {
                answer = new Vector();
                expected = -1;
                answered = false;
                unavailable = false;
                session.changesSince(list, since);
                long end = System.currentTimeMillis() + ANSWER_TIMEOUT;
                long left;
                while (!answered && (left = end - System.currentTimeMillis()) > 0) {
                    try {
                        answerLock.wait(left);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                if (!answered) {
                    throw new RemoteTimeoutException("The monitor did not answer changes since " + since);
                }
                if (unavailable) {
                    throw new ChangesUnavailableException("The monitor has no changes since " + since);
                }
                AppLog.logInfo("The monitor reported " + answer.size() + " changes of list " + list + " since " + since);
                return answer;
            }
        }
    }

    /**
     * The link is up: registers this side's sources, follows the monitor's, and asks for the
     * sinks. Runs again after every reconnect.
     */
    public synchronized void sourcesRetrieved(Vector ids) {
        AppLog.logInfo("Linked to the monitor, " + ids.size() + " sources");
        unreadCount.register();
        wakeUpRequest.register();
        for (int i = 0; i < ids.size(); i++) {
            session.sendConnect(new ObservedProperty("idle", (Integer) ids.elementAt(i), session, this), session);
        }
        session.getSinks();
        if (lastUnread >= 0) {
            unreadCount.setIntValue(lastUnread);
        }
    }

    /**
     * Any sink but this session's means another program registered for the notifications.
     */
    public void sinksRetrieved(Vector ids) {
        boolean other = false;
        for (int i = 0; i < ids.size(); i++) {
            if (!session.getId().equals(ids.elementAt(i))) {
                other = true;
            }
        }
        blocking = other;
    }

    public void disconnected() {
        AppLog.logInfo("The monitor link is down");
        idle = false;
        pending = false;
        blocking = false;
    }

    public void changesSinceNotAvailable(int count, Date timestamp) {
        synchronized (answerLock) {
            unavailable = true;
            answered = true;
            answerLock.notifyAll();
        }
    }

    public void changesAvailableFrom(int count, Date timestamp) {
        synchronized (answerLock) {
            expected = count;
            answered = answer.size() >= expected;
            answerLock.notifyAll();
        }
    }

    public void changesSinceRetrieved(Vector records, int count) {
        synchronized (answerLock) {
            for (int i = 0; i < records.size(); i++) {
                answer.addElement(records.elementAt(i));
            }
            expected = count;
            answered = answer.size() >= expected;
            answerLock.notifyAll();
        }
    }

    /**
     * The monitor's sources are boolean: the device is idle or not. Awake ends a pending wake-up.
     */
    public boolean onBooleanUpdate(UpdateBoolean update) {
        if (following) {
            idle = update.getValue();
            if (!idle) {
                pending = false;
            }
            if (device != null) {
                device.setIdle(!idle);
            }
            AppLog.logInfo("The monitor reports the device " + (idle ? "idle" : "active"));
        }
        return true;
    }

    public boolean onIntUpdate(UpdateInt update) {
        AppLog.logDebug("Monitor update not followed: " + update);
        return true;
    }

    public boolean onStringUpdate(UpdateString update) {
        AppLog.logDebug("Monitor update not followed: " + update);
        return true;
    }
}
