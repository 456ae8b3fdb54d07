/*
 * Runs license provisioning on its own thread, using the owner screen's trimmed license key and
 * its account info, then reports the numeric result back to that screen.
 */
package unnamed;

final class RegistrationThread
extends Thread
{
	// Fields ----------------------------------------------------------------
	
	private final RegistrationScreen owner;

	// Constructors ----------------------------------------------------------

	RegistrationThread( 
		RegistrationScreen _owner
	)
	{
		owner = _owner;
	}
	
	// Thread implementation -------------------------------------------------
	
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run(
	 * 		)
	 */
	public final void run(
	)
	{
		try
		{
			int result = LicenseManager.provisionLicense( 
				RegistrationScreen.getLicenseKeyField( 
				owner ).getText( ).trim( ), 
				RegistrationScreen.getAccountInfo( owner ) );

			AppLog.logInfo( "Registration returned " + String.valueOf( result ) );
			RegistrationScreen.showResponse( 
				owner, result );
		}
		catch ( Throwable error)
		{
			// Catching Throwable covers errors such as running out of memory; the gc request comes
			// before logging, and the screen still receives code 40.
			System.gc( );
			AppLog.logErrorWithThrowable( "Registration failed.", 
				error );
			RegistrationScreen.showResponse( 
				owner, 40 );
		}
	}
	
}
