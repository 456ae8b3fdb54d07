package unnamed;

/**
 * A SyncContext that is equal to another EntryKey with the same flags and folder.
 */
public final class EntryKey extends SyncContext {

    public EntryKey(IdentifiedRecord id, int flags, ValueListener positiveReplyListener,  SettingsStore settings) {
	    super(id, flags, positiveReplyListener, settings);
    }
    
	/**
	 * Only flags and folder are compared. A null folder on the other key throws
	 * NullPointerException.
	 */
	public boolean equals(Object o) {
		if (!(o instanceof EntryKey))
			return false;
		SyncContext rek = (EntryKey) o;
		if (rek.flags != flags)
			return false;
		if (!rek.folder.equals(folder))
			return false;
		return true;
	}
}
