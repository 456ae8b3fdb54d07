/*
 * Edits advanced sync settings of an account. populate builds one row per setting from an
 * AccountSettings, and save writes the controls back into one. Each control is built with a
 * reference to this screen. Stored numbers and choice indices are mapped in both directions: sync
 * intervals in minutes map to Auto, 2, 6 or 10 hours, or Manually, and truncation codes map to 50,
 * 100 or 500 kilobytes. The truncation rows exist only when recordStoreSize is 1, and save treats
 * them the same way.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

public final class PerformanceSettingsScreen extends BaseScreen {
    private TextItem infoText;
    private ValidatedTextField syncWindowField;
    private DropDownChoice peakSyncChoice;
    private DropDownChoice offPeakSyncChoice;
    private DropDownChoice plainTextTruncChoice;
    private DropDownChoice htmlTruncChoice;
    private ValidatedTextField idleMinutesField;
    private MIDlet midlet;
    private ModelDirtyChoice directPushChoice;
    private DirtyOnChangeItem autodiscoveryToggle;
    private DirtyOnChangeItem autoResetToggle;

    /**
     * Registers the screen with the canvas as panel 46.
     */
    public PerformanceSettingsScreen(MIDlet midlet, AccountSettings settings) {
        super(settings);
        this.midlet = midlet;
        ((GameCanvasHost) AppController.getCanvas()).addPanel(this, 46);
    }

    /**
     * This screen reports no warnings, so it always returns an empty array.
     */
    public final String[] getWarnings() {
        return new String[0];
    }

    protected final String getTitle() {
        return "Performance Settings";
    }

    /**
     * Rebuilds every row from settings. This must run before save, which reads the
     * controls it creates.
     */
    public final void populate(AccountSettings settings) {
        // Clears the old rows so that repeated calls do not stack duplicate controls.
        this.content.removeAll();
        // Controls get the width of the sample text, and labels get what is left minus 30 pixels.
        // On a 240-pixel screen with a 90-pixel sample that is 120 for the label.
        int labelWidth = TitledFormScreen.fontInfo.stringWidth("30 minutesXXX");
        int windowSizeWidth = getWidth() - labelWidth - 30;
        this.infoText = new TextItem("These are advanced settings and should be used under the direction of support.\r\n".toString());
        this.infoText.setFocusable(true);
        this.infoText.requestPreferredSize();
        this.content.add(this.infoText);
        Component windowSizeRow = new Component(new FlowLayout());
        Component windowSizeLabel;
        (windowSizeLabel = new TextItem("Sync Window Size")).setPreferredSize(windowSizeWidth, windowSizeLabel.getPreferredHeight());
        windowSizeLabel.setFocusable(false);
        this.syncWindowField = new DirtyRetryTask(this, this.midlet, "", 2, true);
        this.syncWindowField.setDecorator(new RoundBorder(3238854, 5921632));
        // Shows the stored window size as decimal text, for example "25".
        this.syncWindowField.setText(new StringBuffer().append("").append(settings.windowSize).toString());
        this.syncWindowField.setPreferredSize(labelWidth, this.syncWindowField.getPreferredHeight());
        this.syncWindowField.requestPreferredSize();
        windowSizeRow.add(windowSizeLabel);
        windowSizeRow.addAt(this.syncWindowField, 100);
        windowSizeRow.requestPreferredSize();
        this.content.add(windowSizeRow);
        Component peakSyncRow = new Component(new FlowLayout());
        Component peakSyncLabel;
        (peakSyncLabel = new TextItem("Peak device calendar & contact check")).setPreferredSize(windowSizeWidth, peakSyncLabel.getPreferredHeight());
        BaseScreen.addLabel(peakSyncRow, peakSyncLabel, false);
        // Peak and off-peak rows share the minutes-to-choice mapping of buildSyncChoice.
        this.peakSyncChoice = buildSyncChoice(settings.syncSchedule.getPimPeakChangeCheck());
        peakSyncRow.addAt(this.peakSyncChoice, 100);
        peakSyncRow.requestPreferredSize();
        this.content.add(peakSyncRow);
        Component offPeakSyncRow = new Component(new FlowLayout());
        Component offPeakSyncLabel;
        (offPeakSyncLabel = new TextItem("Off-peak device calendar & contact check")).setPreferredSize(windowSizeWidth, offPeakSyncLabel.getPreferredHeight());
        BaseScreen.addLabel(offPeakSyncRow, offPeakSyncLabel, false);
        this.offPeakSyncChoice = buildSyncChoice(settings.syncSchedule.getPimOffPeakChangeCheck());
        offPeakSyncRow.addAt(this.offPeakSyncChoice, 100);
        offPeakSyncRow.requestPreferredSize();
        this.content.add(offPeakSyncRow);
        // Truncation rows appear only when recordStoreSize is 1. Otherwise save leaves
        // those values untouched.
        if (settings.recordStoreSize == 1) {
            Component plainTextRow = new Component(new FlowLayout());
            Component plainTextLabel;
            (plainTextLabel = new TextItem("Plain-text email truncation size")).setPreferredSize(windowSizeWidth, plainTextLabel.getPreferredHeight());
            BaseScreen.addLabel(plainTextRow, plainTextLabel, false);
            int plainTextSize = settings.plainTextEmailTruncationSize;
            DropDownChoice plainTextChoice;
            (plainTextChoice = new ModelDirtyChoice(this, new String[]{"50 kilobytes", "100 kilobytes", "500 kilobytes"})).setDecorator(new RoundBorder(3238854, 5921632));
            // Stored values 7, 8 and 9 select choices 0, 1 and 2, matching save. Any value
            // outside that range shows as choice 0.
            if (plainTextSize > 7) {
                if (plainTextSize <= 8) {
                    plainTextChoice.setSelectedIndex(1);
                } else if (plainTextSize <= 9) {
                    plainTextChoice.setSelectedIndex(2);
                } else {
                    plainTextChoice.setSelectedIndex(0);
                }
            } else {
                plainTextChoice.setSelectedIndex(0);
            }
            this.plainTextTruncChoice = plainTextChoice;
            plainTextRow.addAt(this.plainTextTruncChoice, 100);
            plainTextRow.requestPreferredSize();
            this.content.add(plainTextRow);
            Component htmlRow = new Component(new FlowLayout());
            Component htmlLabel;
            (htmlLabel = new TextItem("HTML email truncation size")).setPreferredSize(windowSizeWidth, htmlLabel.getPreferredHeight());
            BaseScreen.addLabel(htmlRow, htmlLabel, false);
            int htmlSize = settings.htmlEmailTruncationSize;
            DropDownChoice htmlChoice;
            (htmlChoice = new ModelDirtyChoice(this, new String[]{"50 kilobytes", "100 kilobytes", "500 kilobytes"})).setDecorator(new RoundBorder(3238854, 5921632));
            // The HTML mapping is one lower than the plain-text one: 7 and 8 select choices 1 and
            // 2, and 6 or less, or anything above 8, shows choice 0. This matches the 6, 7 and 8
            // that save writes.
            if (htmlSize > 6) {
                if (htmlSize <= 7) {
                    htmlChoice.setSelectedIndex(1);
                } else if (htmlSize <= 8) {
                    htmlChoice.setSelectedIndex(2);
                } else {
                    htmlChoice.setSelectedIndex(0);
                }
            } else {
                htmlChoice.setSelectedIndex(0);
            }
            this.htmlTruncChoice = htmlChoice;
            htmlRow.addAt(this.htmlTruncChoice, 100);
            htmlRow.requestPreferredSize();
            this.content.add(htmlRow);
        }
        Component idleTimeoutRow = new Component(new FlowLayout());
        Component idleTimeoutLabel;
        (idleTimeoutLabel = new TextItem("Device is idle if not used for (minutes)")).setPreferredSize(windowSizeWidth, idleTimeoutLabel.getPreferredHeight());
        BaseScreen.addLabel(idleTimeoutRow, idleTimeoutLabel, false);
        this.idleMinutesField = new DirtyRetryTask(this, this.midlet, "", 2, true);
        this.idleMinutesField.setDecorator(new RoundBorder(3238854, 5921632));
        // Converts milliseconds to whole minutes by integer division: 300000 gives 5, and 90000
        // gives 1.
        this.idleMinutesField.setText(new StringBuffer().append("").append((int) Math.floor(settings.deviceBusyTimeoutMillis / 60000L)).toString());
        this.idleMinutesField.setPreferredSize(labelWidth, this.idleMinutesField.getPreferredHeight());
        this.idleMinutesField.requestPreferredSize();
        idleTimeoutRow.addAt(this.idleMinutesField, 100);
        idleTimeoutRow.requestPreferredSize();
        this.content.add(idleTimeoutRow);
        Component directPushHeader;
        (directPushHeader = new TextItem("Direct Push Settings")).setPreferredSize(windowSizeWidth, directPushHeader.getPreferredHeight());
        BaseScreen.addLabel(this.content, directPushHeader, false);
        this.directPushChoice = new ModelDirtyChoice(this, new String[]{"Ask User", "Sync Now in background", "Sync Later when idle"});
        this.directPushChoice.setDecorator(new RoundBorder(3238854, 5921632));
        // Ask User wins whenever the warn flag is set. Otherwise the background flag picks between
        // choices 1 and 2.
        if (settings.warnUserOfPushedChanges) {
            this.directPushChoice.setSelectedIndex(0);
        } else if (settings.syncInBackgroundWhenDeviceBusy) {
            this.directPushChoice.setSelectedIndex(1);
        } else {
            this.directPushChoice.setSelectedIndex(2);
        }
        this.content.add(this.directPushChoice);
        TextItem spacer;
        (spacer = new TextItem("\r\n")).setFocusable(false);
        this.content.add(spacer);
        this.autodiscoveryToggle = new DirtyOnChangeItem(this, "Allow server autodiscovery", (byte) 0);
        this.autodiscoveryToggle.setChecked(settings.autoDiscoveryInUse);
        this.content.add(this.autodiscoveryToggle);
        this.autoResetToggle = new DirtyOnChangeItem(this, "Auto-reset on InvalidSyncKey", (byte) 0);
        this.autoResetToggle.setChecked(settings.resetCollectionOnInvalidSyncKey);
        this.content.add(this.autoResetToggle);
        this.setColorRecursive(2, 16777215);
        this.infoText.setColor(0, 16777215);
        this.infoText.setColor(1, 0);
        refreshLayout();
    }

    /**
     * Maps minutes to a choice: -1 gives Auto, 0 gives Manually, 1 to 120 gives 2 hours, 121 to
     * 360 gives 6 hours, 361 to 600 gives 10 hours, and above 600 gives Manually. Any other
     * negative, such as -5, falls into 2 hours. Save writes the upper bound back, so 90 minutes
     * comes back as 120.
     */
    private DropDownChoice buildSyncChoice(int intervalMinutes) {
        DropDownChoice choice;
        (choice = new ModelDirtyChoice(this, new String[]{"Auto", "2 hours", "6 hours", "10 hours", "Manually"})).setDecorator(new RoundBorder(3238854, 5921632));
        if (intervalMinutes == -1) {
            choice.setSelectedIndex(0);
        } else if (intervalMinutes == 0) {
            choice.setSelectedIndex(4);
        } else if (intervalMinutes <= 120) {
            choice.setSelectedIndex(1);
        } else if (intervalMinutes <= 360) {
            choice.setSelectedIndex(2);
        } else if (intervalMinutes <= 600) {
            choice.setSelectedIndex(3);
        } else {
            choice.setSelectedIndex(4);
        }
        return choice;
    }

    /**
     * populate must have run, because the sync choices and both toggles are used without null
     * checks.
     */
    public final void save(AccountSettings settings) {
        if (this.syncWindowField != null) {
            // Integer.parseInt throws NumberFormatException on empty or non-numeric text. Here
            // that happens before anything is written.
            settings.windowSize = Integer.parseInt(this.syncWindowField.getText());
        }
        SyncSchedule syncSchedule = settings.syncSchedule;
        int peakInterval;
        // Reverses buildSyncChoice: Auto gives -1, the hour choices give 120, 360 or 600, and
        // Manually or any other index gives 0.
        switch (this.peakSyncChoice.getSelectedIndex()) {
            case 0:
                peakInterval = -1;
                break;
            case 1:
                peakInterval = 120;
                break;
            case 2:
                peakInterval = 360;
                break;
            case 3:
                peakInterval = 600;
                break;
            case 4:
                peakInterval = 0;
                break;
            default:
                peakInterval = 0;
                break;
        }
        syncSchedule.setPimPeakChangeCheck(peakInterval);
        int offPeakInterval;
        switch (this.offPeakSyncChoice.getSelectedIndex()) {
            case 0:
                offPeakInterval = -1;
                break;
            case 1:
                offPeakInterval = 120;
                break;
            case 2:
                offPeakInterval = 360;
                break;
            case 3:
                offPeakInterval = 600;
                break;
            case 4:
                offPeakInterval = 0;
                break;
            default:
                offPeakInterval = 0;
                break;
        }
        syncSchedule.setPimOffPeakChangeCheck(offPeakInterval);
        // If populate ran with a different recordStoreSize, the truncation choices are null, and
        // the defaults 7 and 6 are written.
        if (settings.recordStoreSize == 1) {
            int plainTextTrunc = 7;
            if (this.plainTextTruncChoice != null) {
                switch (this.plainTextTruncChoice.getSelectedIndex()) {
                    case 1:
                        plainTextTrunc = 8;
                        break;
                    case 2:
                        plainTextTrunc = 9;
                        break;
                    default:
                        plainTextTrunc = 7;
                        break;
                }
            }
            settings.plainTextEmailTruncationSize = plainTextTrunc;
            int htmlTrunc = 6;
            if (this.htmlTruncChoice != null) {
                switch (this.htmlTruncChoice.getSelectedIndex()) {
                    case 1:
                        htmlTrunc = 7;
                        break;
                    case 2:
                        htmlTrunc = 8;
                        break;
                    default:
                        htmlTrunc = 6;
                        break;
                }
            }
            settings.htmlEmailTruncationSize = htmlTrunc;
        }
        if (this.idleMinutesField != null) {
            // Minutes are stored as milliseconds, so 5 gives 300000. A parse failure here leaves
            // the fields above already changed.
            settings.deviceBusyTimeoutMillis = Long.parseLong(this.idleMinutesField.getText()) * 60L * 1000L;
        }
        if (this.directPushChoice != null) {
            switch (this.directPushChoice.getSelectedIndex()) {
                // Ask User sets only the warn flag and leaves the background flag as it was.
                case 0:
                    settings.warnUserOfPushedChanges = true;
                    break;
                case 1:
                    settings.warnUserOfPushedChanges = false;
                    settings.syncInBackgroundWhenDeviceBusy = true;
                    break;
                case 2:
                    settings.warnUserOfPushedChanges = false;
                    settings.syncInBackgroundWhenDeviceBusy = false;
                    break;
            }
        }
        settings.autoDiscoveryInUse = this.autodiscoveryToggle.isChecked();
        settings.resetCollectionOnInvalidSyncKey = this.autoResetToggle.isChecked();
    }
}
