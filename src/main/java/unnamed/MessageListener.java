/*
 * Callback interface notified when a sync message is added or changed.
 */
package unnamed;

public abstract interface MessageListener {
	void messageAdded(SyncItem message);
	void messageChanged(SyncItem message);
}
