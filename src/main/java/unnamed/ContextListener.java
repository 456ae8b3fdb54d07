package unnamed;

final class ContextListener
implements MessageHandler2
{
	// Fields ----------------------------------------------------------------
	
	private final TransitionStarter owner;

	// Constructors ----------------------------------------------------------

	ContextListener( 
		TransitionStarter _owner
	)
	{
		owner = _owner;
	}

	// MessageHandler2 implementation ----------------------------------------
	
	/* (non-Javadoc)
	 * @see unnamed.MessageHandler2#handle(
	 * 		unnamed.SettingsStore)
	 */
	public final void handle(
		SettingsStore response 
	)
	{
		// Any response starts the monitor link for the owner's controller; the response contents
		// are ignored.
		AppController.startIpcServer( TransitionStarter.getController( owner ) );
	}
}
