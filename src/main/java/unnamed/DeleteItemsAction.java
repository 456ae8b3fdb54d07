package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;
import javax.microedition.pim.PIMList;

/**
* A listener for a soft key press on the command screen.
*/

final class DeleteItemsAction
implements SoftKeyListener
{
	/**
	 * The wrapper must be a PopupDialog at run time, since both handlers cast it.
	 */
	private final CommandScreen wrapper;
	
	private final SyncRecord settings;
	
	DeleteItemsAction(
		CommandScreen _wrapper,
		SyncRecord _settings
	)
	{
		wrapper = _wrapper;
		settings = _settings;
	}
	
	public final void onWarningNo( 
	)
	{
		( (PopupDialog) wrapper ).hide( );
		// Closing the popup and the screen here mirrors the first steps of onWarningYes.
		AppController.getScreen( ).popScreen( );
	}


	public final void onWarningYes(
	)
	{
		( (PopupDialog) wrapper ).hide( );
		AppController.getScreen( ).popScreen( );

		// Display a message to the user as to why they can't quit right now
		PopupDialog dialog = new PopupDialog( 
				"Deleting items.\nPlease do not close the application." );
		// The progress popup is shown before the thread starts, and the dialog is handed to the
		// thread.
		dialog.setAlertType( AlertType.INFO );
		
		ProgressBar progress = new ProgressBar(
				( (Displayable) AppController.getScreen( ) ).getWidth( ), 
				ProgressBar.STYLE_ANIMATED );
		progress.setFocusable( false );
		
		// Set the colors
		progress.setColors( 
			11656703, 
			0 );
		dialog.setCustomContent( progress );
		
		// Show it.
		dialog.showPopup(
			( (GameCanvasHost) AppController.getCanvas( ) ).getCurrentPanel( ), 
			( (GameCanvasHost) AppController.getCanvas( ) ).getCurrentPanel( ),
			25,
			25, 
			( (Displayable) AppController.getScreen( ) ).getWidth( ) - 50, 
			true );
		
		
		PIMList pimList;

		// Id 1 opens the contact list; every other id opens the event list.
		if ( settings.getId( ) == 1 )
		{
			pimList = AppController.contactListOf(
				AppController.getInstance( ) );
		}
		else
		{
			pimList = AppController.eventListOf(
				AppController.getInstance( ) );
		}
		
		DeleteThread thread = new DeleteThread( 
				this,
				pimList,
				dialog );
		
		// Deletion runs on its own thread, so this method returns as soon as the thread starts.
		thread.start( );
		
	}

	/**
	 * Gives the delete thread access to the settings of the action.
	 */
	static SyncRecord getSettings(
		DeleteItemsAction action
	)
	{
		// A static accessor that lets DeleteThread read the settings.
		return action.settings;
	}
}
