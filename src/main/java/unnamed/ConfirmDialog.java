/*
 * Builds a panel with a fixed title above a scroll pane that holds a message label, a detail label
 * and a centred row of buttons. Callers fill in the text with setMessage and setDetail, clear the
 * buttons with refreshItems and then add the ones they want with addButton. Each of these calls
 * marks the changed items and their containers as needing a new preferred size, then relays them
 * out. Commands that reach commandAction are only passed on to the listener set with
 * setCommandListener.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class ConfirmDialog
extends LayerPanel
implements CommandListener, Callback
{
	// Fields ----------------------------------------------------------------
	
	// Confirmation dialog buttons
	
	public static Command yesCommand = new Command( "Yes", Command.OK, 100 );
	
	/**
	 * OK and No both use Command.EXIT, so their priorities (100 and 120) are what separate them
	 * when the platform places them.
	 */
	public static Command okCommand = new Command( "OK", Command.EXIT, 100 );

	public static Command cancelCommand = new Command( "Cancel", Command.CANCEL, 110 );
	
	public static Command noCommand = new Command( "No", Command.EXIT, 120 );
	
	/**
	 * These buttons are static, so every ConfirmDialog shares the same four instances; a caller
	 * picks which ones to show through addButton.
	 */
	public static HighlightButton okButton = new HighlightButton( "OK" );
	
	public static HighlightButton yesButton = new HighlightButton( "Yes" );
	
	public static HighlightButton noButton = new HighlightButton( "No" );
	
	public static HighlightButton cancelButton = new HighlightButton( "Cancel" );

	// Text Items
	private TextItem titleField = null;
	private TextItem messageLabel = null;
	private TextItem detailLabel = null;

	// Layout Control
	private Component layout2 = null;
	private Component buttonBox = null;
	private KeyScrollPane scroller = null;
	private CommandListener commandListener = null;

	/**
	 * Public and never read here; BackCommand sets it to false on the shared confirm screen when
	 * it goes back.
	 */
	public boolean isActive = false;

	/***********************************************************************
	 *
	 * Construct a new instance
	 *
	 ************************************************************************
	 *
	 */
	public ConfirmDialog(
		GameCanvasHost canvas, 
		String title
	)
	{
		// The canvas is set on the inherited field first, before any item is created or added.
		super.canvas = canvas;

		// Title
		titleField = new TextItem( title, 1 );
		titleField.setFocusable( false );

		// Question
		layout2 = new Component( );

		// Both labels start empty and keep a fixed slot in layout2, so an unused detail line stays
		// in place as blank text.
		messageLabel = new TextItem( "", 1 );
		messageLabel.setFocusable( false );
		layout2.add( messageLabel );

		// And some details
		detailLabel = new TextItem( "", 1 );
		detailLabel.setFocusable( false );
		layout2.add( detailLabel );

		// Button Box
		buttonBox = new Component( new CenteredRowLayout( ) );
		layout2.add( buttonBox );

		// Only layout2 (message, detail and buttons) scrolls; the title is added straight to the
		// root, so it stays visible.
		scroller = new KeyScrollPane( layout2, (byte) 0 );
		final Component root = getRootLayer( );
		root.setFocusable( false );
		root.setGap( 10, 10 );
		root.add( titleField );
		root.addAt( scroller, 100 );

		// The recursive colour is applied before the title's own colours; in the other order it
		// would overwrite the title's blue background.
		super.setColorRecursive( 7, 0xFFFFFF );

		titleField.setColor( 7, 0x316BC6 );
		titleField.setColor( 6, 0xFFFFFF );
	}

	/***********************************************************************
	 *
	 * Sets the title
	 *
	 ************************************************************************
	 *
	 */

	public final void setTitle( String title )
	{
		titleField.setText( title );
		titleField.requestPreferredSize( );
	}

	/***********************************************************************
	 *
	 * Sets the message
	 *
	 ************************************************************************
	 *
	 */

	public final void setMessage( String message )
	{
		// Sizes are invalidated from the label out to the dialog before relayout, so a longer
		// message can grow every enclosing box.
		messageLabel.setText( message );
		messageLabel.requestPreferredSize( );
		getRootLayer( ).requestPreferredSize( );
		requestPreferredSize( );

		messageLabel.relayout( );
	}

	/***********************************************************************
	 *
	 * Sets the detail
	 *
	 ************************************************************************
	 *
	 */

	public final void setDetail( String detail )
	{
		detailLabel.setText( detail );
		detailLabel.requestPreferredSize( );
		getRootLayer( ).requestPreferredSize( );
		requestPreferredSize( );
		detailLabel.relayout( );
	}

	/***********************************************************************
	 *
	 * Removes all buttons from the confirm window
	 *
	 ************************************************************************
	 *
	 */

	public final void refreshItems( )
	{
		// Only the buttons are removed; the title, message and detail text stay until they are set
		// again.
		buttonBox.removeAll( );
		buttonBox.requestPreferredSize( );
		messageLabel.requestPreferredSize( );
		detailLabel.requestPreferredSize( );
		layout2.requestPreferredSize( );
		requestPreferredSize( );
		buttonBox.relayout( );
	}

	/***********************************************************************
	 *
	 * Adds a button to the confirm window
	 *
	 ************************************************************************
	 *
	 */

	public final void addButton( HighlightButton button )
	{
		// A button can be added more than once; nothing here checks for duplicates.
		buttonBox.add ( button );
		buttonBox.requestPreferredSize( );
		messageLabel.requestPreferredSize( );
		detailLabel.requestPreferredSize( );
		layout2.requestPreferredSize( );
		requestPreferredSize( );
		buttonBox.relayout( );
		messageLabel.relayout( );
		detailLabel.relayout( );
	}

	/***********************************************************************
	 *
	 * Applies the font and relayouts the message
	 *
	 ************************************************************************
	 *
	 */

	public final void onResult( AbstractFont font )
	{
		// Called back with the loaded font; the font goes to every child, but only the message is
		// relaid out here.
		setFontRecursive( font );
		messageLabel.requestPreferredSize( );
		getRootLayer( ).requestPreferredSize( );
		requestPreferredSize( );

		// Relayout the message
		messageLabel.relayout( );
	}

	/***********************************************************************
	 *
	 * Sets the bounds of this item.
	 *
	 ************************************************************************
	 *
	 */

	public final void setBounds(
		int x, 
		int y, 
		int width, 
		int height 
	)
	{
		// A full recompute happens only when the given size differs from the preferred size;
		// otherwise only the bounds change.
		if ( ( getPreferredWidth( ) != width ) || 
			( getPreferredHeight( ) != height ) )
		{
			titleField.requestPreferredSize( );
			messageLabel.requestPreferredSize( );
			detailLabel.requestPreferredSize( );
			buttonBox.requestPreferredSize( );
			layout2.requestPreferredSize( );
			this.requestPreferredSize( );

			layout2.relayout( );
		}

		super.setBounds( x, y, width, height );
	}

	/***********************************************************************
	 *
	 * Sets the listener that receives the commands
	 *
	 ************************************************************************
	 *
	 */

	public final void setCommandListener ( CommandListener listener )
	{
		// A null listener is allowed; commandAction then drops commands silently.
		commandListener = listener;
	}

	/***********************************************************************
	 *
	 * Pass the command to the listener
	 *
	 ************************************************************************
	 *
	 */
	public final void commandAction ( 
		Command command, 
		Displayable displayable 
	)
	{
		// And pass on to the listener
		if( commandListener != null )
		{
			commandListener.commandAction( command, displayable );
		}
	}
}
