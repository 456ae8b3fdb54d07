/*
 * Client for a monitor IPC channel: start authenticates a control channel, opens request and event
 * stores sharing one session number, sends an initialisation request and schedules response checks
 * that IpcResponseHandler runs through the shared registry. Incoming messages reach dispatch,
 * which marks the client connected on a successful initialisation and forwards messages to the
 * IpcSession listener. send and disconnect share one lock, and disconnect releases every store and
 * clears the channel fields. send fails until dispatch has confirmed the connection.
 */
package unnamed;

import com.melreno.bramble.monitor.api.messages.ChannelInitialisationRequest;
import com.melreno.bramble.monitor.api.messages.ChannelInitialisationSuccess;
import com.melreno.bramble.monitor.api.messages.ChannelTerminationRequest;
import com.melreno.bramble.monitor.api.messages.Message;
import com.melreno.bramble.monitor.api.messages.ServerShuttingDown;

import java.util.Vector;

public final class MonitorClient {

    private String appId;

    private String userId;

    private String username;

    private String password;

    private String ipcHost;

    private String requestAddress;

    private String eventAddress;

    private RecordStoreCollection requestChannel;

    private RecordStoreStore eventChannel;

    private ControlChannel controlChannel;

    private int sessionId;

    private Object lock = new Object();

    /**
     * Shared by every client; start needs it set beforehand, since scheduleCheck schedules on it.
     */
    private static TaskScheduler registry;

    private IpcSession listener;
    /**
     * Set only by dispatch on a successful initialisation reply and cleared by disconnect; send
     * refuses to run while false.
     */
    private boolean connected = false;

    /**
     * Milliseconds each response check waits before looking at connected.
     */
    private long retryDelay = 200L;

    public static TaskScheduler getRegistry() {
        return registry;
    }

    public static void setRegistry(TaskScheduler reg) {
        // Only the first non-null registry sticks; later calls leave it unchanged.
        if (registry == null)
            registry = reg;
    }

    public MonitorClient(String appId, String userId, String ipcHost, String requestAddress,
                         String eventAddress, String username, String password, IpcSession listener) {
        this.appId = appId;
        this.userId = userId;
        this.ipcHost = ipcHost;
        this.requestAddress = requestAddress;
        this.eventAddress = eventAddress;
        this.username = username;
        this.password = password;
        this.listener = listener; 
    } 

    /**
     * Opens the channel; it counts as connected only once dispatch sees the initialisation reply.
     */
    public final void start() throws SyncErrorException {
        /* Create new control channel. */
        controlChannel = new ControlChannel(ipcHost);

        try {
            /* Authenticate channel. */
            controlChannel.authenticate(username, password);

            /* Fetch reusable sequence number for channel creation. */
            sessionId = MessageFactory.nextId();

            /* Create request channel. */
            requestChannel = new RecordStoreCollection(requestAddress);
            // Both stores take the same sessionId that the control channel uses for the
            // initialisation request.
            requestChannel.openStore();
            ((RecordChannel) requestChannel).setSequence(sessionId);

            /* Create event channel. */
            eventChannel = new RecordStoreStore(eventAddress);
            eventChannel.open();
            ((RecordChannel) eventChannel).setSequence(sessionId);

            /* Register listener for events. */
            ((RecordChannel) eventChannel).addListener(this);

            /* Create initialization request using ChannelInitialisation. */
            Vector items = new Vector();
            // Order of items in the initialisation request: app id, user id, request address,
            // event address.
            items.addElement(appId);
            items.addElement(userId);
            items.addElement(requestAddress);
            items.addElement(eventAddress);
            ChannelInitialisationRequest request = new ChannelInitialisationRequest(items);

            /* Send request. */
            controlChannel.send(request, sessionId); 
        } catch (SyncErrorException see) {
            /* Release whatever was opened before the failure. */
            try {
                // Errors while releasing are dropped, so the original SyncErrorException is the
                // one rethrown.
                releaseStores();
            } catch (Exception ignored) {
            } finally {
                // Cleared so a later disconnect finds nothing left to release.
                controlChannel = null;
                requestChannel = null;
                eventChannel = null;
            }
            // Rethrown before scheduleCheck, so a failed start schedules no response check.
            throw see;
        }

        /* Schedule check. */
        scheduleCheck(2);
    } 

    /**
     * Closes the channel. now=true skips the termination request, which is sent only while
     * connected; the stores and the listener are released either way.
     */
    public final void disconnect(boolean now) {
        synchronized (lock) {
            // Without a confirmed connection no termination request is sent, whatever the caller
            // asked.
            if (!connected) now = true;
            // Cleared first, so any later send fails.
            connected = false;

            try {
                if (!now) {
                    /* Create termination message. */
                    ChannelTerminationRequest request = new ChannelTerminationRequest();

					/* Send request. */
                    controlChannel.send(request, ((RecordChannel) requestChannel).getSequence());
                } 

                /* Close channels and unregister listeners. */
                releaseStores();
            } catch (SyncErrorException see) {
            } finally {
                // Runs even when sending or releasing throws, and that SyncErrorException is
                // swallowed; the fields end null either way.
                controlChannel = null;
                requestChannel = null;
                eventChannel = null;
                System.gc();
            }
        }
    } 

    /**
     * Closes and destroys the opened stores; each step runs even when an earlier one throws.
     */
    private void releaseStores() throws SyncErrorException {
        // Order: close the request store, drop event listeners, close the event store, then
        // destroy the request and event stores; null fields are skipped, as after a failed start.
        try {
            if (requestChannel != null) ((RecordChannel) requestChannel).closeStore(true);
        } finally {
            try {
                if (eventChannel != null) ((RecordChannel) eventChannel).removeAllListeners();
            } finally {
                try {
                    if (eventChannel != null) ((RecordChannel) eventChannel).closeStore(true);
                } finally {
                    try {
                        if (requestChannel != null) ((RecordChannel) requestChannel).destroy();
                    } finally {
                        if (eventChannel != null) ((RecordChannel) eventChannel).destroy();
                    }
                }
            }
        }
    }

    public final boolean isConnected() {
        return connected;
    }

    public final void send(Message msg) throws SyncErrorException {
        /* Ensure connection is all set. */
        synchronized (lock) {
            /* If not connected, throw exception. */
            if (!connected) {
                throw new SyncErrorException(2);
            } 

            /* Nothing to send without a request channel. */
            if (requestChannel == null) return;

            /* Pass message on to request channel. */
            ((RecordChannel) requestChannel).transmit(msg);
        }
    }

    /**
     * Schedules a response check with the given retry counter.
     */
    private void scheduleCheck(int delay) {
        // The counter is the number of retries left: with 2, the handler waits three times, 200 ms
        // each by default, before disconnecting and reporting ServerShuttingDown.
        SettingsStore info = new SettingsStore();
        info.setInt("counter", delay);
        // Each check gets a fresh IpcResponseHandler bound to this client and its counter store.
        registry.schedule(new IpcResponseHandler(this), info, 0L);
    }

    /**
     * Static accessors let IpcResponseHandler read and act on this client's private state.
     */
    static long getRetryDelay(MonitorClient client) {
        return client.retryDelay;
    }

    static boolean isChannelConnected(MonitorClient client) {
        return client.connected;
    }

    static void rescheduleCheck(MonitorClient client, int delay) {
        client.scheduleCheck(delay);
    }

    static IpcSession getListener(MonitorClient client) {
        return client.listener;
    }

    static void dispatch(MonitorClient client, Message msg) {
        /* Propagate message to listener. */
        if (msg instanceof ChannelInitialisationSuccess) {
            /* Set connected flag. */
            ChannelInitialisationSuccess cis = (ChannelInitialisationSuccess) msg;
            // Only a success reply whose mV is empty marks the client connected and is forwarded;
            // any other success reply is dropped.
            if (cis.mV().equals("")) {
                client.connected = true;
            } else {
                /* Nothing to dispatch, abandon function. */
                return;
            } 
        } else if (msg instanceof ServerShuttingDown) {
            // The listener hears the shutdown before disconnect(true) tears down the stores, and
            // the return keeps it from hearing it twice.
            client.listener.onMessage(msg);
            client.disconnect(true);
            return;
        } 
        // All other messages, and confirmed initialisation replies, reach the listener unchanged.
        client.listener.onMessage(msg);
    } 
}
