package unnamed;

/**
 * Menu item to choose Multiselect or Group Select
 */
public final class SelectModeItem extends Component {
	
	/** The screen to which mode choice is notified */
	private InboxList listener;
	/**
	 * The trailing spaces are part of the values. getSelectedMode compares against these exact
	 * strings, so both places must change together.
	 */
	private String[] modeNames = new String[] { "Multi Select  ", "Group Select  "};
	
	/** Drop down holding the mode choices */
	private DropDownChoice modeChoice;
	
	public SelectModeItem(final InboxList listener) {
		this.listener = listener;
		
		// Setup layout and colors
		setLayout(new VerticalLayout((byte) 0));
		setColor(7, 0xFFFFFF);
		setColor(6, 0x000000);
				
		modeChoice = new MenuItemHost(this, modeNames);
		modeChoice.setColorRecursive(2, 0xFFFFFF);		
		modeChoice.setColorRecursive(3, 0x000000);		
		modeChoice.requestPreferredSize();		
		add(modeChoice);
		requestPreferredSize();
	}	

	/**
	 * Only an interactive item can take the focus.
	 */
	public final void setInteractive(final boolean interactive)
	{
		setFocusable(interactive);
	}

	public final void setSelectedIndex(final int selected) 
	{
		modeChoice.setSelectedIndex(selected);
	}
	
	/**
	 * Multi Select maps to 2, Group Select to 3, and any other value to 1.
	 */
	public final int getSelectedMode() 
	{
		final String selectedMode = (String) ((ValueItem) modeChoice.getSelectedValue()).getValue();
		if (selectedMode.equals("Multi Select  ")) {
			return 2;
		} else if (selectedMode.equals("Group Select  ")) {
			return 3;
		} else {
			return 1;
		}
	}
	
	public final void setFont(final AbstractFont font) 
	{
		super.setFont(font);
		// modeChoice is null until the constructor assigns it.
		if (modeChoice != null) {
			modeChoice.setFont(font);
		}
	}
	
	static InboxList getListener(final SelectModeItem item) 
	{
		return item.listener;
	}
	
}
