/*
 * A license-key screen. populate builds the form, isValid normalises and checks the key, and
 * submitRegistration replaces the form with a wait message and starts a RegistrationThread.
 * showResponse then rebuilds the screen for the code it is given, showing either the next or the
 * retry button, and clears the busy flag. The Command and HighlightButton pairs come from the
 * three setters, and actionPerformed maps each button to its Command so a tap acts like the soft
 * command.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;

public final class RegistrationScreen extends BaseScreen implements ActionListener {
    private ValidatedTextField licenseKeyField;
    private Command backCommand;
    private Command nextCommand;
    private Command retryCommand;
    private HighlightButton backListener;
    private HighlightButton nextListener;
    private HighlightButton retryListener;
    /**
     * Filled only by isValid and read back by getErrors; it stays empty until isValid first runs.
     */
    private Vector validationErrors = new Vector();
    /**
     * Set from the qualified username each time populate runs and read through getAccountInfo.
     */
    private String accountInfo;

    public RegistrationScreen(AccountSettings settings) {
        super(settings);
        ((GameCanvasHost) AppController.getCanvasHost()).addPanel(this, 33);
    }

    protected final String getTitle() {
        return "Relaymail Registration";
    }

    public final void setBackCommand(Command command, HighlightButton listener) {
        backCommand = command;
        backListener = listener;
    }

    public final void setNextCommand(Command command, HighlightButton listener) {
        nextCommand = command;
        nextListener = listener;
    }

    public final void setRetryCommand(Command command, HighlightButton listener) {
        retryCommand = command;
        retryListener = listener;
    }

    public final String[] getWarnings() {
        return new String[0];
    }

    public final void populate(AccountSettings settings) {
        accountInfo = settings.getQualifiedUsername();
        root.removeAll();
        TextItem headerLabel;
        Component keyRow;
        Component lblKey;
        // The header text depends only on whether LicenseManager already holds a key.
        if (LicenseManager.hasLicenseKey()) {
            headerLabel = new TextItem("This copy of Relaymail has already been registered.  Enter a new license key and select register to change your license key.");
        } else {
            headerLabel = new TextItem("This copy of Relaymail is not yet registered.  Enter your Relaymail license key to register.");
        }
        BaseScreen.addToScreen(root, headerLabel, false);
        // Labels take the width of "Email address: ", the same measure ServerConfigScreen uses, so
        // both forms share one label column width.
        int labelWidth = TitledFormScreen.fontInfo.stringWidth("Email address: ");
        keyRow = new Component(new FlowLayout());
        lblKey = new LabelItem("License Key: ", 4);
        lblKey.setPreferredSize(labelWidth, lblKey.getPreferredHeight());
        lblKey.setFocusable(false);
        keyRow.add(lblKey);
        licenseKeyField = new DirtyRetryTask(this,
                AppController.getDisplayHandle(), "", 0, true);
        ((Component) licenseKeyField).setDecorator(new RoundBorder(
                3238854,
                5921632));
        ((MultiTapTextField) licenseKeyField).disableEditing();
        // The field always starts empty; an existing key is not shown.
        licenseKeyField.setText("");
        ((Component) licenseKeyField).requestPreferredSize();
        keyRow.addAt(licenseKeyField, 100);
        keyRow.requestPreferredSize();
        root.add(keyRow);
        setColorRecursive(2, 16777215);
        refreshLayout();
    }

    public final void submitRegistration() {
        // Guards against a second submit while a request runs; busy is cleared only at the end of
        // showResponse.
        if (isBusy()) {
            return;
        }
        setBusy(true);
        // The form is cleared, but licenseKeyField keeps the last field, which getLicenseKeyField
        // still returns.
        root.removeAll();
        Component msgLabel = new TextItem("Contacting Relaymail registration server.");
        msgLabel.setColor(2, 16777215);
        msgLabel.requestPreferredSize();
        msgLabel.setFocusable(false);
        root.add(msgLabel);
        // Back is taken away while the request is in flight; showResponse also drops the back
        // Command for every result.
        removeButton(backListener);
        footer.relayout();
        refreshLayout();
        new RegistrationThread(this).start();
    }

    /**
     * Registration writes nothing into the account settings.
     */
    public final void save(AccountSettings settings) {
    }

    /**
     * Returns the messages from the last isValid call as an array, in the order they were added.
     */
    public final String[] getErrors() {
        String[] result = new String[validationErrors.size()];
        int index = 0;
        Enumeration enumeration = validationErrors.elements();
        while (enumeration.hasMoreElements()) {
            result[index++] = (String) enumeration.nextElement();
        }
        return result;
    }

    public final boolean isValid() {
        validationErrors.removeAllElements();
        // The key is trimmed, lowercased and written back, so both the check and the user see the
        // normalised text; " AB-Cd " becomes "ab-cd".
        if (((MultiTapTextField) licenseKeyField).getText() != null) {
            licenseKeyField.setText(((MultiTapTextField) licenseKeyField).getText().trim().toLowerCase());
        }
        if (!LicenseManager.isValidEmail(((MultiTapTextField) licenseKeyField).getText().trim())) {
            validationErrors.addElement("License key is invalid.\r\n\r\nYou have mistyped some characters. Correct it and try again.");
        }
        // Valid only with no messages; at most one message can be added here.
        if (validationErrors.size() == 0) {
            return true;
        }
        return false;
    }

    /**
     * A button that matches none of the three listeners is ignored.
     */
    public final void actionPerformed(HighlightButton source) {
        if (source == nextListener) {
            AppController.getOptionsController().commandAction(nextCommand, null);
        } else if (source == backListener) {
            AppController.getOptionsController().commandAction(backCommand, null);
        } else if (source == retryListener) {
            AppController.getOptionsController().commandAction(retryCommand, null);
        }
    }

    static ValidatedTextField getLicenseKeyField(RegistrationScreen screen) {
        return screen.licenseKeyField;
    }

    static String getAccountInfo(RegistrationScreen screen) {
        return screen.accountInfo;
    }

    /**
     * Rebuilds the screen for a server result; both local references point at the same screen.
     */
    static void showResponse(RegistrationScreen screen, int code) {
        RegistrationScreen screenRef = screen;
        BaseScreen baseRef = screen;
        screen.contentRoot.removeAll();
        baseRef.contentRoot.requestPreferredSize();
        baseRef.footer.requestPreferredSize();
        baseRef.contentRoot.relayout();
        screenRef.root.removeAll();
        TextItem responseLabel;
        switch (code) {
            // On success the next command and button are added and every collection synced; the
            // failure cases show the retry button instead.
            case 0:
                responseLabel = new TextItem("Congratulations, you have successfully registered your copy of Relaymail.  For more information and assistance please visit our website:  www.relaymail.example");
                if (screenRef.backCommand != null) {
                    ((GameCanvasHost) AppController.getCanvasHost()).removeCommand2(screenRef, screenRef.backCommand);
                }
                if (screenRef.retryCommand != null) {
                    ((GameCanvasHost) AppController.getCanvasHost()).removeCommand2(screenRef, screenRef.retryCommand);
                }
                if (screenRef.nextCommand != null) {
                    ((GameCanvasHost) AppController.getCanvasHost()).addCommand2(screenRef, screenRef.nextCommand);
                }
                screenRef.addButton(screenRef.nextListener);
                // Runs only on success, after the next Command and button are in place.
                AppController.syncAndReset(true, false);
                break;
            // Codes 40, 50 and 60 differ only in text; each removes back and shows retry.
            case 40:
                responseLabel = new TextItem("An error occurred contacting the registration server.  Try again and if the error persists then contact Relaymail support.");
                if (screenRef.backCommand != null) {
                    ((GameCanvasHost) AppController.getCanvasHost()).removeCommand2(screenRef, screenRef.backCommand);
                }
                screenRef.addButton(screenRef.retryListener);
                break;
            case 50:
                responseLabel = new TextItem("Registration Failed. If you have previously registered using a different username and domain please delete the registration from your subscription in the Relaymail portal.");
                if (screenRef.backCommand != null) {
                    ((GameCanvasHost) AppController.getCanvasHost()).removeCommand2(screenRef, screenRef.backCommand);
                }
                screenRef.addButton(screenRef.retryListener);
                break;
            case 60:
                responseLabel = new TextItem("The license key entered is not valid.  Try again and if the error persists then contact Relaymail support.");
                if (screenRef.backCommand != null) {
                    ((GameCanvasHost) AppController.getCanvasHost()).removeCommand2(screenRef, screenRef.backCommand);
                }
                screenRef.addButton(screenRef.retryListener);
                break;
            default:
                // Any other code is shown in the text; code 7, for example, gives "An unexpected
                // response code 7 was received."
                responseLabel = new TextItem(new StringBuffer().append("An unexpected response code ").append(String.valueOf(code)).append(" was received.  Contact ").append("Relaymail support with the response code for more assistance.").toString());
                if (screenRef.backCommand != null) {
                    ((GameCanvasHost) AppController.getCanvasHost()).removeCommand2(screenRef, screenRef.backCommand);
                }
                screenRef.addButton(screenRef.retryListener);
                break;
        }
        BaseScreen.addToScreen(screenRef.root, responseLabel, false);
        responseLabel.setColor(2, 16777215);
        screenRef.refreshLayout();
        // Busy is cleared last, so a new submit is refused until the screen has been rebuilt.
        screenRef.setBusy(false);
    }
}
