package unnamed;

/**
 * Just holds the arguments for sync, makes them viewable as really just 4 objects.
 */
public class SyncContext {
    
    /**
     * The folder being sync'd
     */
	public final IdentifiedRecord folder;
	/**
	 * The flags for the sync
	 */
	public final int flags;
	
	/**
	 * The header for it
	 */
	public final ValueListener header;
	/**
	 * The content info for it
	 */
	public final SettingsStore contentInfo;
	
	/**
	 * Stores the four sync arguments as given, with t becoming flags. The fields are final, so a
	 * context can't change after construction.
	 */
	public SyncContext( IdentifiedRecord f, int t, ValueListener h, SettingsStore c ) {
		this.folder = f;
		this.flags = t;
		this.header = h;
		this.contentInfo = c;
	}
}
