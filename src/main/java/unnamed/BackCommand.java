/*
 * A button whose action clears the confirm screen's isActive flag and then asks AppController to
 * transition back to its current state.
 */
package unnamed;

final class BackCommand
extends HighlightButton
{
	// Constructors ----------------------------------------------------------
	
	BackCommand(
		String text 
	)
	{
		super( text );
	}

	// Item implementation ---------------------------------------------------
	
	/* (non-Javadoc)
	 * @see unnamed.HighlightButton#fireAction(
	 * 		)
	 */
	protected final void fireAction(
	)
	{
		AppController.getConfirmScreen( ).isActive = false;
		AppController.transitionTo( AppController.currentState );
	}
}
