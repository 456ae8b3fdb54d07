package unnamed;

final class ShutdownRunner implements Runnable {
	private final PopupDialog callback;
	private int retriesLeft;
	private Object waitLock;

	ShutdownRunner(PopupDialog callback) {
		this.callback = callback;
		this.retriesLeft = 20;
		this.waitLock = new Object();
	}

	public final void run() {
		// wait, up to 20 times 3 seconds, while the address lookup is still rebuilding
		while (retriesLeft > 0 && AppController.getSyncService().getSyncRequest().isRebuilding()) {
			--retriesLeft;
			synchronized (waitLock) {
				try {
					// Nothing in this class notifies waitLock, so each wait runs the full 3
					// seconds. An interrupt only starts the next check early.
					waitLock.wait(3000);
				} catch (InterruptedException e) {
					// no-op, we're good to move on.
				}
			}
		}

		// Dialog cleanup is skipped when there is no callback, but the device flag and the current
		// state are restored either way.
		if (callback != null) {
			callback.hide();
			PopupDialog.resetScroll();
			AppController.getCanvas().removePopUpCommandListener();
		}
		DeviceInfo.setIgnoreDeviceActive(false);
		AppController.transitionTo(AppController.currentState);
	}

}
