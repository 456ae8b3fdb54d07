package unnamed;

import com.melreno.bramble.monitor.api.changesSince.ChangesUnavailableException;

import java.util.Date;
import java.util.Vector;

/**
 * The platform hook DeviceInfo holds: tells whether the device is idle, takes the unread count,
 * and answers which PIM items changed since a date.
 */
public interface IdleListener {
    void start(DeviceInfo device);

    void stop();

    /** The link is up; alerts and connection choice are then the platform's. */
    boolean isEnabled();

    /** The unread count is being passed on. */
    boolean isActive();

    /** The platform reports the device idle. */
    boolean isIdle();

    /** A wake-up was asked for and the platform has not yet reported the device awake. */
    boolean isPending();

    /** Another program has registered for the notifications. */
    boolean isBlocking();

    /** Stops following the platform's idle state. */
    void poll();

    void refresh();

    void resetIdle();

    void wakeUp();

    void updateUnreadCount(int count);

    boolean supportsChangesSince();

    /** Change records (IChangeRecord) of the contact list since the date. */
    Vector getContactChangesSince(Date since) throws ChangesUnavailableException, RemoteTimeoutException;

    /** Change records (IChangeRecord) of the event list since the date. */
    Vector getEventChangesSince(Date since) throws ChangesUnavailableException, RemoteTimeoutException;
}
