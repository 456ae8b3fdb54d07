package unnamed;

/**
 * An ItemSink that ignores every fetched, changed and removed item. The readers it receives are
 * left unread.
 */
final class NoOpSyncListener
implements ItemSink
{
	// Constructors ----------------------------------------------------------
	
	NoOpSyncListener(
	)
	{
		
	}

	// ItemSink implementation -----------------------------------------------
	
	/* (non-Javadoc)
	 * @see unnamed.ItemSink#onItemFetched(
	 * 		java.lang.String, unnamed.WbxmlReader)
	 */

	public final void handleAdded (
		String tag, 
		WbxmlReader reader 
	)
	{
		// No-op
	}

	/* (non-Javadoc)
	 * @see unnamed.ItemSink#onItemChanged(
	 * 		java.lang.String, unnamed.WbxmlReader)
	 */
	public final void handleModified(
		String tag, 
		WbxmlReader reader 
	)
	{
		// No-op
	}

	/* (non-Javadoc)
	 * @see unnamed.ItemSink#onItemRemoved(
	 * 		java.lang.String)
	 */
	public final void handleDeleted(
		String tag 
	)
	{
		// No-op
	}
}
