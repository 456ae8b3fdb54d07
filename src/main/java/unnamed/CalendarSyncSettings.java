package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;

/** Menu page for selecting calendar preferences.
 */
public final class CalendarSyncSettings extends BaseScreen implements ActionListener
    {

	// Options for sync period
	private String [] periodLabels = 
	                        {
			                "Two Weeks",
			                "One Month",
			                "Three Months",
			                "Six Months",
			                "All"
	                        };

	private DropDownChoice periodChoice;
	private DropDownChoice deviceChoice;

	private String[] deviceNames;
	
	private CheckBoxItem attendeesToggle;
	
	private boolean resyncRequired = false;
	
	private Vector rowItems = null;

	private HighlightButton moreInfoLink;
	

	// -- Constructor --

	/** Instantiate a new calendar options screen object. 
	 * @param source settings model that this screen belongs to.
	 */
	public CalendarSyncSettings(final AccountSettings source)
	    {
		// Registers this screen as a panel of the main menu controller. The main screen must
		// already be a GameCanvasHost.
		super(source);
		((GameCanvasHost) AppController.getCanvas()).addPanel(this, 29);
		}


	// -- ContainerPanel implementation --

	/** Get the title of the options tab, which forms the menu title.
	 * @return title to display for menu item.
	 */
	protected final String getTitle()
		{
		return "Calendar Settings";
		}


	// -- Model integration methods  --

	/** Update the display layout based on the account settings.
	 * @param model settings to use to generate panel.
	 */
	public final void populate(final AccountSettings model)
	    {
		// Clear the existing layout.
		ui.removeAll();
		// rowItems is rebuilt on every populate, so relayoutItems() resizes only items of the
		// current layout.
		rowItems = new Vector();
		
		// Retrieve the collection parameters.
		final SyncRecord collection = model.findCollectionByType(2);
		// An empty stored calendar name is shown as "Device Default". save() turns that label back
		// into an empty string.
		String devicePrefMenuName = null;
		if(StringUtil.isEmpty(model.calendarListSelected)) {
			devicePrefMenuName = "Device Default";
		} else {
			devicePrefMenuName = model.calendarListSelected;
		}
		
		final Component warning;

		// Determine the column format, based upon display size.
		final int col1width = (int) Math.floor (((Displayable)AppController.getCanvas()).getWidth() / 2);
		// Room for the label left of the period choice: screen width minus the width of "Three
		// Months" plus three X's, minus 30 pixels. relayoutItems() later recomputes this width
		// with a different sample string.
		final int innerWidth = getWidth() - TitledFormScreen.fontInfo.stringWidth ("Three Months" + "XXX") - 30;
		final Component topLevel;

		final TextItem warning0 = new TextItem("All future appointments are synced by default.");
		BaseScreen.addComponent(this.ui, warning0, false);
		
		final Component periodWhole = new Component(new FlowLayout());
		final TextItem warning1;
		(warning1 = new TextItem ("Synchronize appointments in the last:")).setPreferredSize(innerWidth
				, warning1.getPreferredHeight());
		// Items in rowItems have their width reset on every relayout.
		rowItems.addElement(warning1);
		BaseScreen.addComponent(periodWhole, warning1, false);
		
		periodChoice = new ModelDirtyChoice(this, periodLabels);
		((Component) periodChoice).setDecorator( new RoundBorder( 0x316BC6, 0x5A5B60));
		// Maps the stored priority code to a choice index: 0 is All (4), 4 to 7 are Two Weeks to
		// Six Months (0 to 3). Codes 1 to 3, and any other value, leave the choice's current
		// selection unchanged.
		switch (collection.getPriority()) {
			case(0):
				periodChoice.setSelectedIndex(4);
				break;
			case(1):
			case(2):
			case(3):
				break;
			case(4):
				periodChoice.setSelectedIndex(0);
				break;
			case(5):
				periodChoice.setSelectedIndex(1);
				break;
			case(6):
				periodChoice.setSelectedIndex(2);
				break;
			case(7):
				periodChoice.setSelectedIndex(3);
				break;
		}
		periodWhole.addAt(this.periodChoice, 100);
		periodWhole.requestPreferredSize();
		this.ui.add(periodWhole);
		
		final TextItem blankZero = new TextItem("\r\n");
		BaseScreen.addComponent(this.ui, blankZero, false);
		
		topLevel = new Component();
		topLevel.setDecorator (new BorderedBox (1, 0, 0));
		warning = new TextItem("WARNING:");
		BaseScreen.addComponent(topLevel, warning, false);

		final TextItem warning2 = new TextItem ("Before enabling the following option ensure you have removed all CICAL service books from your device.");
		rowItems.addElement (warning2);
		BaseScreen.addComponent (topLevel, warning2, false);
		
		final Component helpLine = new Component(new CenteredRowLayout());
		this.moreInfoLink = new HighlightButton("More Information", this);
		helpLine.add(this.moreInfoLink);
		helpLine.requestPreferredSize();
		topLevel.add(helpLine);
		this.attendeesToggle = new DirtyOnChangeItem(this, "Synchronize meeting attendees", (byte) 0);
		this.attendeesToggle.setChecked (model.syncEventAttendees);
		topLevel.add(this.attendeesToggle);
		topLevel.requestPreferredSize();
		this.ui.add(topLevel);
		
		final TextItem blankOne = new TextItem("\r\n");
		BaseScreen.addComponent(this.ui, blankOne, false);
		
		// Prepare the calendar lookup table.
		if ( (AccountSettings.calendarNames == null) || (AccountSettings.calendarNames.length == 0) )
		    {
		    // With no device calendar list, the choice holds only the current preference. It is
		    // then never empty, and save() can index it.
		    this.deviceNames = new String [] { devicePrefMenuName };
		    }
	    else
	        {
            this.deviceNames = AccountSettings.calendarNames;
	        }
		
		TextItem deviceDescr;
		(deviceDescr = new TextItem ("Please select which device calendar you would like AstraSync to synchronize.  AstraSync will shutdown after changing this option")).setPreferredSize(
				col1width,
				deviceDescr.getPreferredHeight() );
		BaseScreen.addComponent(this.ui, deviceDescr, false);
		
		this.deviceChoice = new ModelDirtyChoice (this, this.deviceNames);
		((Component) this.deviceChoice).setDecorator( new RoundBorder( 0x316BC6, 0x5A5B60));
		
		//Select the current device for synchronization, based on string
		for(int i = 0; i < this.deviceNames.length; ++i) {
			// Matching ignores case. If no name matches, no index is set here.
			if (this.deviceNames[i].equalsIgnoreCase(devicePrefMenuName)) {
				this.deviceChoice.setSelectedIndex(i);
				break;
			}
		}
		
		//FORM ASSEMBLY AND PRESENTATION
		BaseScreen.addComponent(this.ui, this.deviceChoice, true);

		// Color option lines correctly.
		this.setColorRecursive (2, 0xFFFFFF );
		this.refreshLayout();
		
		// Set after setColorRecursive() so that the recursive white colouring does not replace the
		// red label colour.
		warning.setColor (6, 0xFF0000);
		
		// done
		return;
		}


	/** Get the collection priority code for the selected sync period.
	 *  The codes are not sequential.
	 * @return collection priority code for the selected period.
	 */
	private int getSyncPeriodCode()
	    {
		final int code;
		// Inverse of the mapping in populate(): index 1 to 3 give 5 to 7, index 4 gives 0. Index 0
		// and any other index, including none selected, give 4 (Two Weeks).
		switch (this.periodChoice.getSelectedIndex())
		{
			case(1):
				code = 5;
				break;
			case(2):
				code = 6;
				break;
			case(3):
				code = 7;
				break;
			case(4):
				code = 0;
				break;
			default:
				code = 4;
		}
		return code;
		}


	/** Save the current form values to the account settings model.
	 *  Once saved the state of the model is not dirty.
	 * @param model settings to set attributes on (non-null).
	 */
	public final void save(final AccountSettings model)
	    {
		// Save collection information.
		final SyncRecord collection = model.findCollectionByType(2);
		collection.setPriority(this.getSyncPeriodCode());

		// Save attendee details.
		model.syncEventAttendees = this.attendeesToggle.isChecked();
		
		// Save selected calendar.
		String devicePrefMenuName = null;
		// Relies on the device choice having a selection within deviceNames.
		devicePrefMenuName = this.deviceNames[this.deviceChoice.getSelectedIndex()];
		if (devicePrefMenuName.equalsIgnoreCase("Device Default")) {    // Set this to blank.
			devicePrefMenuName = "";
		}
		// The calendar value has changed: store it and raise the flag.
		if ((model.calendarListSelected == null) || (!devicePrefMenuName.equals(model.calendarListSelected)))
		    {
			model.calendarListSelected = devicePrefMenuName;
			AccountSettings.logEnabled = true;
		    }

		// All done.
		this.setDirty (false);
		return;
		}

	/** Build the warnings to show before the settings are saved.
	 * @return warning messages, possibly empty.
	 */
	public final String[] getWarnings() {
		Vector warnings = new Vector();
		final SyncRecord calendar = this.settings.findCollectionByType(2);
		// periodChoice is null until populate() has run, and the period warning is then skipped.
		// Codes 0, 6 and 7 are All, Three Months and Six Months.
		if (this.periodChoice != null) {
			switch(getSyncPeriodCode()) {
			case(0):
			case(6):
			case(7):
				// Attach message.
				warnings.addElement("If you have thousands of past events, these will all "
				                  + "be synced to the client and may cause performance issues. "
				                  + "Synchronizing more than one month of calendar data is not recommended.");
				break;
			default:
				break;
			}
		}
		
		
		// If the collection already exists and the settings change, warn the user.
		if (calendar.isActive()) {
			this.resyncRequired = false;
			if ((this.periodChoice != null) && (this.settings.findCollectionByType(2).getPriority() != this.getSyncPeriodCode()))
			    {
				warnings.addElement("Syncing appointments from a different time period "
								  + "will automatically reset and download the calendar "
								  + "collection.");
				this.resyncRequired = true;
	            }
			if ((attendeesToggle != null) && (settings.syncEventAttendees != attendeesToggle.isChecked())) {
				warnings.addElement("Changing the \"Synchronize meeting attendees\" setting "
								  + "will automatically reset and download the calendar "
								  + "collection.");
				this.resyncRequired = true;
			}
			// Warn about slow deletion for the calendar collection.
            if (calendar.getName().equals("Calendar"))
                {
				try
				    {
					if ( AppController.getOptionsController().hasManyEvents() )
					    {
						warnings.addElement("Deleting a large number of calendar events may take hours. "); 
					    }
				    }
				catch (final CalendarException exception)
				    {
				    // A failed event check still produces a warning, carrying the exception text.
				    warnings.addElement (exception.getMessage());
				    }
                }
			String[] warningString = new String[warnings.size()];
			warnings.copyInto(warningString);
			return warningString;
		} else {
			this.resyncRequired = false;
			String[] warningString = new String[warnings.size()];
			warnings.copyInto(warningString);
			return warningString;
		}
		
	}
	
	/** Determine in a resync will be required if the user saves
	 *  the settings. Must be checked before the save occurs.
	 * @return true to indicate a resync will occur as a result
	 *         of the save.
	 */
	public final boolean isResyncRequired()
	    {
		 // Reflects the last getWarnings() call, so getWarnings() must run after the user's final
		 // changes.
		 return (this.resyncRequired);
		}
	
	/** Resize the layout to fit the screen width when repainted. */
	protected final void relayoutItems()
	    {
		// Present field values separated from labels.
		if (this.rowItems != null)
		    {
    		// textWidth is the panel width minus the width of "Save a copy" plus three X's, minus
    		// 30. For example, a 320 pixel panel and a 90 pixel sample give 320 - 90 - 30 = 200.
    		final int col2width = TitledFormScreen.fontInfo.stringWidth ("Save a copy" + "XXX");
    		final int textWidth = this.width - col2width - 30;
    
    		final Enumeration columns = this.rowItems.elements();
    		while (columns.hasMoreElements())
    			{
    			// Update the item to the new column width.
    			final Component next;
    			next = (Component) columns.nextElement();
    			next.setPreferredSize (textWidth, next.getPreferredHeight());
    			next.requestPreferredSize();
    			}
    		this.ui.requestPreferredSize();
    		this.repaint();
		    }
		return;
	    }
	
    // Button handler.
     public final void actionPerformed(final HighlightButton button)
        {
        // Only the "More Information" button is handled. Any other button is ignored.
        if (button == this.moreInfoLink)
            {
            AppController.showHelp(ErrorCodes.CODE_SYNC_MEETING_ATTENDEES);
            }
        return;
        }

	// -- End of CalendarSyncSettings --
	}
