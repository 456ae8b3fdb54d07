/*
 * Builds a panel with a non-focusable heading above a scrollable vertical list holding one label
 * item per given string, and registers the panel with the canvas host. Each item reports back to
 * this screen both as a value listener and through its own InputStateMachine. Both the onEvent
 * path (value 2 only) and handleButtonPress call the controller's openSelectedOption, which can
 * then read getSelectedIndex and getString. onResult applies a new font to the whole tree and
 * re-requests sizes.
 */
package unnamed;

/** 
 * Menu which displays various options to the user.
 */
public final class OptionsScreen extends LayerPanel implements Callback, EventHandler, ItemActionListener {
	
	/** Screen heading */
	private LabelItem header;

	/** The option list */
	private Component itemList;	
	
	/** The controller to which option selection is notified */
	private OptionsController listener;
	
	public OptionsScreen(final OptionsController controller, final String[] items) 
	{
		this.header = new LabelItem("AstraSync Options");
		header.setFocusable(false);
		getRootLayer().add(header);		
		this.itemList = new Component(new VerticalLayout((byte) 0));
		this.listener = controller;
		
		itemList.setColor(7, 0xFFFFFF);	
		
		// Each item gets its own state machine, whose listener is this screen, so events from
		// either route end up in onEvent or handleButtonPress.
		for (int i = 0; i < items.length; i++) {
			final LabelItem item = new LabelItem(items[i], 4);
			item.addValueListener(this);		
			item.setOwner(new InputStateMachine());
			item.getOwner().addListener(this);
			itemList.add(item);
		}
		
		final ScrollPane itemListScroll = new ScrollPane(itemList);
		getRootLayer().addAt(itemListScroll, 100);				
		
		// Colours are set recursively first and the header's own colours after, so the recursive
		// call cannot overwrite the header's colours.
		setColorRecursive(2, 0xFFFFFF);
		header.setColor(7, 0x316BC6);
		header.setColor(6, 0xFFFFFF);
		getRootLayer().requestPreferredSize();		
		requestPreferredSize();
		((GameCanvasHost) AppController.getCanvasHost()).addPanel(this, 7);
	}
	
	/**
	 * Out-of-range indexes, including the -1 that getSelectedIndex returns when nothing is
	 * focused, give an empty string instead of an exception.
	 */
	public final String getString(final int index) 
	{
		final Component[] labels = itemList.getChildren();
		if (index >= 0 && index < itemList.getChildCount()) {
			return ((LabelItem) labels[index]).getLabel();
		}
		
		// Default
		return new String("");
	}
	
	/**
	 * Linear scan for the first focused child; an empty list or no focused item gives -1.
	 */
	public final int getSelectedIndex() 
	{
		final Component[] items = itemList.getChildren();
		int i = 0;
		boolean found = false;
		
		while (found == false && i < itemList.getChildCount()) {			
			if (items[i].isFocused()) {
				found = true;
			} else {
				i++;
			}
		}
		
		return found == true ? i : -1;
	}
	
	public final void onEvent(final ValueHolder eventObject) 
	{
		if (eventObject.value == 2) {
			listener.openSelectedOption();
		}
	}
	
	public final void onResult(final AbstractFont font) 
	{
		// The font is set before sizes are requested from the inner list outward, so each
		// measurement uses the new font.
		setFontRecursive(font);
		itemList.requestPreferredSize();
		getRootLayer().requestPreferredSize();
		requestPreferredSize();
		
		// Re-layout the header
		header.relayout();
	}		
	
	/**
	 * @see ItemActionListener.handleButtonPress()
	 */
	public final boolean handleButtonPress(final Component item) 
	{
		// Notify the listener about user opting for an option
		listener.openSelectedOption();
		
		return false;
	}
	
	/**
	 * All three capability queries return false for this screen.
	 */
	public final boolean canOpenMessage() 
	{
		return false;
	}

	public final boolean canShowMenu() 
	{
		return false;
	}
	
	public final boolean canRefresh() 
	{
		return false;
	}	
}
