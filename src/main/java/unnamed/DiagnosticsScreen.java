/*
 * Shows an explanatory paragraph and two checkboxes, one for remote diagnostic logging and one for
 * sending it over Wi-Fi, and applies them when saved. populate builds the items from whether a
 * remote logger is running now and from the account's Wi-Fi flag. save writes the diagnostic
 * account fields, then starts or stops the logger through AppLog. save reads the checkboxes that
 * populate creates, so populate must have run first.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * Settings screen for remote diagnostic logging; changes take effect in save.
 */
public final class DiagnosticsScreen extends BaseScreen {
    private MIDlet midlet;

    private TextItem infoText;

    private CheckBoxItem diagnosticsToggle;

    private CheckBoxItem wifiToggle;

    public DiagnosticsScreen(MIDlet midlet, AccountSettings account) {
        super(account);
        this.midlet = midlet;
        ((GameCanvasHost) AppController.getCanvas()).addPanel(this, 31);
    }

    protected final String getTitle() {
        return "Diagnostics Settings";
    }

    public final String[] getWarnings() {
        return new String[0];
    }

    public final void populate(AccountSettings account) {
        // Clearing first keeps a repeated populate from adding a second copy of every item.
        content.removeAll();

        infoText = new TextItem("To help diagnose problems Northwind Mail support staff may ask you to turn on diagnostics.\r\n\r\n" +
                "The diagnostic log file is directly and securely transmitted to our servers. This may result in the transmission of a large amount of data over the cellular network for which your carrier may charge you a fee.\r\n\r\n");
        infoText.setFocusable(true);
        infoText.requestPreferredSize();
        content.add(infoText);

        diagnosticsToggle = new DirtyOnChangeItem(this, "Enable Diagnostics", (byte) 0);
        // The diagnostics box shows whether a remote logger exists right now, not a stored account
        // field.
        if (AppLog.getRemoteLogger() != null) {
            diagnosticsToggle.setChecked(true);
        }
        content.add(diagnosticsToggle);

        wifiToggle = new DirtyOnChangeItem(this, "Use WiFi", (byte) 0);
        if (account.diagnosticWifi) {
            wifiToggle.setChecked(true);
        }
        content.add(wifiToggle);

        // This runs after all three items are added so the recursive colour reaches each of them;
        // the infoText colours come afterwards so they are not overwritten.
        setColorRecursive(2, 0xffffff);
        infoText.setColor(0, 0xffffff);
        infoText.setColor(1, 0);
        refresh();
    }

    /**
     * Every save resets the fixed diagnostic fields; only the Wi-Fi choice comes from the
     * screen.
     */
    public final void save(AccountSettings account) {
        account.diagnosticServer = "diagnostics.example";
        account.diagnosticCaseNumber = "";
        account.diagnosticPassword = "";
        account.diagnosticFlags = 255;
        account.diagnosticTls = true;
        account.diagnosticWifi = wifiToggle.isChecked();
        account.diagnosticEnableOnStart = false;

        // Only a change of state acts: start when no logger runs and the box is checked, stop when
        // one runs and the box is unchecked. Otherwise a running logger keeps the connection it
        // was created with, even if the Wi-Fi choice changed.
        if ((AppLog.getRemoteLogger() == null) && diagnosticsToggle.isChecked()) {
            String args = null;
            if (account.diagnosticWifi) {
                args = ";deviceside=true;interface=wifi";
            } else {
                args = account.cellularConnectionParameters;
            }
            AppLog.setRemoteLogger(new NetworkTraceLogger(account.deviceId, account.diagnosticServer, account.diagnosticCaseNumber, account.getQualifiedUsername(), args, account.diagnosticTls));
            AppLog.setDebugEnabled(account.diagnosticFlags);
            AppController.logDiagnostics(midlet);
        } else if ((AppLog.getRemoteLogger() != null) && !diagnosticsToggle.isChecked()) {
            AppLog.setDebugEnabled(0);
            AppLog.getRemoteLogger().stop();
            AppLog.setRemoteLogger(null);
        }
    }
}
