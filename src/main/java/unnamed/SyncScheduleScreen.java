/*
 * Builds five label-and-widget rows for the peak schedule and converts between stored numbers and
 * widget state: times as minutes since midnight held in TimeValue milliseconds, intervals as
 * minutes mapped to seven fixed choice indexes, and peak days as one bit per day. populate must
 * run before save or resizeRows do any work, since it creates every widget and the rows vector
 * those methods read. Each label is sized to a column width derived from the screen width, and
 * resizeRows reapplies it.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Settings screen for the server peak schedule: start and end time, peak days, and the check
 * interval inside and outside the peak. populate copies AccountSettings into the widgets, and
 * save copies them back.
 */
public final class SyncScheduleScreen extends BaseScreen {
    /**
     * These widgets are created by populate and read back by save; they stay null until populate
     * runs.
     */
    private DropDownChoice peakCheckChoice;
    private DropDownChoice offPeakCheckChoice;
    private CheckBoxGroup peakDaysList;
    private TimeValue peakStartTime;
    private TimeValue peakEndTime;
    private int peakStartMinutes = 0;
    private int peakEndMinutes = 0;
    
    // Label items whose width is recomputed on resize
    private Vector rows = null;

    /**
     * One empty array is shared by getWarnings and getChoices, so both return no entries.
     */
    private String[] labels = new String[0];

    public final String[] getWarnings() {
        return labels;
    }
    
    public final String[] getChoices() {
        return labels;
    }

    protected final String getTitle() {
		return "Sync Schedule";
	}

    public SyncScheduleScreen(AccountSettings settings) {
		super(settings);
		((GameCanvasHost) AppController.getCanvasHost()).addPanel(this, 27);
	}
    
    // Get the minute value (since midnight 12:00am (0-1439)) for the given TimeValue; out-of-range values give 0.
    private static int minutesOfDay(TimeValue t) 
    {
    	int retVal = 0;
    	// getTime is taken as milliseconds since midnight, as createTimeField stores it; for
    	// example 32,400,000 ms becomes 32,400 s and then 540 minutes.
    	long millis = t.getTime();
    	long seconds = millis / 1000;
    	long minutes = seconds / 60;
    	
    	// Verify the range and return
    	if(minutes < 0 || minutes > 1439)
    	{
    		retVal = 0;
    	}
    	else
    	{
    		retVal = (int) minutes;
    	}
    	
    	return retVal;
    }

    /**
     * Builds a sync interval choice list preselected for the given number of minutes
     * (-1 is direct push, 0 is manual).
     */
    private DropDownChoice createChoiceList(int minutesBetweenSyncs) {
        // The order of these labels fixes the index mapping used here and in choiceToMinutes, so
        // reordering them changes what is saved.
        DropDownChoice dropDown = new ModelDirtyChoice(this, new String[] {
        		"Direct Push",
        	    "2 minutes",
        	    "5 minutes",
        	    "15 minutes",
        	    "30 minutes",
        	    "1 hour",
        	    "Manually"
        });
        
        ((Component) dropDown).setDecorator(new RoundBorder(3238854, 5921632));

        // Values between the listed steps round up to the next one: 10 minutes selects index 3,
        // "15 minutes"; anything above 30, such as 45, selects index 5, "1 hour", and is saved
        // back as 60.
        if (minutesBetweenSyncs == -1) {
        	dropDown.setSelectedIndex(0);
        } else if (minutesBetweenSyncs == 0) {
        	dropDown.setSelectedIndex(6);
        } else if (minutesBetweenSyncs <= 2) {
        	dropDown.setSelectedIndex(1);
        } else if (minutesBetweenSyncs <= 5) {
        	dropDown.setSelectedIndex(2);
        } else if (minutesBetweenSyncs <= 15) {
        	dropDown.setSelectedIndex(3);
        } else if (minutesBetweenSyncs <= 30) {
        	dropDown.setSelectedIndex(4);
        } else {
        	dropDown.setSelectedIndex(5);
        }
        return dropDown;
    }
    
    // Create the Time Field
    private TimeValue createTimeField(int inputTime)
    {
    	TimeValue tf = new ModelDirtyCommand(this, settings);
    	tf.setDecorator(new RoundBorder(3238854, 5921632));
    	// Set the value
	   long millis = inputTime * 60L * 1000L;
	   // The minutes are multiplied as long values, so 540 minutes gives 32,400,000 ms, which
	   // minutesOfDay turns back into 540.
	   tf.setTime(millis);
    	
    	return tf;
    }
    
	public final void populate(AccountSettings settings) {
        // A fresh rows vector and an emptied ui let populate run again without leaving old rows or
        // labels behind.
        rows = new Vector();
        ui.removeAll();
        // Every label in the five rows gets this same width so the widgets after them line up.
        int textColumnWidth = computeColumnWidth();

        // ------
    	Component row_peakStart = new Component(new FlowLayout());
        Component l_peakStart = new TextItem("Server peak start");
        l_peakStart.setPreferredSize(textColumnWidth, l_peakStart.getPreferredHeight());
        rows.addElement(l_peakStart);
        // Each row is label then widget; the label is also kept in rows so resizeRows can resize
        // it later.
        BaseScreen.addToRow(row_peakStart, l_peakStart, false);
        
        // Determine the checked value of the time picker
        peakStartMinutes = settings.syncSchedule.getPeakStart();
        peakStartTime = createTimeField(peakStartMinutes);
        row_peakStart.addAt(peakStartTime,100);  
        row_peakStart.requestPreferredSize();
    	ui.add(row_peakStart);

        // ------
    	Component row_peakEnd = new Component(new FlowLayout());
        Component l_peakEnd = new TextItem("Server peak end");
        l_peakEnd.setPreferredSize(textColumnWidth, l_peakEnd.getPreferredHeight());
        rows.addElement(l_peakEnd);
        BaseScreen.addToRow(row_peakEnd, l_peakEnd, false);
        
        peakEndMinutes = settings.syncSchedule.getPeakEnd();
        peakEndTime = createTimeField(peakEndMinutes);
        row_peakEnd.addAt(peakEndTime,100);  
        row_peakEnd.requestPreferredSize();
    	ui.add(row_peakEnd);

        // ------        
    	Component row_peakDays = new Component(new FlowLayout());
        Component l_peakDays = new TextItem("Server peak days");
        l_peakDays.setPreferredSize(textColumnWidth, l_peakDays.getPreferredHeight());
        rows.addElement(l_peakDays);
        BaseScreen.addToRow(row_peakDays, l_peakDays, false);
        
        // Peak days are a bit mask: Sunday is 0x40, Monday to Saturday are 0x01 to 0x20.
        int currentPeakDays = settings.syncSchedule.getPeakDaysOfWeek();
        DirtyChoiceList dcl = new DirtyChoiceList(this, new String[] {
				"Sunday",
        		"Monday",
        	    "Tuesday",
        	    "Wednesday",
        	    "Thursday",
        	    "Friday",
        	    "Saturday"
        });
        dcl.setDecorator(new RoundBorder(3238854, 5921632));

		// Each set bit selects its matching list index, so a mask of 17 (0x01 and 0x10) checks
		// Monday and Friday.
		if ((currentPeakDays & 0x40) == 64) {
			dcl.select(0);
		}
		if ((currentPeakDays & 1) == 1) {
			dcl.select(1);
		}
		if ((currentPeakDays & 2) == 2) {
			dcl.select(2);
		}
		if ((currentPeakDays & 4) == 4) {
			dcl.select(3);
		}
		if ((currentPeakDays & 8) == 8) {
			dcl.select(4);
		}
		if ((currentPeakDays & 0x10) == 16) {
			dcl.select(5);
		}
		if ((currentPeakDays & 0x20) == 32) {
			dcl.select(6);
		}

        dcl.requestPreferredSize();
        peakDaysList = dcl;
        row_peakDays.addAt(peakDaysList, 100);
        row_peakDays.requestPreferredSize();
    	ui.add(row_peakDays);

        // ------        
        Component row_peakCheck = new Component(new FlowLayout());
        Component l_peakCheck = new TextItem("Server peak check");
        l_peakCheck.setPreferredSize(textColumnWidth, l_peakCheck.getPreferredHeight());
        rows.addElement(l_peakCheck);
        BaseScreen.addToRow(row_peakCheck, l_peakCheck, false);
        // Both interval rows use createChoiceList, so the peak and off-peak intervals offer the
        // same seven choices.
        peakCheckChoice = createChoiceList(settings.syncSchedule.getPeakSync());
        row_peakCheck.addAt(peakCheckChoice,100);  
        row_peakCheck.requestPreferredSize();
    	ui.add(row_peakCheck);

    	// ------
        Component row_offPeakCheck = new Component(new FlowLayout());
        Component l_offPeakCpeakCheck = new TextItem("Server off-peak check");
        l_offPeakCpeakCheck.setPreferredSize(textColumnWidth, l_offPeakCpeakCheck.getPreferredHeight());
        rows.addElement(l_offPeakCpeakCheck);
        BaseScreen.addToRow(row_offPeakCheck, l_offPeakCpeakCheck, false);
        offPeakCheckChoice = createChoiceList(settings.syncSchedule.getOffPeakSync());
        row_offPeakCheck.addAt(offPeakCheckChoice,100);  
        row_offPeakCheck.requestPreferredSize();
    	ui.add(row_offPeakCheck);

        // ----
        setColorRecursive(2, 0xFFFFFF);
        refreshLayout();
    }

    /**
     * Inverse of createChoiceList for the listed steps: index 0 gives -1, index 6 gives 0, and any
     * other index also falls through to 0.
     */
    private static int choiceToMinutes(DropDownChoice choice) {
        switch (choice.getSelectedIndex()) {
        case 0:
        	return -1;
        case 1:
        	return 2;
        case 2:
        	return 5;
        case 3:
        	return 15;
        case 4:
        	return 30;
        case 5:
        	return 60;
        case 6:
        default:
        	return 0;
        }
    }

    public final void save(AccountSettings settings) {
        // The interval choices and peak days are written first, then the two times converted back
        // to minutes.
        settings.syncSchedule.setPeakSync(choiceToMinutes(peakCheckChoice));
        settings.syncSchedule.setOffPeakSync(choiceToMinutes(offPeakCheckChoice));
        int peakDays = 0;
        if (peakDaysList.isSelected(0)) {
        	// Plain assignment is enough for Sunday because peakDays is still 0 here; Monday and
        	// Friday checked give 1 | 0x10 = 17, the same mask populate reads.
        	peakDays = 64;
        }
        if (peakDaysList.isSelected(1)) {
        	peakDays |= 1;
        }
        if (peakDaysList.isSelected(2)) {
        	peakDays |= 2;
        }
        if (peakDaysList.isSelected(3)) {
        	peakDays |= 4;
        }
        if (peakDaysList.isSelected(4)) {
        	peakDays |= 8;
        }
        if (peakDaysList.isSelected(5)) {
        	peakDays |= 0x10;
        }
        if (peakDaysList.isSelected(6)) {
        	peakDays |= 0x20;
        }
        settings.syncSchedule.setPeakDaysOfWeek(peakDays);
        settings.syncSchedule.setPeakStart(minutesOfDay(peakStartTime));
        settings.syncSchedule.setPeakEnd(minutesOfDay(peakEndTime));
    }

	protected final void resizeRows() 
	{
		// rows stays null until populate runs, so a resize before that does nothing.
		if (rows != null) {
			// The width is recomputed from the current screen width, so a narrower screen gives
			// narrower labels while each keeps its own height.
			int textColumnWidth = computeColumnWidth();
			for (Enumeration e = rows.elements(); e.hasMoreElements();) {
				Component row = (Component) e.nextElement();
				row.setPreferredSize(textColumnWidth, row.getPreferredHeight());
				row.requestPreferredSize();
			}
			ui.requestPreferredSize();
			repaint();
		}
	}
    
    private int computeColumnWidth() {
		int textColumnWidth = 0;
		// The margin follows the font height but is capped at 20; a font height of 14 gives 12.
		int iconMargin = Math.min(20, TitledFormScreen.fontInfo.getHeight() - 2);
    	// The wider of a day-name sample and a time sample sets the text width; the 12-hour sample
    	// is longer and adds three margins instead of two.
    	if(settings.twentyFourHourDisplay) {
			textColumnWidth = Math.max(
					TitledFormScreen.fontInfo.stringWidth("Wednesdayx")
							+ iconMargin,
					TitledFormScreen.fontInfo.stringWidth("24x:x59x")
							+ iconMargin * 2);
		} else {
			textColumnWidth = Math.max(
					TitledFormScreen.fontInfo.stringWidth("Wednesdayx")
							+ iconMargin,
					TitledFormScreen.fontInfo.stringWidth("12x:x59xpmx")
							+ iconMargin * 3);
		}
		// The result is the screen width left after that text width and two 15-pixel gaps; a width
		// of 240 with a text width of 100 gives 110.
		int availWidth = getWidth() - textColumnWidth - 15 - 15;
		return availWidth;
	}
}
