package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/** 
 * DropDownChoice is a drop down widget.  
 * Pressing fire opens up a popup panel containing the option choices which 
 * remains open until the user closes it, in which case the listeners 
 * registered on the choice are notified.  
 * The component itself shows the label with the choice selected by the user.
 */
public class DropDownChoice extends Component implements CommandListener {
	/** The popup panel containing options */
	private ScrollingPopup popup;

	/** The choice widget component */
	protected Component optionList = new Component();

	/** The choice selected by the user */
	protected ValueItem selectedLabel = new ValueItem();
	
	/** 
	 * The scrollpane for showing choice options in a constrained area
	 */
	private ScrollPane optionScroll = null;
	
	/** Height of the popup panel */
	private int popupHeight;
	
	/** Whether popup is displayed on screen */
	protected boolean popupOpen;
	
	/**
	 * Listeners notified when an option is chosen
	 */
	private Vector changeListeners = null;
	
	/**
	 * Command that appears on the popup for dismissing the panel
	 */
	private Command cancelCommand = new Command("Cancel", Command.EXIT, 200);

	/** 
	 * Vector containing any old commands for the panel that needs to be temporarily
	 * removed
	 */
	private Vector savedCommands;
	
	/**
	 * Host canvas containing the drop down choice
	 */
	private GameCanvasHost host;
	
	/**
	 * Old listener for handling commands
	 */
	private CommandListener savedListener;
	
	/**
	 * Constructor - initializes option list etc.
	 * 
	 * @param items The choice options
	 */
	public DropDownChoice(final Object[] items) {
		super(new DockLayout());
		setGap(0, 0);
		add(selectedLabel);
		requestPreferredSize();
		
		optionList.setGap(0, 0);
		optionList.requestPreferredSize();
		
		for (int i = 0; i < items.length; i++) {
			final ValueItem itm = new ValueItem(items[i]);
			optionList.add(itm);
		}
		
		optionList.addActionListener(new ModelListener(this));
		// The label starts on the first option, so the items array must not be empty.
		selectedLabel.setParent((ValueItem) optionList.children[0]);
		// This runs after the label is added and measured, so the popup height is based on the
		// label's height. Four rows of a 16-pixel label give 64.
		setVisibleRows(4);
		
		changeListeners = new Vector();
	}

	/**
	 * Sets visible status. If the choice is taken out of view while its popup
	 * is open, the popup is hidden.
	 * 
	 * @param visible whether the choice is visible or not
	 */
	public final void setVisible(final boolean visible) 
	{
		// A popup left open while the choice is hidden is closed first.
		if (popupOpen && manager != null && popup != null && visible == false) {
			restoreCommands();
			popupOpen = false;
			popup.hide();
			manager.setCurrentIndex(0);						
		}
			
		super.setVisible(visible);
	}
	
	/**
	 * If no popup is open, it is opened; when the popup is open it is
	 * closed, the selected option displayed and all listeners notified.
	 */
	protected final boolean handleKeyReleased(final Triple key) 
	{
		// Every key release toggles the popup and is always consumed.
		if (popupOpen) {
			restoreCommands();
			closePopup();
		} else {
			openPopup();
		}
		
		return true;
	}	
	
	/**
	 * Opens the popup, or closes it when it is already open.
	 */
	protected final boolean handlePointerPressed(final InputEvent event) 
	{
		// Only event type 8 acts. Opening reports the event as handled; closing does not.
		if (event.type == 8) {
			if (popupOpen == false) {
				openPopup();
				return true;
			} else {
				restoreCommands();
				closePopup();
				return false;
			}
		}	
		
		return false;
	}
	
	/**
	 * Closes and hides the popup, setting the newly selected value as a 
	 * parent of the current label.
	 */
	private void closePopup() 
	{
		// The focused option becomes the shown value. Listeners are told after the popup is
		// hidden.
		final ValueItem selected = (ValueItem) optionList.getFocusedChild();
		selectedLabel.setParent(selected);
		popupOpen = false;
		popup.hide();
		manager.setCurrentIndex(0);
		notifyListeners();
	}

	/**
	 * Returns the index of the focused option, or -1 if there is none.
	 */
	public final int getSelectedIndex() 
	{
		// Returns -1 when no option is focused.
		for (int j = 0; j < optionList.childCount; j++) {
			if (optionList.children[j] == optionList.focusedChild) {
				return j;
			}				
		}
		
		return -1;
	}
	
	public final Object getSelectedValue() 
	{
		return optionList.focusedChild;
	}
	
	/**
	 * Selects the item at the given index in the option list as the 
	 * focused child.
	 * 
	 * @param index index of the option to mark as selected
	 */
	public final void setSelectedIndex(final int index) 
	{
		if (index >= 0 && index < optionList.getChildCount()) {
			optionList.setFocus(optionList.getChildren()[index]);			
			selectedLabel.setParent((ValueItem) optionList.getFocusedChild());
		}
	}
	
	/** 
	 * Sets the number of visible rows in the popup.
	 * 
	 * @param numRows Number of rows visible in the popup
	 */
	public final void setVisibleRows(final int numRows) 
	{
		// The height is computed once from the label's current height. A later font change does
		// not update it until this is called again.
		popupHeight = selectedLabel.getPreferredHeight() * numRows;		
	}
	
	/**
	 * Opens the popup below the choice, replacing the host's commands
	 * with the cancel command while it is shown.
	 */
	protected final void openPopup() 
	{
		// The host's listener and commands are saved and removed, so only Cancel shows while the
		// popup is open. restoreCommands reverses this.
		host = ((Component) this).getManager().getCanvas();
		savedListener = host.getCommandListener();
		savedCommands = host.getCommands(host.getCurrentPanel());
		for (int i = 0; i < savedCommands.size(); i++) {
			host.removeCommand((Command) savedCommands.elementAt(i));
		}
		
		host.setCommandListener(this);
		host.addCommand(host.getCurrentPanel(), cancelCommand);
		
		// The popup is built once and reused on later opens.
		if (popup == null) {
			popup = new SyncAwareList(this);
			popup.setLayout(new VerticalLayout((byte) 0));
			popup.setGap(0, 0);
			optionScroll = new ScrollPane(optionList);
			popup.addAt(optionScroll, 100);
			popup.requestPreferredSize();
		}
		
		popupOpen = true;
		// The popup is placed directly below the choice, with the choice's width.
		popup.showAt(((Component) this).getManager(), this, 0, super.height, super.width, popupHeight, true);
		// Scrolls so that the current selection is visible in the popup.
		if (selectedLabel.getParent3() != null) {
			optionScroll.scrollTo(selectedLabel.getParent3().getY(), 16);
		}
	}
	
	/**
	 * Notifies all listeners interested in the choice.
	 */
	protected void notifyListeners() 
	{
		for (int i = 0; i < changeListeners.size(); i++) {			
			((ItemActionListener) changeListeners.elementAt(i)).handleButtonPress(this);
		}
	}
	
	/**
	 * Allows listeners interested in drop down choice item clicks to register.
	 */
	public final void addChangeListener(final ItemActionListener listener) 
	{
		changeListeners.addElement(listener);
	}
	
	/**
	 * Sets the component color for the DropDownChoice and the corresponding popup.
	 */
	public final void setColorRecursive(final int colorID, final int color) 
	{
		super.setColorRecursive(colorID, color);
		if (popup != null) {
			popup.setColorRecursive(colorID, color);
		}
	}
	
	/**
	 * Set value label color
	 */
	public void setColor(final int colorID, final int color) 
	{
		super.setColor(colorID, color);
		selectedLabel.setColor(colorID, color);
	}
	
	/**
	 * Sets the user defined choice item width and height
	 * 
	 * @param width the preferred width for the choice item
	 */
	public final void setItemWidth(final int width) 
	{
		// Each row is one font height plus 2, like text lines. The font must already be set.
		selectedLabel.setPreferredSize(width, super.font.getHeight() + 2);		
		for (int i = 0; i < optionList.childCount; i++) {
			optionList.children[i].setPreferredSize(width, super.font.getHeight() + 2);
		}
	}
	
	/**
	 * Closes the popup when user presses the cancel button. 
	 */
	public void commandAction(final Command cmd, final Displayable canvas) 
	{
		// Only Cancel is registered while the popup is open, so any command here closes it.
		// Commands are restored before hiding.
		restoreCommands();
		if (popupOpen) {
			popupOpen = false;
			popup.hide();
			manager.setCurrentIndex(0);
		}			
	}
	
	private void restoreCommands() 
	{
		// Relies on host, savedCommands and savedListener, which openPopup sets.
		host.removeCommand(host.getCurrentPanel(), cancelCommand);
		for (int i = 0; i < savedCommands.size(); i++) {
			host.addCommand(host.getCurrentPanel(), (Command) savedCommands.elementAt(i));
		}
		host.setCommandListener(savedListener);
	}
	
	/**
	 * Propagate font change
	 */
	public final void setFont(final AbstractFont font) 
	{
		super.setFont(font);
		
		if (optionList != null) {
			optionList.setFont(font);
		}		
		
		if (selectedLabel != null) {
			selectedLabel.setFont(font);
		}
	}
	
	/**
	 * Gives package-level access to the private close.
	 */
	static void closePopupOf(final DropDownChoice choice) 
	{
		choice.closePopup();
	}
	
	static void restoreCommandsOf(final DropDownChoice choice) 
	{
		choice.restoreCommands();
	}
}
