package unnamed;

import java.util.Vector;

/**
 * Waits for a network connection, retrying periodically.
 * 
 */
public final class WaitingForNetworkState extends StateMachine {
	/** Seconds to wait between retry attempts */
	private int retryDelay;

	/** Number of attempts since last success */
	private int attempts;
	
	/** Forces to cancel state */
	private boolean cancelled = false;
	
	/** Lock object for network cancellation */
	private Object waitLock = new Object();
	
	/** Set when the state has been stopped */
	private boolean stopped = false;
		
	public WaitingForNetworkState(AirSyncService service) {
		super(service);
	}

	/**
	 * Returns null when cancelled, the transport handler once configs are pending, process() ran
	 * or a connection verifies, the event handler on a retryable SyncException, otherwise the
	 * command queue with its error message set.
	 */
	public final StateMachine nextState() {
		MethodTrace mt = new MethodTrace("WaitingForNetworkState", "run");
		mt.logEntry();
		
		// Leave if stopped
		if(this.stopped) return null;

		// Attempts to connect to the network
		this.cancelled = false;
		// Reset on every entry. Waits are 60 s, 60 s, 60 s, then 120 s, since attempts reaches 4
		// after the third failure.
		this.attempts = 1;
		this.retryDelay = 60;

		try {
			while (true) {
				// If pending configurations or if state has been cancelled
				// it's time to move to processing state.
				if (StateMachine.hasPendingConfigs() || this.cancelled) {
					return host.getTransportHandler();
				}

				// Waiting on waitLock lets process, onConfigChanged and cancel wake it early. A
				// notify sent while not waiting is lost, hence the flag checks on both sides of
				// the wait.
				synchronized (this.waitLock) {
					StringBuffer message = new StringBuffer(
							"Waiting for network.");
					message.append("\r\n\r\n");
					message.append("Will retry in ");
					message.append(retryDelay);
					message.append(" seconds.");
					host.notifyStateMessageChanged(message.toString());
					try {
						// try connection automatically after retryDelay seconds
						if (!this.stopped && !this.cancelled && !StateMachine.hasPendingConfigs())
						this.waitLock.wait(this.retryDelay * 1000);						
					} catch (InterruptedException ex) {
						AppLog.logInfo("Woken up early while waiting for network, trying again");
					}
				}

				// Leave if stopped
				if(this.stopped) return null;
				
				// If pending configurations or if state has been cancelled
				// it's time to move to processing state.
				if (StateMachine.hasPendingConfigs() || this.cancelled) {
					// Rechecked because the wakeup may have come from process() rather than the
					// timeout.
					return host.getTransportHandler();
				}

				try {
					AppLog.logInfo("WaitingForNetworkState attempting connection");
					
					String statusMessage = "Waiting for network.\r\n\r\nSearching for network connection...";
					host.notifyStateMessageChanged(statusMessage);
														
					// Reset connection for new connect attempts
					ConnectionManager.getInstance().reset();

					// Make sure a connection can be established.
					host.getSettings().fetchAndSaveServerInfo();

					// If we were successful, move to synchronizing state					
					AppLog.logInfo("WaitingForNetworkState connection succeeded, moving to SynchronizingState");
					return host.getTransportHandler();

				} catch (NetworkException e) {
					AppLog.logInfo("WaitingForNetworkState connection failed: " + e.getIoException().toString());
					this.attempts++;
					if (this.attempts > 3)
						this.retryDelay = 120;
				}
			}
		}

		catch(SyncException ex) {
			if (ex.isRetryable())
			{
				AppLog.logWarnWithThrowable("Temporary Exception during WaitingForNetworkState", ex);										
				return host.getEventHandler();
			} else
			{
				AppLog.logErrorWithThrowable("Unexpected exception running WaitingForNetworkState", ex);
				host.getCommandQueue().setErrorMessage(ex.toString());
				return host.getCommandQueue();
			}
		}
		catch(Throwable t)	{
			t.printStackTrace();
			AppLog.logErrorWithThrowable("Unexpected exception running WaitingForNetworkState.", t);
			host.getCommandQueue().setErrorMessage(t.toString());
			return host.getCommandQueue();
		}
		finally{
			mt.exit();
		}
	}

	public final void process(Vector events, int prioritizedType) {
		host.getTransportHandler().process(events, prioritizedType);
		// Set after delegating so the waiting loop leaves to the transport handler instead of
		// retrying.
		this.cancelled = true;
		
		// Stop sleeping thread
		synchronized (this.waitLock) {
			this.waitLock.notify();
		}
	}

	protected final void onConfigChanged() {
		// Stop sleeping thread
		synchronized (this.waitLock) {
			this.waitLock.notify();
		}
	}

	public final int getPriority() {
		return 6;
	}

	public final void cancel() {
		this.stopped = true;
		
		// Stop sleeping thread
		synchronized(this.waitLock) {
			this.waitLock.notify();
		}
	}
}
