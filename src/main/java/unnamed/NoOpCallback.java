/*
 * Stateless ByteSource that has only an empty constructor and adds nothing.
 */
package unnamed;

public final class NoOpCallback
implements ByteSource
{
	
	// Constructors ----------------------------------------------------------
	
	public NoOpCallback( 
	)
	{
		
	}
}
