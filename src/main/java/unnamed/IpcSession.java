package unnamed;

import com.melreno.bramble.monitor.api.interfaces.IIPC;
import com.melreno.bramble.monitor.api.interfaces.INotificationManager;
import com.melreno.bramble.monitor.api.interfaces.INotificationManagerListener;
import com.melreno.bramble.monitor.api.interfaces.IObservable;
import com.melreno.bramble.monitor.api.interfaces.IObserver;
import com.melreno.bramble.monitor.api.messages.AddListener;
import com.melreno.bramble.monitor.api.messages.Authenticate;
import com.melreno.bramble.monitor.api.messages.ChangesSince;
import com.melreno.bramble.monitor.api.messages.ChangesSinceStarted;
import com.melreno.bramble.monitor.api.messages.ChangesSinceUnavailable;
import com.melreno.bramble.monitor.api.messages.ChannelInitialisationSuccess;
import com.melreno.bramble.monitor.api.messages.Connect;
import com.melreno.bramble.monitor.api.messages.GetSinks;
import com.melreno.bramble.monitor.api.messages.GetSources;
import com.melreno.bramble.monitor.api.messages.Message;
import com.melreno.bramble.monitor.api.messages.RegisterSink;
import com.melreno.bramble.monitor.api.messages.RegisterSource;
import com.melreno.bramble.monitor.api.messages.ServerShuttingDown;
import com.melreno.bramble.monitor.api.messages.UpdateBoolean;
import com.melreno.bramble.monitor.api.messages.UpdateInt;
import com.melreno.bramble.monitor.api.messages.UpdateString;
import com.melreno.bramble.monitor.api.messages.VectorOfChangeRecords;
import com.melreno.bramble.monitor.api.messages.VectorOfObservableIds;
import com.melreno.bramble.monitor.api.messages.VectorOfObserverIds;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Vector;

/**
 * Class representing a holder for a single servers push information.
 */
public final class IpcSession extends IdentifiedObserver implements IIPC, INotificationManager {
	/**
	 * Realm
	 */
	private String realm;
	
	/**
	 * From key
	 */
	private String fromKey;
	
	/**
	 * To key
	 */
	private String toKey;
	
	/**
	 * User logging in to the server
	 */
	private String userName;
	
	/**
	 * Server Host
	 */
	private String serverHost;
	
	/**
	 * Key store file name
	 */
	private String keyStoreName;
	
	/**
	 * Password
	 */
	private String keyStorePassword;
	
	/**
	 * IPC Client
	 */
	private MonitorClient ipcClient;
	
	/**
	 *  IPC Notification listener
	 */
	private INotificationManagerListener notificationListener;
	
	/**
	 * Observer
	 */
	private IObserver observer;
	
	/**
	 * Authentication resource
	 */
	private String authResource;
	
	/**
	 * Resource path
	 */
	private String resourcePath;
	
	/**
	 * Closed
	 */
	private boolean closed;
	
	/**
	 * Constructs an ipc session given the username, keyStore and password to connect to
	 * the server and a listener to be notified of pushed information.
	 * 
	 * @param realm
	 * @param serverHost
	 * @param userName
	 * @param keyStoreName
	 * @param keyStorePassword
	 * @param notificationListener
	 */
	public IpcSession(
			final String sessionId,
			final Integer id,
			final String realm,
			final String serverHost, 
			final String userName, 
			final String keyStoreName, 
			final String keyStorePassword,
			final IObserver observer,
			final INotificationManagerListener notificationListener,
			final String authResource,
			final String resourcePath) {
		super(id, sessionId);
		this.realm = realm;
		// The keys are derived from the session id, e.g. "abc" gives "fromabc" and "toabc".
		this.fromKey = "from" + sessionId;
		this.toKey = "to" + sessionId;
		this.userName = userName;
		this.serverHost = serverHost;
		this.keyStoreName = keyStoreName;
		this.keyStorePassword = keyStorePassword;
		this.observer = observer;
		this.notificationListener = notificationListener;
		new Vector();
		this.authResource = authResource;
		this.resourcePath = resourcePath;
		// Every field is assigned before init, because init starts the channel and its callbacks
		// read these fields.
		init();
	}

	/**
	 * Internal initialization method 
	 */
	private void init() {
		try {
			ipcClient = new MonitorClient(serverHost, userName, realm, fromKey, toKey, keyStoreName, keyStorePassword, this);
			ipcClient.start();
		}
		catch (SyncErrorException sEx) {
			// Only error type 8 schedules a reconnect. Any other failure is logged, and nothing
			// here retries.
			if (sEx.getType() == 8) {
				AppLog.logDebug("Failed to connect to server.");
				scheduleReconnect();
				
			}
			else {
				AppLog.logError(sEx.toString());
			}
		}
	}

	/**
	 * This is also called on ServerShuttingDown, so each lost or failed connection adds one
	 * pending task.
	 */
	private void scheduleReconnect() {
		AppLog.logDebug("Scheduling next reconnect attempt.");
		MonitorClient.getRegistry().schedule(new ReconnectTask(this), null, -600000L);
	}

	/**
	 * Method to check if the ipc client is connected.
	 * 
	 * @return boolean true if connected
	 */
	public final boolean isConnected() {
		// A null channel, which remains when MonitorClient construction fails, counts as not
		// connected.
		return (ipcClient != null && ipcClient.isConnected());
	}
	
	/**
	 * Method to close the ipc session completely disconnecting
	 * from the server.
	 */
	public final void disconnect() {
		// closed is set first so that an already scheduled reconnect can see, through isClosed,
		// that the session was closed.
		closed = true;
		MonitorClient.getRegistry().shutdown();
		if (ipcClient != null) {
			ipcClient.disconnect(false);
		}
	}

	/**
	 * Link an observable and observer to each other
	 * 
	 * @param observable
	 * @param observer
	 */
	public final void sendConnect(IObservable observable, IObserver observer) {
		// send the connect to the ipc client
		try {
			// Like every request in this class, this one is sent only while connected. Otherwise
			// it is dropped with a warning and never queued.
			if (ipcClient.isConnected()) {
				ipcClient.send(new Connect(observable.getId(), observable.getName(), observer.getId(), observer.getName()));
			}
			else {
				AppLog.logWarn("IPCClient not Connected, Connect request not sent");
			}
		}
		catch (SyncErrorException sEx) {
			AppLog.logError(sEx.toString());
		}
	}
	
	/**
	 * Requests the list of remote sinks from the server.
	 * 
	 * @return always null, the result arrives as a message
	 */
	public final Vector getSinks() {
		// The ids arrive later as VectorOfObserverIds and go to sinksRetrieved.
		try {
			if (ipcClient.isConnected()) {
				ipcClient.send(new GetSinks());
			}
			else {
				AppLog.logWarn("IPCClient not Connected, GetSinks request not sent.");
			}
		}
		catch (SyncErrorException sEx) {
			AppLog.logError(sEx.toString());
		}
		
		return null;
	}

	/**
	 * Requests the list of remote sources from the server.
	 * 
	 * @return always null, the result arrives as a message
	 */
	public final Vector getSources() {
		// The ids arrive later as VectorOfObservableIds and go to sourcesRetrieved.
		try {
			if (ipcClient.isConnected()) {
				ipcClient.send(new GetSources());
			}
			else {
				AppLog.logWarn("IPCClient not Connected, GetSources request not sent.");
			}
		}
		catch (SyncErrorException sEx) {
			AppLog.logError(sEx.toString());
		}
		
		return null;
	}

	/**
	 * Register the application as a new source so some one else can connect to it.
	 * 
	 * @param source The original IObservable for the source
	 * @return The Integer of the source
	 */
	public final Integer registerSource(IObservable source) {
		// invoke the register source method on the ipc client
		try {
			if (ipcClient.isConnected()) {
				// set the id if required
				if (source.getId() == null || source.getId().intValue() <= 0) {
					source.setId(MessageFactory.nextId());
				}
				
				ipcClient.send(new RegisterSource(source.getId(), source.getName()));

				return source.getId();
			}
			else {
				AppLog.logWarn("IPCClient not Connected, RegisterSource request not sent.");
			}
		}
		catch (SyncErrorException sEx) {
			AppLog.logError(sEx.toString());
		}
		
		return null;
	}

	/**
	 * Register this application as a new sink so it can receive push events
	 * 
	 * @return The Integer of the sink
	 */
	private Integer registerSink(IObserver sink) {

		// invoke the register sink method on the ipc client
		try {
			if (ipcClient.isConnected()) {
				// set the id if required
				if (sink.getId() == null || sink.getId().intValue() <= 0) { 
					sink.setId(MessageFactory.nextId());
				}
				
				ipcClient.send(new RegisterSink(sink.getId(), sink.getName()));

				return sink.getId();
			}
			else {
				AppLog.logWarn("IPCClient not Connected, RegisterSink request not sent.");
			}
		}
		catch (SyncErrorException sEx) {
			AppLog.logError(sEx.toString());
		}
		
		return null;
	}
	
	/**
	 * Invoked when a new IPC message is received.
	 * 
	 * @param msg
	 */
	public final void onMessage(Message msg) {
		// handle the server disconnected event
		if (msg instanceof ServerShuttingDown) {
			// fire disconnected on the notification listener
			notificationListener.disconnected();
			
			// schedule reconnect
			scheduleReconnect();
			// Returning here means no other handler sees this message.
			return;
		}
		
		// handle the channel initialisation success event
		if (msg instanceof ChannelInitialisationSuccess) {
			// add the sink to its own notifier    
			try {
				// This runs on every successful connection, including after a reconnect. Requests
				// go out in this order: listener, Authenticate, RegisterSink, GetSources. No later
				// check matches this message, although the branch does not return.
				if (ipcClient.isConnected()) {
					// The session's own id is used as both the observable id and the observer id.
					ipcClient.send(new AddListener(getId(), getId(), getName()));
				}
				else {
					AppLog.logWarn("IPCClient not Connected, AddListener request not sent");
				}
			}
			catch (SyncErrorException sEx) {
				AppLog.logError(sEx.toString());
			}
			
			// authenticate
			authenticate();

            // register ourselves as a sink
            registerSink(this);
            
            // get a list of sources
            getSources();
		}
		
		// handle vector of object ids message
		if (msg instanceof VectorOfObservableIds) {
			// fire sources retrieved event on the notification listener
			notificationListener.sourcesRetrieved(  ((VectorOfObservableIds) msg).getIds() );
			return;
		}
		
		// handle vector of object ids message
		if (msg instanceof VectorOfObserverIds) {
			// fire sinks retrieved event on the notification listener
			notificationListener.sinksRetrieved(  ((VectorOfObserverIds) msg).getIds() );
			return;
		}
		
		// handle update integer event
		if (msg instanceof UpdateInt) {
			// Incoming updates go to the observer given to the constructor. This class's own
			// onXUpdate methods do the opposite and send updates to the server.
			observer.onIntUpdate(((UpdateInt) msg));
			return;
		}
		
		// handle update boolean event
		if (msg instanceof UpdateBoolean) {
			observer.onBooleanUpdate(((UpdateBoolean) msg));
			return;
		}
		
		// handle update string event
		if (msg instanceof UpdateString) {
			observer.onStringUpdate(((UpdateString) msg));
			return;
		}
		
		// handle changes since unavailable
		if (msg instanceof ChangesSinceUnavailable) {
			ChangesSinceUnavailable csu = (ChangesSinceUnavailable)msg;
			AppLog.logInfo("ChangesSince not available");
			notificationListener.changesSinceNotAvailable(csu.getCount(), csu.getTimestamp());	
			return;
		}
		
		// handle changes since result
		if (msg instanceof VectorOfChangeRecords) {
			VectorOfChangeRecords vocr = (VectorOfChangeRecords)msg;
			notificationListener.changesSinceRetrieved(vocr.getRecords(), vocr.getCount());
			return;
		}
		
		// handle changes since started
		if (msg instanceof ChangesSinceStarted) {
			ChangesSinceStarted css = (ChangesSinceStarted)msg;
			notificationListener.changesAvailableFrom(css.getCount(), css.getTimestamp());
		}
	}

	/**
	 * Reads the key from the resource and sends it to the server.
	 */
	private void authenticate() {
		byte[] key = null;
		
		try {
			// The key is read one byte at a time until end of stream. If reading fails, key stays
			// null and Authenticate is still sent.
			InputStream stream = getClass().getResourceAsStream(resourcePath);
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				int b = stream.read();
				while(b != -1) {
					baos.write(b);
					b = stream.read();
				}
				key = baos.toByteArray();
				baos.close();
			}
			finally {
				stream.close();
			}
		}
		catch(IOException ioEx) {
			AppLog.logError(ioEx.toString());
		}
		
		try {
			if (ipcClient.isConnected()) {
				ipcClient.send(new Authenticate(authResource, userName, key));
			}
			else {
				AppLog.logWarn("IPCClient not Connected, Authenticate request not sent");
			}
		}
		catch (SyncErrorException sEx) {
			AppLog.logError(sEx.toString());
		}
	}

	/**
	 * @see IObserver#onIntUpdate(UpdateInt)
	 */
	public final boolean onIntUpdate(UpdateInt uInt) {
		try {
			if (ipcClient.isConnected()) {
				ipcClient.send(uInt);
			}
			else {
				AppLog.logWarn("IPCClient not Connected, UpdateInt request not sent");
			}
		}
		catch (SyncErrorException sEx) {
			AppLog.logError(sEx.toString());
		}
		
		// Returns true whether or not the update was sent.
		return true;
	}

	/**
	 * @see IObserver#onBooleanUpdate(UpdateBoolean)
	 */
	public final boolean onBooleanUpdate(UpdateBoolean uBool) {
		try {
			if (ipcClient.isConnected()) {
				ipcClient.send(uBool);
			}
			else {
				AppLog.logWarn("IPCClient not Connected, UpdateBoolean request not sent");
			}
		}
		catch (SyncErrorException sEx) {
			AppLog.logError(sEx.toString());
		}
		
		return true;
	}

	/**
	 * @see IObserver#onStringUpdate(UpdateString)
	 */
	public final boolean onStringUpdate(UpdateString uString) {

		try {
			if (ipcClient.isConnected()) {
				ipcClient.send(uString);
			}
			else {
				AppLog.logWarn("IPCClient not Connected, UpdateString request not sent");
			}
		}
		catch (SyncErrorException sEx) {
			AppLog.logError(sEx.toString());
		}
		
		return true;
	}
	
	/**
	 * Requests the changes since the given date.
	 * 
	 * @return always null, the result arrives as a message
	 */
	public final Vector changesSince(final int soId, final Date sinceDate) {
		try {
			if (ipcClient.isConnected()) {
				// The result comes back later as a message handled in onMessage.
				ipcClient.send(new ChangesSince(sinceDate, soId));
			}
			else {
				AppLog.logWarn("IPCClient not Connected, ChangesSince request not sent");
			}
		}
		catch (SyncErrorException sEx) {
			AppLog.logError(sEx.toString());
		}
		
		return null;
	}
	
	/**
	 * Static accessor to check the <tt>closed</tt> variable by <tt>ReconnectTask</tt>
	 * @param connection
	 * @return
	 */
	static boolean isClosed(final IpcSession connection) {
		return connection.closed;
	}
	
	/**
	 * Static accessor, invokes the <tt>private</tt> init later, used by <tt>ReconnectTask</tt>
	 * @param connection
	 */
	static void reconnect(final IpcSession connection) {
		connection.init();
	}
}
