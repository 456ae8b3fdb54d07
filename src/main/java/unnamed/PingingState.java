/*
 * Sync state that waits for the server to report changes through a ping thread and then picks the
 * next state. nextState first hands off if configs are pending, nothing is active or email changes
 * wait; otherwise it starts the ping thread and blocks on lock2. process and onConfigChanged set
 * pendingState and notify lock2 to wake it early; otherwise the ping thread's snapshot chooses
 * between the transport handler, the command queue and the email handler. Once cancel has run,
 * nextState returns null.
 */
package unnamed;

import java.util.Vector;

public final class PingingState extends StateMachine {

	private Object lock2 = new Object();

	private StateMachine pendingState = null;

	private PingManager pingThread = null;

	private volatile boolean cancelled = false;

	public PingingState(AirSyncService handler) {
		super(handler);
	}

	public final StateMachine nextState() {
		MethodTrace mt = new MethodTrace("PingingState", "run");
		mt.logEntry();

		try {
			if (this.cancelled)
				return null;

			if (hasPendingConfigs())
				return this.host.getTransportHandler();

			if (!anyActive())
				return this.host.getTransportHandler();

			if (this.host.getEmailHandler().hasPendingChanges())
				return this.host.getEmailHandler();

			// Creation runs under this, as cancel does, so a cancel either sees the new thread and
			// stops it or is seen here first.
			synchronized (this) {
				if (this.cancelled)
					return null;

				if (this.pingThread == null) {
					AppLog.sendRemoteSystemMessage("Creating new PingThreadManager");
					this.pingThread = new PingManager(((AirSyncService) this.host), this.lock2);
				}
			}

			synchronized (this.lock2) {
				if (this.cancelled)
					return null;
				this.pendingState = null;
				// Started while lock2 is held, so a notify from the ping thread or from process
				// can only come after wait has released the lock and is not lost.
				this.pingThread.start();
				this.host.notifyStateMessageChanged("Listening for changes from server");
				int tries = 0;
				boolean waitSuccessful = false;

				// Wait for a signal, giving up after five interrupts
				while ((!waitSuccessful) && (tries < 5)) {
					try {
						this.lock2.wait();
						waitSuccessful = true;
					} catch (InterruptedException e) {
						tries++;
					}
				}
			}

			if (this.cancelled)
				return null;

			synchronized (this.lock2) {
				if (this.pendingState != null)
					return this.pendingState;
			}

			PingStatus snapshot = this.pingThread.getQueueSnapshot();

			if (snapshot.hasIoError)
			{
				// On an IO error a copy of the active config, with -1 peak and off-peak values
				// replaced by 2, is queued for the transport handler to apply.
				AccountSettings newSettings = activeConfig.copy();
				if (newSettings.syncSchedule.getPeakSync() == -1)
					newSettings.syncSchedule.setPeakSync(2);
				if (newSettings.syncSchedule.getOffPeakSync() == -1)
					newSettings.syncSchedule.setOffPeakSync(2);				
				pendingConfigs.addElement(newSettings);
				
				return this.host.getTransportHandler();
			}

			if (snapshot.hasError) {
				this.host.getCommandQueue().setErrorMessage("Error executing Ping command.");
				return this.host.getCommandQueue();
			}

			if (snapshot.hasProtocolError) {
				this.host.getTransportHandler().requestReset();
				return this.host.getTransportHandler();
			}

			if (snapshot.results.size() > 0) {
				AppLog.logInfo("PingingState : Changes detected.");
				this.host.getContactsHandler().setActive(false);
				this.host.getSettings().notifyFoldersChanged(snapshot.results);
				this.host.getContactsHandler().setStatusMessage("Pending Direct Push.");
				this.host.getTransportHandler().process(snapshot.results, 0);
				return this.host.getTransportHandler();
			}

			// No error and no changes: continue with the email handler.
			return this.host.getEmailHandler();
		} catch (Throwable t) {
			t.printStackTrace();
			AppLog.logErrorWithThrowable("Unexpected exception running PingingState.", t);
			this.host.getCommandQueue().setErrorMessage(t.toString());
			return this.host.getCommandQueue();
		} finally {
			mt.exit();
		}

	}

	public final void process(Vector handlers, int responseCode) {
		synchronized (this.lock2) {
			this.host.getTransportHandler().process(handlers, responseCode);
			this.pendingState = this.host.getTransportHandler();
			this.lock2.notify();
		}
	}

	protected final void onConfigChanged() {
		synchronized (this.lock2) {
			this.pendingState = this.host.getTransportHandler();
			this.lock2.notify();
		}
	}

	public final int getPriority() {
		return 2;
	}

	/**
	 * The cancel flag is set before the ping thread, if any, is stopped. A cancel before the first
	 * nextState call is therefore remembered.
	 */
	public final void cancel() {
		synchronized (this) {
			this.cancelled = true;
			if (this.pingThread != null) {
				this.pingThread.stop();
			}
		}
	}

}
