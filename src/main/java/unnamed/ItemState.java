/*
 * Mutable record: message store, priority, enabled flag, last sync; defaults null, 0, false, 0.
 */
package unnamed;

public final class ItemState {

	public MessageStore source = null;

	public int priority = 0;
	public boolean enabled = false;
	
	public long lastSync = 0;

}
