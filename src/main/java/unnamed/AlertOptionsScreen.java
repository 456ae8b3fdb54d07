/*
 * Edits the new-message alert preferences held in AccountSettings. The constructor registers the
 * screen as panel 30. populate rebuilds every row from the settings, and save writes the controls
 * back, parsing the numeric choice labels and mapping the two method checkboxes to a code from 1
 * to 4. The custom tone path changes through the shared folder browser. handleCommand, reached
 * from the menu command or the on-screen button, opens the browser, and onStatusUpdate receives
 * the picked path, marks the screen dirty and returns to panel 30.
 */
package unnamed;

import javax.microedition.lcdui.Command;

/**
 * Settings panel for new-message alerts. populate copies AccountSettings into the controls and
 * save copies them back, so both must use the same encodings.
 */
public final class AlertOptionsScreen extends BaseScreen implements ActionListener, PathPickListener {
    private DropDownChoice toneCountChoice;
    private DropDownChoice vibrationCountChoice;
    private DropDownChoice volumeChoice;
    private CheckBoxItem inboxCheckbox;
    private CheckBoxItem vibrateCheckbox;
    private CheckBoxItem audioCheckbox;
    private CheckBoxItem customToneCheckbox;
    private TextItem customToneField;
    /**
     * Matched by identity in handleCommand. populate adds it to the canvas menu only when the
     * alert controls are shown.
     */
    public Command changeToneCommand = new Command("Change Custom Alert", 1, 200);
    /**
     * On-screen twin of changeToneCommand with the same label. actionPerformed forwards its
     * presses to the command handler.
     */
    private HighlightButton changeToneItem = new HighlightButton("Change Custom Alert", this);

    /**
     * Registers under panel id 30, the same id that onStatusUpdate shows again after the folder
     * browser closes.
     */
    public AlertOptionsScreen(final AccountSettings settings) {
        super(settings);
        ((GameCanvasHost)AppController.getMainCanvas()).addPanel(this, 30);
    }
    
    @Override
    protected final String getTitle() {
        return "Alert Options";
    }
    
    @Override
    public final String[] getWarnings() {
        // Never reports warnings: the returned array is always empty.
        return new String[0];
    }
    
    @Override
    public final void populate(final AccountSettings settings) {
        // Clearing first means a second populate call rebuilds the rows instead of appending to
        // them.
        this.mainContainer.removeAll();
        // The tone-count choice is given the width of this sample string, and each label takes
        // what remains after three 10-pixel gaps. On a 240-pixel screen with an 80-pixel control
        // width, textWidth is 240 - 80 - 30 = 130.
        final int controlWidth = TitledFormScreen.fontInfo.stringWidth("Vibrate xxxx");
        final int textWidth = this.getWidth() - controlWidth - 3 * 10;
        // When the idle listener reports that it is blocking, the panel shows only an explanation
        // and returns early, so no controls are built and the change-tone command is not added to
        // the menu.
        if (DeviceInfo.getIdleListener() != null && DeviceInfo.getIdleListener().isBlocking()) {
            final Component alertErrorRow = new Component(new FlowLayout());
            final TextItem alertError = new TextItem("Alerts have been disabled, due to a third party application registering for notifications");
            BaseScreen.addRow(alertErrorRow, alertError, false);
            this.mainContainer.add(alertErrorRow);
            // The same colouring and relayout as the full panel run here before returning.
            this.setColorRecursive(2, 16777215);
            this.refreshLayout();
            return;
        }
        ((GameCanvasHost)AppController.getMainCanvas()).addCommand2(this, this.changeToneCommand);
        final Component toneTypeRow = new Component(new FlowLayout());
        final TextItem toneTypeLabel = new TextItem("New messages alert method:");
        toneTypeLabel.setPreferredSize(textWidth, toneTypeLabel.getPreferredHeight());
        BaseScreen.addRow(toneTypeRow, toneTypeLabel, false);
        this.vibrateCheckbox = new DirtyOnChangeItem(this, "Vibrate", (byte)0);
        this.audioCheckbox = new DirtyOnChangeItem(this, "Audio", (byte)0);
        // Maps the stored method code to the two checkboxes. Any value outside 1 to 4 falls to the
        // default and shows as vibrate only, so a following save writes it back as 2.
        switch (settings.newMessageAlertMethod) {
            case 1: {
                this.vibrateCheckbox.setChecked(false);
                this.audioCheckbox.setChecked(false);
                break;
            }
            case 2: {
                this.vibrateCheckbox.setChecked(true);
                this.audioCheckbox.setChecked(false);
                break;
            }
            case 3: {
                this.vibrateCheckbox.setChecked(false);
                this.audioCheckbox.setChecked(true);
                break;
            }
            case 4: {
                this.vibrateCheckbox.setChecked(true);
                this.audioCheckbox.setChecked(true);
                break;
            }
            default: {
                this.vibrateCheckbox.setChecked(true);
                this.audioCheckbox.setChecked(false);
                break;
            }
        }
        final Component toneTypeContainer = new Component();
        toneTypeContainer.add(this.vibrateCheckbox);
        toneTypeContainer.add(this.audioCheckbox);
        toneTypeContainer.setDecorator(new RoundBorder(3238854, 5921632));
        toneTypeContainer.requestPreferredSize();
        toneTypeRow.addAt(toneTypeContainer, 100);
        toneTypeRow.requestPreferredSize();
        this.mainContainer.add(toneTypeRow);
        final Component toneCountRow = new Component(new FlowLayout());
        final TextItem toneCountLabel = new TextItem("Number Of Tones: ");
        toneCountLabel.setPreferredSize(textWidth, toneCountLabel.getPreferredHeight());
        BaseScreen.addRow(toneCountRow, toneCountLabel, false);
        // Labels must stay plain integers, because save parses the selected label back
        // into audioCount.
        this.toneCountChoice = new ModelDirtyChoice(this, new String[] { "1", "2", "3", "4" });
        // Counts are stored from 1 and indices start at 0. An audioCount of 3 selects index 2,
        // whose label "3" save parses back to 3.
        this.toneCountChoice.setSelectedIndex(settings.audioCount - 1);
        ((Component)this.toneCountChoice).setDecorator(new RoundBorder(3238854, 5921632));
        ((Component)this.toneCountChoice).setPreferredSize(controlWidth, ((Component)this.toneCountChoice).getPreferredHeight());
        toneCountRow.addAt(this.toneCountChoice, 100);
        toneCountRow.requestPreferredSize();
        this.mainContainer.add(toneCountRow);
        final Component vibrationCountRow = new Component(new FlowLayout());
        final TextItem vibrationCountLabel = new TextItem("Number of Vibrations: ");
        vibrationCountLabel.setPreferredSize(textWidth, vibrationCountLabel.getPreferredHeight());
        BaseScreen.addRow(vibrationCountRow, vibrationCountLabel, false);
        this.vibrationCountChoice = new ModelDirtyChoice(this, new String[] { "1", "2", "3", "4" });
        // Same one-based offset as the tone count: a vibrateCount of 1 selects the first label.
        this.vibrationCountChoice.setSelectedIndex(settings.vibrateCount - 1);
        ((Component)this.vibrationCountChoice).setDecorator(new RoundBorder(3238854, 5921632));
        vibrationCountRow.addAt(this.vibrationCountChoice, 100);
        vibrationCountRow.requestPreferredSize();
        this.mainContainer.add(vibrationCountRow);
        final Component inboxRow = new Component(new FlowLayout());
        final TextItem inboxLabel = new TextItem("Show Inbox when new message arrives");
        inboxLabel.setPreferredSize(textWidth, inboxLabel.getPreferredHeight());
        BaseScreen.addRow(inboxRow, inboxLabel, false);
        this.inboxCheckbox = new DirtyOnChangeItem(this, "Yes", (byte)0);
        this.inboxCheckbox.setDecorator(new RoundBorder(3238854, 5921632));
        if (settings.showInboxOnNewMessage) {
            this.inboxCheckbox.setChecked(true);
        }
        inboxRow.addAt(this.inboxCheckbox, 100);
        inboxRow.requestPreferredSize();
        this.mainContainer.add(inboxRow);
        final TextItem inboxNote;
        (inboxNote = new TextItem("(required for vibrate to work when AstraSync isn't open)\n ")).requestPreferredSize();
        inboxNote.setFocusable(false);
        this.mainContainer.add(inboxNote);
        this.customToneCheckbox = new DirtyOnChangeItem(this, "Use Custom Alert Tone", (byte)0);
        if (settings.useCustomAlertTone) {
            this.customToneCheckbox.setChecked(true);
        }
        else {
            this.customToneCheckbox.setChecked(false);
        }
        this.mainContainer.add(this.customToneCheckbox);
        final TextItem tonePathLabel;
        (tonePathLabel = new TextItem("Custom Alert Tone: ")).requestPreferredSize();
        tonePathLabel.setFocusable(false);
        this.mainContainer.add(tonePathLabel);
        (this.customToneField = new TextItem(settings.alertTonePath)).setDecorator(new RoundBorder(3238854, 5921632));
        this.customToneField.requestPreferredSize();
        this.mainContainer.add(this.customToneField);
        final Component changeToneButtonRow = new Component(new CenteredRowLayout());
        changeToneButtonRow.add(this.changeToneItem);
        changeToneButtonRow.requestPreferredSize();
        this.mainContainer.add(changeToneButtonRow);
        final Component toneVolumeRow = new Component(new FlowLayout());
        final TextItem toneVolumeLabel = new TextItem("Alert Tone Volume: ");
        toneVolumeLabel.setPreferredSize(textWidth, toneVolumeLabel.getPreferredHeight());
        BaseScreen.addRow(toneVolumeRow, toneVolumeLabel, false);
        this.volumeChoice = new ModelDirtyChoice(this, new String[] { "1", "2", "3", "4", "5", "6" });
        // Volume runs from 1 to 6 over indices 0 to 5, so an alertVolume of 6 selects the last
        // label.
        this.volumeChoice.setSelectedIndex(settings.alertVolume - 1);
        ((Component)this.volumeChoice).setDecorator(new RoundBorder(3238854, 5921632));
        toneVolumeRow.addAt(this.volumeChoice, 100);
        toneVolumeRow.requestPreferredSize();
        this.mainContainer.add(toneVolumeRow);
        // Applied after every row is added, so the colour reaches all the controls just built. The
        // layout is then refreshed once.
        this.setColorRecursive(2, 16777215);
        this.refreshLayout();
    }
    
    /**
     * Writes every control back into settings and clears the dirty flag. populate must have built
     * the controls first.
     */
    public final void save(final AccountSettings settings) {
        // Inverse of the switch in populate. Both unchecked gives 1, vibrate only 2, audio only 3,
        // both checked 4.
        final int newValue = (!this.vibrateCheckbox.isChecked() && !this.audioCheckbox.isChecked()) ? 1 : ((this.vibrateCheckbox.isChecked() && !this.audioCheckbox.isChecked()) ? 2 : ((!this.vibrateCheckbox.isChecked() && this.audioCheckbox.isChecked()) ? 3 : 4));
        settings.newMessageAlertMethod = newValue;
        // Counts and volume come from the selected label text, trimmed and parsed, so they follow
        // the labels rather than the index.
        settings.audioCount = Integer.parseInt(((ValueItem)this.toneCountChoice.getSelectedValue()).getValue().toString().trim());
        settings.vibrateCount = Integer.parseInt(((ValueItem)this.vibrationCountChoice.getSelectedValue()).getValue().toString().trim());
        settings.showInboxOnNewMessage = this.inboxCheckbox.isChecked();
        settings.useCustomAlertTone = this.customToneCheckbox.isChecked();
        // The tone is reloaded only when the path actually changed. The new path is stored in
        // settings before loadAlertTone runs.
        if (!settings.alertTonePath.equals(this.customToneField.getText())) {
            settings.alertTonePath = this.customToneField.getText();
            AppController.loadAlertTone();
        }
        settings.alertVolume = Integer.parseInt(((ValueItem)this.volumeChoice.getSelectedValue()).getValue().toString().trim());
        // Cleared last, after every field is written.
        this.setDirty(false);
    }
    
    /**
     * Returns true only for changeToneCommand. It puts the shared folder browser into mode 2, sets
     * its title and makes this screen the pick listener before moving to panel 40, so the chosen
     * path comes back through onStatusUpdate.
     */
    public final boolean handleCommand(final Command c) {
        if (c == this.changeToneCommand) {
            final FolderBrowser browser = AppController.getFolderBrowser();
            browser.setMode(2);
            browser.setTitle("Set Alert Tone");
            browser.setPickListener((PathPickListener)this);
            AppController.transitionTo(40);
            return true;
        }
        return false;
    }
    
    /**
     * Called with the path picked in the folder browser. A blank path, or one equal to the current
     * field, leaves the text and the dirty flag alone, so re-picking the same file does not mark
     * the screen changed. In every case the canvas returns to panel 30 with the options controller
     * as command listener.
     */
    public final void onStatusUpdate(final String path) {
        if (!StringUtil.isBlank(path) && !path.equals(this.customToneField.getText())) {
            this.customToneField.setText(path);
            this.customToneField.requestPreferredSize();
            this.customToneField.relayout();
            this.setDirty(true);
        }
        ((GameCanvasHost)AppController.getMainCanvas()).show();
        ((GameCanvasHost)AppController.getMainCanvas()).showPanel(30);
        AppController.getMainCanvas().setCommandListener(AppController.getOptionsController());
    }
    
    /**
     * Button presses take the same path as the menu command.
     */
    public final void actionPerformed(final HighlightButton source) {
        if (source == this.changeToneItem) {
            this.handleCommand(this.changeToneCommand);
        }
    }
}
