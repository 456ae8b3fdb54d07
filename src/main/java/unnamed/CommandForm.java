package unnamed;

import javax.microedition.lcdui.Command;

/**
 * A form showing a text with an optional header icon, together with the
 * commands that belong to it.
 */
public final class CommandForm extends Component {
	
    /**
     * The userdata we sort of smuggle through
     */
    public Object userData = null;
	
	/**
	 * The main command
	 */
	public Command leftCommand = null;
	
	/**
	 * The other commands
	 */
	public Command[] commands = null;
	
    /**
     * The optional icon goes in first and is made unfocusable. The text is sized before it is
     * added, so the form's own preferred size, requested afterwards, can take it into account.
     */
    public CommandForm(String text, ImageComponent headerIcon, Command left, Command[] commands, Object userData) 
    {
        //Layout myself
        setLayout(new FlowLayout());
        
        if( null != headerIcon )
        {
        	headerIcon.setFocusable( false );
            this.add( headerIcon );
        }
        
        //Add the text
        TextItem content = new TextItem( text );
        content.requestPreferredSize();
        this.addAt( content, 100 );
        
        //Get my size
        this.requestPreferredSize();
        
        //Store the commands
        this.leftCommand = left;
        // The commands and user data are kept as given, not copied.
        this.commands = commands;
        this.userData = userData;
    }
}
