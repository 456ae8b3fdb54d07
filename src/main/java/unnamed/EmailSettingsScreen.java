/*
 * Builds a settings form in which each row pairs a caption with a control initialised from
 * AccountSettings. save copies the control states back into an AccountSettings. getWarnings
 * compares the HTML and retrieval-period controls with the held settings and records whether a
 * reload is needed. The download path is changed through the folder browser, and onStatusUpdate
 * takes the new path text. The constructor registers the screen as panel 28, which onStatusUpdate
 * shows again.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;

/**
 * Settings form for the collection of type 0. Its controls exist only after populate, so
 * save, getWarnings and onStatusUpdate must not run before it.
 */
public final class EmailSettingsScreen extends BaseScreen implements ActionListener, PathPickListener {
	
	/**
	 * Six entries whose index maps to the priority of collection type 0; the order of the strings
	 * must match the switches in populate, save and getWarnings.
	 */
	private DropDownChoice retrievalPeriodChoice;
	private CheckBoxItem saveSentCopyCheckbox;
	private CheckBoxItem addressBookCheckbox;
	private DropDownChoice timeFormatChoice;
	private DropDownChoice rowLinesChoice;
	private CheckBoxItem signatureCheckbox;
	private ValidatedTextField signatureField;
	private CheckBoxItem confirmDeleteCheckbox;
	private TextItem downloadPathLabel;
	private CheckBoxItem htmlCheckbox;
	
	/**
	 * Collection of type 0 taken in populate; save and getWarnings branch on its isActive state.
	 */
	private SyncRecord account = null;
	/**
	 * Caption items whose widths onAdded resizes; it stays null until the first populate, which
	 * onAdded checks.
	 */
	private Vector settingItems = null;
	
	/**
	 * Added to the canvas in populate. The download path button and the menu both go through
	 * handleCommand with this command.
	 */
	public Command setDownloadPathCommand = new Command("Set Download Path", Command.SCREEN, 200);
	private HighlightButton downloadPathItem = null;
	/**
	 * Set by getWarnings when HTML or the period changed while the collection is active, and
	 * cleared by populate.
	 */
	private boolean reloadRequired = false;
	
	public EmailSettingsScreen(AccountSettings account) {
		super(account);
		
		// Created once, so every populate re-adds the same button, and actionPerformed can
		// recognise it by identity.
		downloadPathItem = new HighlightButton("Set Download Path", this);
		
		((GameCanvasHost)AppController.getCanvas()).addPanel(this, 28);
		
	}
	protected final String getTitle() {
		return "Email Settings";
	}
	public final void populate(AccountSettings settings) {
		
		// A fresh list on each fill stops onAdded from resizing captions that were removed.
		settingItems = new Vector();
		reloadRequired = false;
		
		account = settings.findCollectionByType(0);
		
		// Clears earlier rows so that calling populate again does not duplicate them.
		UI.removeAll();
		
		int labelWidth = TitledFormScreen.fontInfo.stringWidth("Save a copyXXX");
		// The caption width is the screen width minus the sample string's width minus 30. Example:
		// width 240 with a sample width of 80 gives 130. onAdded repeats this formula.
		int itemWidth = getWidth() - labelWidth - 30;
		
		((GameCanvasHost)AppController.getCanvas()).addCommand2(this, this.setDownloadPathCommand);
		
		// HTML enabled?
		{
			
			Component row = new Component(new FlowLayout());
						
			TextItem caption = new TextItem("Enable HTML support: ");
			caption.setPreferredSize(itemWidth, caption.getPreferredHeight());
			settingItems.addElement(caption);
			BaseScreen.addRow(row, caption, false);
						
			htmlCheckbox = new DirtyOnChangeItem(this, "Yes", (byte) 0);
			htmlCheckbox.setDecorator(new RoundBorder(3238854, 5921632));
			
			// Only true is applied; false leaves the checkbox in the state it was constructed
			// with.
			if (settings.htmlEnabled) {
				htmlCheckbox.setChecked(true);
			}
						
			row.addAt(htmlCheckbox, 100);
			
			row.requestPreferredSize();
			UI.add(row);
			
		}
		
		// Retrieve messages from last
		{
			
			Component row = new Component(new FlowLayout());
			
			TextItem caption = new TextItem("Retrieve messages from last: ");
			caption.setPreferredSize(itemWidth, caption.getPreferredHeight());
			settingItems.addElement(caption);
			BaseScreen.addRow(row, caption, false);
			
			// Index 5 ("All") pairs with priority 0 in every mapping.
			retrievalPeriodChoice = new ModelDirtyChoice(this, new String[] {
					"One day",
					"Three days",
					"One week",
					"Two weeks",
					"One month",
					"All"
			});
			
			((Component) retrievalPeriodChoice).setDecorator(new RoundBorder(3238854, 5921632));
						
			// Priority 1..5 maps to indices 0..4, and 0 ("All") maps to index 5. Unknown values
			// show index 3. save and getWarnings hold the reverse mapping and must agree.
			switch (settings.findCollectionByType(0).getPriority()) {
			case 2:
				retrievalPeriodChoice.setSelectedIndex(1);
				break;
			case 1:
				retrievalPeriodChoice.setSelectedIndex(0);
				break;
			case 5:
				retrievalPeriodChoice.setSelectedIndex(4);
				break;
			case 4:
				retrievalPeriodChoice.setSelectedIndex(3);
				break;
			case 3:
				retrievalPeriodChoice.setSelectedIndex(2);
				break;
			case 0:
				retrievalPeriodChoice.setSelectedIndex(5);
				break;
			default:
				retrievalPeriodChoice.setSelectedIndex(3);	// default to last 2 weeks
				break;
			}
			
			((Component) retrievalPeriodChoice).requestPreferredSize();
			
			row.addAt(retrievalPeriodChoice, 100);
			row.requestPreferredSize();
			UI.add(row);
			
		}
		
		// Confirm deletions
		{
			
			Component row = new Component(new FlowLayout());
			
			TextItem caption = new TextItem("Always confirm deletions: ");
			caption.setPreferredSize(itemWidth, caption.getPreferredHeight());
			settingItems.addElement(caption);
			BaseScreen.addRow(row, caption, false);
			
			confirmDeleteCheckbox = new DirtyOnChangeItem(this, "Yes", (byte) 0);
			confirmDeleteCheckbox.setDecorator(new RoundBorder(3238854, 5921632));
			
			if (settings.confirmDeletions) {
				confirmDeleteCheckbox.setChecked(true);
			}
			
			row.addAt(confirmDeleteCheckbox, 100);
			row.requestPreferredSize();
			UI.add(row);
			
		}
		
		// Save copy of sent messages
		{
			
			Component row = new Component(new FlowLayout());
			
			TextItem caption = new TextItem("Save copy of sent messages on the server:");
			caption.setPreferredSize(itemWidth, caption.getPreferredHeight());
			settingItems.addElement(caption);
			BaseScreen.addRow(row, caption, false);
			
			saveSentCopyCheckbox = new DirtyOnChangeItem(this, "Save Copy", (byte) 0);
			saveSentCopyCheckbox.setDecorator(new RoundBorder(3238854, 5921632));
			
			if (settings.savingInSent) {
				saveSentCopyCheckbox.setChecked(true);
			}
			
			row.addAt(saveSentCopyCheckbox, 100);
			row.requestPreferredSize();
			UI.add(row);
			
		}
		
		// Enable Address Book lookup
		{
			
			Component row = new Component(new FlowLayout());
			
			TextItem caption = new TextItem("Enable Address Book lookup when composing messages: ");
			caption.setPreferredSize(itemWidth, caption.getPreferredHeight());
			settingItems.addElement(caption);
			BaseScreen.addRow(row, caption, false);
			
			addressBookCheckbox = new DirtyOnChangeItem(this, "Enable", (byte) 0);
			addressBookCheckbox.setDecorator(new RoundBorder(3238854, 5921632));
			
			if (settings.enableAddressLookup) {
				addressBookCheckbox.setChecked(true);
			}
			
			row.addAt(addressBookCheckbox, 100);
			row.requestPreferredSize();
			UI.add(row);
			
		}
		
		// Number of lines for message rows
		{
			
			Component row = new Component(new FlowLayout());
			
			TextItem caption = new TextItem("Number of lines for message rows: ");
			caption.setPreferredSize(itemWidth, caption.getPreferredHeight());
			settingItems.addElement(caption);
			BaseScreen.addRow(row, caption, false);
			
			rowLinesChoice = new ModelDirtyChoice(this, new String[] {
					"Automatic",
					"1 line",
					"2 lines"
			});
			
			((Component) rowLinesChoice).setDecorator(new RoundBorder(3238854, 5921632));
						
			// Values 1..3 select indices 0..2; any other value leaves the initial selection in
			// place.
			switch (settings.messageRowDisplay) {
			case 2:
				rowLinesChoice.setSelectedIndex(1);
				break;
			case 3:
				rowLinesChoice.setSelectedIndex(2);
				break;
			case 1:
				rowLinesChoice.setSelectedIndex(0);
				break;
			}
			
			((Component) rowLinesChoice).requestPreferredSize();
			
			row.addAt(rowLinesChoice, 100);
			row.requestPreferredSize();
			UI.add(row);
			
		}
		
		// 	24 hour time display
		{
			
			Component row = new Component(new FlowLayout());
			
			TextItem caption = new TextItem("Time format:");
			caption.setPreferredSize(itemWidth, caption.getPreferredHeight());
			settingItems.addElement(caption);
			BaseScreen.addRow(row, caption, false);
			
			timeFormatChoice = new ModelDirtyChoice(this, new String[] {
					"24 hour",
					"12 hour"
			});
			
			((Component) timeFormatChoice).setDecorator(new RoundBorder(3238854, 5921632));
			
			// Index 0 is "24 hour", which save reads back as true.
			if (settings.twentyFourHourDisplay) {
				timeFormatChoice.setSelectedIndex(0);
			}
			else {
				timeFormatChoice.setSelectedIndex(1);
			}
			
			((Component) timeFormatChoice).requestPreferredSize();
			
			row.addAt(timeFormatChoice, 100);
			row.requestPreferredSize();
			UI.add(row);
			
		}
		
		// Download path
		{
			
			TextItem label = new TextItem("Download Path: ");
			label.requestPreferredSize();
			// Not focusable, so focus moves past the static label.
			label.setFocusable(false);
			UI.add(label);
			
			// This label's text is what save stores as downloadPath, and onStatusUpdate
			// replaces it.
			downloadPathLabel = new TextItem(settings.downloadPath);
			downloadPathLabel.setDecorator(new RoundBorder(3238854, 5921632));
			downloadPathLabel.requestPreferredSize();
			UI.add(downloadPathLabel);
			
			// The button gets its own centred row below the path text.
			Component pathRow = new Component(new CenteredRowLayout());
			pathRow.add(downloadPathItem);
			
			pathRow.requestPreferredSize();
			UI.add(pathRow);
			
		}
		
		// Add signature to outgoing messages
		{

			Component row = new Component(new FlowLayout());
			
			TextItem caption = new TextItem("Add signature to outgoing messages: ");
			caption.setPreferredSize(itemWidth, caption.getPreferredHeight());
			settingItems.addElement(caption);
			BaseScreen.addRow(row, caption, false);
			
			signatureCheckbox = new DirtyOnChangeItem(this, "Yes", (byte) 0);
			signatureCheckbox.setDecorator(new RoundBorder(3238854, 5921632));
			
			if (settings.signatureEnabled) {
				signatureCheckbox.setChecked(true);
			}
			
			row.addAt(signatureCheckbox, 100);
			row.requestPreferredSize();
			UI.add(row);
			
		}
		
		// Signature
		{
			
			TextItem caption = new TextItem("Email Signature: ");
			caption.setPreferredSize(itemWidth, caption.getPreferredHeight());
			settingItems.addElement(caption);
			// Unlike the other captions, this one goes straight into UI rather than a row, so the
			// text field follows it as a separate element.
			BaseScreen.addRow(UI, caption, false);
			
			// Created with empty text, then given the saved signature.
			this.signatureField = new DirtyItem(this, AppController.getMidlet(), "");
			signatureField.setText(settings.signature);
			((Component) signatureField).setDecorator(new RoundBorder(3238854, 5921632));
			((Component) signatureField).requestPreferredSize();
			UI.add(signatureField);
			
		}
		
		// Runs after every row is added, so the colour reaches all the controls built above.
		setColorRecursive(2, 16777215);
		this.refreshLayout();
		
	}
	/**
	 * Writes HTML support and the retrieval period only when the collection is not active; in the
	 * active case getWarnings checks those two instead. Every other field is always written. The
	 * dirty flag is cleared last.
	 */
	public final void save(AccountSettings newSettings) {
		
		// Retrieval period
		if (!account.isActive()) {
			newSettings.htmlEnabled = htmlCheckbox.isChecked();
			// The fallback 4 matches index 3, the default selection in populate. Example: index 5
			// ("All") gives 0.
			int period = 4;
			
			switch (retrievalPeriodChoice.getSelectedIndex()) {
			case 0:
				period = 1;
				break;
			case 1:
				period = 2;
				break;
			case 2:
				period = 3;
				break;
			case 3:
				period = 4;
				break;
			case 4:
				period = 5;
				break;
			case 5:
				period = 0;
				break;
			}
			
			newSettings.findCollectionByType(0).setPriority(period);
		}
		newSettings.confirmDeletions = confirmDeleteCheckbox.isChecked();
		newSettings.savingInSent = saveSentCopyCheckbox.isChecked();
		newSettings.enableAddressLookup = addressBookCheckbox.isChecked();
		// Index 0..2 maps to 1..3, the reverse of populate.
		int lineCount = 1;
		switch (rowLinesChoice.getSelectedIndex()) {
		case 0:
			lineCount = 1;
			break;
		case 1:
			lineCount = 2;
			break;
		case 2:
			lineCount = 3;
			break;
		}
		newSettings.messageRowDisplay = lineCount;
		if (timeFormatChoice.getSelectedIndex() == 0) {
			newSettings.twentyFourHourDisplay = true;
		}
		else {
			newSettings.twentyFourHourDisplay = false;
		}
		newSettings.signatureEnabled = signatureCheckbox.isChecked();
		newSettings.signature = ((TextFieldBase) signatureField).getText();
		// Reads the label rather than the old settings, so a path set through onStatusUpdate is
		// saved.
		newSettings.downloadPath = downloadPathLabel.getText();
		setDirty(false);
		
	}
	/**
	 * While the collection is active, this returns one message for each of the HTML and period
	 * settings that differs. Example: HTML was off, the box is now checked and the period is
	 * unchanged, giving one message and reloadRequired true. When the collection is inactive, it
	 * returns an empty array.
	 */
	public final String[] getWarnings() {
		
		if (account.isActive()) {
			
			Vector warnings = new Vector();
			// Reset on each call so a result from an earlier check does not persist.
			reloadRequired = false;
			
			if (settings.htmlEnabled != htmlCheckbox.isChecked()) {
				warnings.addElement("Changing the HTML support will automatically reset and download the email collection.");
				reloadRequired = true;
			}
		
			// Same index-to-period mapping as save. Keep the two identical, or every check
			// reports a change.
			int period = 4;
			switch (retrievalPeriodChoice.getSelectedIndex()) {
			case 0:
				period = 1;
				break;
			case 1:
				period = 2;
				break;
			case 2:
				period = 3;
				break;
			case 3:
				period = 4;
				break;
			case 4:
				period = 5;
				break;
			case 5:
				period = 0;
				break;
			}
			
			if (period != settings.findCollectionByType(0).getPriority()) {
				warnings.addElement("Retrieving messages from a different time period will automatically reset and download the email collection.");
				reloadRequired = true;
			}
			
			// The array length equals the number of changes found, so it is zero when nothing
			// changed.
			String[] w = new String[warnings.size()];
			warnings.copyInto(w);
			return w;
	
		}
		else {
			
			reloadRequired = false;
			return new String[0];
			
		}
		
	}
	
	public final boolean isReloadRequired() {
		return reloadRequired;
	}
	
	/**
	 * Returns true only for the download-path command, so callers can handle any other command
	 * themselves.
	 */
	public final boolean handleCommand(Command c) {
		
		if (c == setDownloadPathCommand) {
			FolderBrowser browser = AppController.getFolderBrowser();
			// Configures the browser and makes this screen its pick listener before switching to
			// screen 40.
			browser.setMode(1);
			browser.setTitle("Set Download Path");
			browser.setPickListener((PathPickListener) this);
			AppController.showScreen(40);
			return true;
		}
		
		return false;
		
	}
	public final void onStatusUpdate(String statusMessage) {
		
		// A non-empty path that differs from the label replaces the text and marks the form dirty;
		// an identical path leaves both alone.
		if (!StringUtil.isEmpty(statusMessage) && !statusMessage.equals(downloadPathLabel.getText())) {
			downloadPathLabel.setText(statusMessage);
			downloadPathLabel.requestPreferredSize();
			// Layout is redone after the size request so the new text length takes effect.
			downloadPathLabel.relayout();
			this.setDirty(true);
		}
		
		((GameCanvasHost)AppController.getCanvas()).show();
		((GameCanvasHost)AppController.getCanvas()).showPanel(28);
		// Runs whether or not the path changed, returning the display to panel 28 and the options
		// controller.
		AppController.getCanvas().setCommandListener(AppController.getOptionsController());
		
	}
	
	/**
	 * Does nothing before the first populate. Afterwards it recomputes caption widths from the
	 * current width.
	 */
	protected final void onAdded() {
		
		if (settingItems == null) return;
		
		int labelWidth = TitledFormScreen.fontInfo.stringWidth("Save a copyXXX");
		// Uses the width field with the same formula as populate.
		int itemWidth = width - labelWidth - 30;
		
		Enumeration elements = settingItems.elements();
		while (elements.hasMoreElements()) {
			Component c = (Component)elements.nextElement();
			c.setPreferredSize(itemWidth, c.getPreferredHeight());
			c.requestPreferredSize();
		}
		
		// Resizes the container after the captions so it accounts for their new widths.
		UI.requestPreferredSize();
		
		repaint();
		
	}
	public final void actionPerformed(HighlightButton button) {
		// Routes the button through handleCommand, so the button and the menu command behave the
		// same way.
		if (button == downloadPathItem) {
			handleCommand(setDownloadPathCommand);
		}
	}

}
