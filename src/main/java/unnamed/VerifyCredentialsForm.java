/*
 * Wizard screen that checks account credentials: startVerification shows a progress message and
 * starts a ServerInfoThread, which reports back through the static reportResult overloads.
 * onVerifyResult shows a success or failure message and focuses the next or back action.
 * onEmailMismatch shows an address warning and offers back and ignore. The busy flag spans from
 * startVerification to either callback, and the command and button pairs must be set through the
 * setters before a result arrives, since the callbacks add them as stored.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;

/**
 * A custom form used to display information to the user while verifying
 * their provided credentials.
 */
public final class VerifyCredentialsForm extends BaseScreen {
    private AccountSettings account;
    private Command nextCommand;
    private HighlightButton nextAction;
    private Command backCommand;
    private HighlightButton backAction;
    private Command ignoreCommand;
    private HighlightButton ignoreAction;

    public VerifyCredentialsForm(final AccountSettings accountSettings) {
        super(accountSettings);
        ((GameCanvasHost) AppController.getCurrentDisplayable()).addPanel(this, 34);
    }

    /**
     * Always returns a new empty array.
     */
    public final String[] getWarnings() {
        String warnings[] = {};
        return warnings;
    }

    protected final String getTitle() {
        return "Verify Server Credentials";
    }

    public final void populate(final AccountSettings account) {
        this.account = account;
    }

    /**
     * Writes nothing to the account; it only clears the dirty flag.
     */
    public final void save(AccountSettings accountSettings) {
        setDirty(false);
    }

    /**
     * Starts a background thread that checks the collected credentials
     * against the server.
     */
    public final void startVerification() {
        // A second call while a check runs is ignored; only onVerifyResult or onEmailMismatch
        // clear the busy flag.
        if (isBusy()) {
            return;
        }
        setBusy(true);

        ServerInfoThread infoThread;

        // The old content is replaced by the progress message and the screen is redrawn before the
        // thread starts.
        content.removeAll();
        TextItem initialMessage = new TextItem("Contacting your server to verify credentials.  This may take a minute.\r\n");
        appendItem(content, initialMessage, false);
        setStyle(2, 0xFFFFFF);
        refreshLayout();
        repaint();
        
        infoThread = new ServerInfoThread(this);
        infoThread.start();
    }

    public final void setNextCommand(Command nextCommand, HighlightButton button) {
        this.nextCommand = nextCommand;
        this.nextAction = button;
    }

    public final void setBackCommand(Command backCmd, HighlightButton button) {
        this.backCommand = backCmd;
        this.backAction = button;
    }

    public final void setIgnoreCommand(Command ignoreCmd, HighlightButton button) {
        this.ignoreCommand = ignoreCmd;
        this.ignoreAction = button;
    }

    static AccountSettings getAccount(VerifyCredentialsForm verifyCredentialsForm) {
        return verifyCredentialsForm.account;
    }

    // The names ServerInfoThread uses for getAccount, onVerifyResult and onEmailMismatch.
    static AccountSettings settingsOf(VerifyCredentialsForm form) { return getAccount(form); }
    /**
     * The boolean overload reports a pass or fail; the Vector overload reports an address
     * mismatch.
     */
    static void reportResult(VerifyCredentialsForm form, boolean success, String msg) { onVerifyResult(form, success, msg); }
    static void reportResult(VerifyCredentialsForm form, String emailAddress, Vector serverAddresses) { onEmailMismatch(form, emailAddress, serverAddresses); }

    static void onVerifyResult(VerifyCredentialsForm form, boolean success, String msg) {
        //  Remove the progress message
        form.content.removeAll();

        // Only success adds a command and button here, the next pair; on failure the existing back
        // action receives focus below.
        if (success) {
            TextItem successLabel = new TextItem("Server credentials verified.\r\n\r\n");
            appendItem(form.content, successLabel, false);

            TextItem nextMessage = new TextItem("Select Next from the menu to continue.\r\n\r\n");
            appendItem(form.content, nextMessage, false);

            //  If a non-empty message was given, display it to the user
            //  as well, as regular text.
            if (!StringUtil.isEmpty(msg)) {
                TextItem warningItem = new TextItem(msg);
                appendItem(form.content, warningItem, false);
            }

            ((GameCanvasHost) AppController.getCurrentDisplayable()).addCommand2(form, form.nextCommand);
            form.addButton(form.nextAction);
        } else {
            TextItem failureMessage = new TextItem("Unable to verify server credentials.\r\n\r\n");
            appendItem(form.content, failureMessage, false);

            TextItem nextMessage = new TextItem("Select Back to change your credentials and try again or Next to continue.\r\n\r\n");
            appendItem(form.content, nextMessage, false);

            // On failure the server message gets a "Warning: " prefix; on success the same text is
            // shown plain.
            if (!StringUtil.isEmpty(msg)) {
                TextItem warningItem = new TextItem("Warning: " + msg);
                appendItem(form.content, warningItem, false);
            }
        }

        form.setStyle(2, 0xFFFFFF);
        if (success) {
            // The focused button is taken from the form returned by AppController.getVerifyForm().
            form.buttonBar.setFocus(AppController.getVerifyForm().nextAction);
        } else {
            form.buttonBar.setFocus(AppController.getVerifyForm().backAction);
        }
        form.refreshLayout();
        form.repaint();
        // Clearing busy last lets startVerification run again.
        form.setBusy(false);
    }

    static void onEmailMismatch(VerifyCredentialsForm form, String emailAddress, Vector serverAddresses) {
        //  Remove the progress message
        form.content.removeAll();

        // Only with exactly one server address is that address quoted; with none or several the
        // message names none.
        if (serverAddresses.size() == 1) {
            TextItem nextMessage = new TextItem("The email address entered (" + emailAddress + ") did not match the address provided by the server (" + serverAddresses.elementAt(0) + "). " +
                                                "This can cause problems with the calendar and should be corrected");
            appendItem(form.content, nextMessage, false);
        } else {
            TextItem nextMessage = new TextItem("The email address entered (" + emailAddress + ") did not match the addresses provided by the server. " +
                                                "This can cause problems with the calendar and should be corrected");
            appendItem(form.content, nextMessage, false);
        }

        ((GameCanvasHost) AppController.getCurrentDisplayable()).addCommand2(form, form.backCommand);
        // Both back and ignore are added and focus goes to back; no next action is offered.
        form.addButton(form.backAction);

        ((GameCanvasHost) AppController.getCurrentDisplayable()).addCommand2(form, form.ignoreCommand);
        form.addButton(form.ignoreAction);

        form.setStyle(2, 0xFFFFFF);
        form.buttonBar.setFocus(AppController.getVerifyForm().backAction);
        form.refreshLayout();
        form.repaint();
        form.setBusy(false);
    }
}
