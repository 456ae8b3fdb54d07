package unnamed;

final class ContextListener
implements TaskHandler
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

	// TaskHandler implementation ----------------------------------------
	
	/* (non-Javadoc)
	 * @see unnamed.TaskHandler#handle(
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
