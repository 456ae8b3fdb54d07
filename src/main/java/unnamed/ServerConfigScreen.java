/*
 * Builds, checks and saves the server account form, and runs a screen-level auto-discovery of the
 * server URL. populateForm fills fields from AccountSettings and records the shown domain and
 * username for getWarnings; validate checks the fields and save writes them back.
 * startAutodiscovery swaps the form for a progress message and starts an AutoDiscoveryManager.
 * onShow redraws per-request progress and, once no request is pending, calls finishAutodiscovery,
 * which records the result in a settings copy and queues a RepaintTask. onHide and onCancel
 * restore the wizard Commands and buttons.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;

public final class ServerConfigScreen extends BaseScreen implements Lifecycle {
    private ValidatedTextField emailField;
    private ValidatedTextField domainField;
    private ValidatedTextField usernameField;
    private ValidatedTextField passwordField;
    private ValidatedTextField serverField;
    private CheckBoxItem sslCheckbox;
    /**
     * Rebuilt by validate on each call and read by getErrors; isValid passes only when it ends
     * empty.
     */
    private Vector validationErrors;
    /**
     * Domain and username as populateForm displayed them; getWarnings compares the trimmed current
     * text against these.
     */
    private String originalDomain = "";
    private String originalUsername = "";
    /**
     * Non-null only while a discovery run is live; onShow and onCancel set it back to null when
     * the run ends.
     */
    private AutoDiscoveryManager autodiscovery;
    /**
     * True only after finishAutodiscovery received a URL and false after it got null. It decides
     * whether the stored password is shown, becomes autoDiscoveryInUse in save, and makes onHide
     * queue the wizard's Next.
     */
    private boolean useSsl = false;
    /**
     * Set by the constructor or by startAutodiscovery; when true, the form adds the server row and
     * the Use SSL checkbox.
     */
    private boolean editMode = false;
    private Command nextCommand;
    private Command backCommand;
    private HighlightButton nextListener;
    private HighlightButton backListener;
    /**
     * Set by onCancel under the lock so that an onShow arriving after the cancel returns at once;
     * cleared only when startAutodiscovery creates a new manager.
     */
    private boolean autodiscoveryCancelled;
    private HighlightButton retryListener;
    private Command retryCommand;
    private HighlightButton skipListener;
    private Command skipCommand;

    public ServerConfigScreen(AccountSettings settings, boolean isEditMode) {
        super(settings);
        validationErrors = new Vector();
        editMode = isEditMode;
        ((GameCanvasHost) AppController.getCanvasHost()).addPanel(this, 23);
    }

    protected final String getTitle() {
        return "Server Configuration";
    }

    /**
     * Same as populateForm with the password hidden unless a discovery found a URL.
     */
    public final void populate(AccountSettings settings) {
        populateForm(settings, false);
    }

    /**
     * Rebuilds the whole form on each call with new field objects, so the static accessors return
     * only the fields of the latest build.
     */
    public final void populateForm(AccountSettings settings, boolean showPassword) {
        root.removeAll();
        int labelWidth = TitledFormScreen.fontInfo.stringWidth("Email address: ");
        // In edit mode an empty server URL, which finishAutodiscovery stores when nothing was
        // found, adds the manual-configuration notice.
        if (editMode && (settings.serverUrl == null || settings.serverUrl.length() <= 0)) {
            Component msgGroup = new Component(new FlowLayout());
            msgGroup.setColor(2, 16777215);
            msgGroup.setFocusable(false);
            Component msgLine1 = new LabelItem("Could not auto-configure.", 1);
            msgLine1.setColor(2, 16777215);
            msgLine1.setFocusable(false);
            msgGroup.add(msgLine1);
            Component msgLine2 = new LabelItem("Please configure manually.", 1);
            msgLine2.setColor(2, 16777215);
            msgLine2.setFocusable(false);
            msgGroup.add(msgLine2);
            msgGroup.requestPreferredSize();
            root.add(msgGroup);
        }

        Component emailRow = new Component(new FlowLayout());
        emailRow.setColor(2, 16777215);
        Component lblEmail = new LabelItem("Email address: ", 4);
        lblEmail.setColor(2, 16777215);
        lblEmail.setPreferredSize(labelWidth, lblEmail.getPreferredHeight());
        lblEmail.setFocusable(false);
        emailRow.add(lblEmail);
        emailField = new DirtyRetryTask(this, AppController.getDisplayHandle(), "", 1, true);
        ((Component) emailField).setDecorator(new RoundBorder(3238854, 5921632));
        emailField.setText(settings.emailAddress);
        ((Component) emailField).setColor(2, 16777215);
        ((Component) emailField).requestPreferredSize();
        emailRow.addAt(emailField, 100);
        emailRow.requestPreferredSize();
        root.add(emailRow);

        boolean serverUsesSsl = false;
        if (editMode) {
            Component serverRow = new Component(new FlowLayout());
            serverRow.setColor(2, 16777215);
            String displayUrl = "";
            String url = settings.serverUrl;
            if (url != null && url.length() > 0) {
                serverUsesSsl = url.startsWith("https");
                int hostIndex = url.indexOf("://") + 3;
                displayUrl = url.substring(hostIndex);
            }
            Component lblServer = new LabelItem("Server: ", 4);
            lblServer.setPreferredSize(labelWidth, lblServer.getPreferredHeight());
            lblServer.setColor(2, 16777215);
            lblServer.setFocusable(false);
            serverRow.add(lblServer);
            serverField = new DirtyRetryTask(this,
                    AppController.getDisplayHandle(), "",
                    4, true);
            serverField.setText(displayUrl);
            ((Component) serverField).setDecorator(new RoundBorder(
                                3238854,
                                5921632));
            ((Component) serverField).setColor(2, 16777215);
            ((Component) serverField).requestPreferredSize();
            serverRow.addAt(serverField, 100);
            serverRow.requestPreferredSize();
            root.add(serverRow);
        }

        Component domainRow = new Component(new FlowLayout());
        domainRow.setColor(2, 16777215);
        Component lblDomain = new LabelItem("Domain: ", 4);
        lblDomain.setColor(2, 16777215);
        lblDomain.setPreferredSize(labelWidth, lblDomain.getPreferredHeight());
        lblDomain.setFocusable(false);
        domainRow.add(lblDomain);
        // When the stored username contains '@', the domain is carried in it, so the field starts
        // empty and is built with the other flag value.
        domainField = new DirtyFlagTimer(this,
                AppController.getDisplayHandle(), "",
                settings.username.indexOf('@') > -1 ? 131072 : 0);
        domainField.setText(settings.username.indexOf('@') > -1 ? "" : settings.getDomain());

        ((Component) domainField).setDecorator(new RoundBorder(
                3238854,
                5921632));
        ((Component) domainField).setColor(2, 16777215);
        ((Component) domainField).requestPreferredSize();
        domainRow.addAt(domainField, 100);
        domainRow.requestPreferredSize();
        root.add(domainRow);
        // Captured after filling the field, so getWarnings compares against what was
        // actually shown.
        originalDomain = ((MultiTapTextField) domainField).getText();

        Component usernameRow = new Component(new FlowLayout());
        usernameRow.setColor(2, 16777215);
        Component lblUsername = new LabelItem("Username: ", 4);
        lblUsername.setColor(2, 16777215);
        lblUsername.setPreferredSize(labelWidth, lblUsername.getPreferredHeight());
        lblUsername.setFocusable(false);
        usernameRow.add(lblUsername);
        usernameField = new EmailFieldListener(this,
                AppController.getDisplayHandle(), "");
        // A name with '@' is shown whole; otherwise only the user part from getUser is shown,
        // beside the domain from getDomain.
        usernameField.setText(settings.username.indexOf('@') > -1 ? settings.username : settings.getUser());
        ((Component) usernameField).setDecorator(new RoundBorder(
                3238854,
                5921632));
        ((Component) usernameField).setColor(2, 16777215);
        ((Component) usernameField).requestPreferredSize();
        usernameRow.addAt(usernameField, 100);
        usernameRow.requestPreferredSize();
        root.add(usernameRow);
        originalUsername = ((MultiTapTextField) usernameField).getText();

        Component passwordRow = new Component(new FlowLayout());
        passwordRow.setColor(2, 16777215);
        Component lblPassword = new LabelItem("Password: ", 4);
        lblPassword.setColor(2, 16777215);
        lblPassword.setPreferredSize(labelWidth, lblPassword.getPreferredHeight());
        lblPassword.setFocusable(false);
        passwordRow.add(lblPassword);
        passwordField = new DirtyFlagTimer(this, AppController.getDisplayHandle(),
                "", 65536);
        // The stored password is filled in only when the caller asks or a discovery found a URL;
        // otherwise the field starts blank and validate will demand it.
        if ((showPassword || useSsl) && settings.password != null && settings.password.length() > 0) {
            passwordField.setText(settings.password);
        }
        ((MultiTapTextField) passwordField).disableEditing();
        ((Component) passwordField).setDecorator(new RoundBorder(
                3238854,
                5921632));
        ((Component) passwordField).setColor(2, 16777215);
        ((Component) passwordField).requestPreferredSize();
        passwordRow.addAt(passwordField, 100);
        passwordRow.requestPreferredSize();
        root.add(passwordRow);

        Component sslRow = new Component(new FlowLayout());
        sslRow.setColor(2, 16777215);
        Component sslSpacer = new LabelItem("", 4);
        sslSpacer.setColor(2, 16777215);
        sslSpacer.setPreferredSize(labelWidth, sslSpacer.getPreferredHeight());
        sslSpacer.setFocusable(false);
        sslRow.add(sslSpacer);

        // Only edit mode gets the checkbox; it starts ticked when the stored URL begins with
        // "https".
        if (editMode) {
            sslCheckbox = new DirtyOnChangeItem(this, "Use SSL", (byte) 0);
            sslCheckbox.setColor(2, 16777215);
            if (serverUsesSsl) {
                sslCheckbox.setChecked(true);
            }
            sslRow.addAt(sslCheckbox, 100);
            sslRow.requestPreferredSize();
            root.add(sslRow);
        }

        refreshLayout();
    }

    /**
     * At most one warning: a username change is reported first and hides a domain change. With
     * original "bob" and current "alice", only the username warning appears, even if the domain
     * also changed.
     */
    public final String[] getWarnings() {
        Vector warnings = new Vector();
        String currentUsername = ((MultiTapTextField) usernameField).getText().trim();
        String currentDomain = ((MultiTapTextField) domainField).getText().trim();
        if (currentUsername.compareTo(originalUsername) != 0) {
            warnings.addElement("Changing the user name requires wiping synchronized data and application configuration information. ");
        } else if (currentDomain.compareTo(originalDomain) != 0) {
            warnings.addElement("Changing the email domain requires wiping synchronized data and application configuration information. ");
        }
        String[] result = new String[warnings.size()];
        for (int i = 0; i < warnings.size(); i++) {
            result[i] = (String) warnings.elementAt(i);
        }
        return result;
    }

    public final void save(AccountSettings settings) {
        settings.emailAddress = ((MultiTapTextField) emailField).getText().trim();
        String username = ((MultiTapTextField) usernameField).getText().trim();
        String domain = ((MultiTapTextField) domainField).getText().trim();
        // A name with '@' or '\' is kept, a '/' is turned into '\', and a bare name is prefixed
        // with the domain and '\'; domain "CORP" with user "bob" gives "CORP\bob".
        if (username.indexOf('@') > -1) {
            settings.username = username;
        } else if (username.indexOf('\\') > -1) {
            settings.username = username;
        } else if (username.indexOf('/') > -1) {
            settings.username = username.replace('/', '\\');
        } else {
            settings.username = new StringBuffer().append(domain).append('\\').append(username).toString();
        }
        // The password is saved untrimmed, unlike the other fields.
        settings.password = ((MultiTapTextField) passwordField).getText();
        // The server URL changes only when the server field exists and holds text; the scheme
        // follows the checkbox, or is https when there is no checkbox.
        if (serverField != null && ((MultiTapTextField) serverField).getText() != null && ((MultiTapTextField) serverField).getText().length() > 0) {
            String host = extractHost(((MultiTapTextField) serverField).getText());
            if (sslCheckbox != null) {
                String prefix = sslCheckbox.isChecked() ? "https://" : "http://";
                settings.serverUrl = new StringBuffer().append(prefix).append(host).toString();
            } else {
                settings.serverUrl = new StringBuffer().append("https://").append(host).toString();
            }
        }
        // autoDiscoveryInUse is true only when the last discovery on this screen found a URL;
        // setDirty(false) then marks the form as saved.
        settings.autoDiscoveryInUse = useSsl;
        setDirty(false);
    }

    public final String[] getErrors() {
        String[] result = new String[validationErrors.size()];
        int index = 0;
        Enumeration enumeration = validationErrors.elements();
        while (enumeration.hasMoreElements()) {
            result[index++] = (String) enumeration.nextElement();
        }
        return result;
    }

    private static String extractHost(String serverUrl) {
        String cleaned = serverUrl.trim();
        if (cleaned.indexOf("http://") != -1) {
            cleaned = cleaned.substring(7);
        } else if (cleaned.indexOf("https://") != -1) {
            cleaned = cleaned.substring(8);
        }
        int pathIndex = cleaned.indexOf("/");
        if (pathIndex != -1) {
            cleaned = cleaned.substring(0, pathIndex);
        }
        return cleaned.trim();
    }

    /**
     * validate's own return value is ignored here; only the error list counts.
     */
    public final boolean isValid() {
        validate();
        if (validationErrors.size() == 0) {
            return true;
        }
        return false;
    }

    // Collects the validation errors; returns true when some field is filled in but the password is empty.
    public final boolean validate() {
        boolean hasPassword = false;
        boolean hasInput = false;
        validationErrors.removeAllElements();
        String emailText = ((MultiTapTextField) emailField).getText().trim();
        if (emailText.length() == 0) {
            validationErrors.addElement("Email address is empty");
        } else {
            // '@' must come after at least one character, so both "@corp.com" and "bob" are
            // rejected.
            if (emailText.indexOf('@') < 1) {
                validationErrors.addElement("Email address is invalid");
            }
            hasInput = true;
        }

        String username = ((MultiTapTextField) usernameField).getText().trim();
        String domain = ((MultiTapTextField) domainField).getText().trim();
        if (username.length() == 0) {
            validationErrors.addElement("Username is empty");
        } else {
            // With an empty domain, the username must carry it as user@domain, with '@' again at
            // index 1 or later.
            if (domain.length() == 0 && username.indexOf('@') < 1) {
                validationErrors.addElement("Username must be in format 'user@domain' if domain is empty");
            }
            hasInput = true;
        }

        // The password is not trimmed, so spaces count as an entry.
        if (((MultiTapTextField) passwordField).getText().length() == 0) {
            validationErrors.addElement("You must enter your password.");
        } else {
            hasPassword = true;
        }

        if (serverField != null) {
            // The server field is rewritten to its bare host as a side effect, so the user sees
            // the cleaned value after any check.
            serverField.setText(extractHost(((MultiTapTextField) serverField).getText()));
            if (((MultiTapTextField) serverField).getText().length() == 0) {
                validationErrors.addElement("Server URL is empty");
            } else {
                hasInput = true;
            }
        }

        // Example: email and username filled but password empty returns true; an empty form
        // returns false.
        if (!hasPassword && hasInput) {
            return true;
        }
        return false;
    }

    /**
     * Stores the wizard Commands and buttons for onHide and onCancel, shows only Back during the
     * run, and starts discovery with the stored address, username and password.
     */
    public final void startAutodiscovery(AccountSettings settings,
            Command backCmd, HighlightButton backBtn,
            Command nextCmd, HighlightButton nextBtn,
            Command retryCmd, HighlightButton retryBtn,
            Command skipCmd, HighlightButton skipBtn) {
        editMode = true;
        nextCommand = nextCmd;
        backCommand = backCmd;
        nextListener = nextBtn;
        backListener = backBtn;
        retryListener = retryBtn;
        retryCommand = retryCmd;
        skipListener = skipBtn;
        skipCommand = skipCmd;
        ((GameCanvasHost) AppController.getCanvasHost()).addCommand2(this, backCmd);
        ((GameCanvasHost) AppController.getCanvasHost()).removeCommand2(this, nextCmd);
        ((GameCanvasHost) AppController.getCanvasHost()).removeCommand2(this, skipCmd);
        ((GameCanvasHost) AppController.getCanvasHost()).removeCommand2(this, retryCmd);
        // The Command swap above runs even when busy; only the form and button changes below are
        // skipped.
        if (isBusy()) {
            return;
        }
        setBusy(true);
        root.removeAll();
        TextItem statusMessage = new TextItem("Performing autodiscovery.  This may take several minutes.\r\n\r\n");
        statusMessage.setColor(2, 16777215);
        BaseScreen.addToScreen(root, statusMessage, false);
        refreshLayout();
        removeButton(retryBtn);
        removeButton(skipBtn);
        removeButton(nextBtn);
        insertButton(backBtn, 0);
        // An existing manager is reused, and only a newly created one clears
        // autodiscoveryCancelled.
        if (autodiscovery == null) {
            autodiscovery = new AutoDiscoveryManager(this, null);
            autodiscoveryCancelled = false;
        }
        String user = settings.username;
        String address = settings.emailAddress;
        String pass = settings.password;
        autodiscovery.startDiscovery(address, user, pass);
    }

    public final void onShow() {
        MethodTrace trace = new MethodTrace("ServerConfigScreen", "newResultsAvailable");
        trace.logEntry();
        try {
            // Shares the screen's lock with onCancel, so a cancel and a result update do not
            // interleave.
            synchronized (this) {
                if (autodiscoveryCancelled) {
                    return;
                }
                Vector results = autodiscovery.getResults();
                // Counts requests still at status 1 or 2; zero means none is pending and the run
                // ends here.
                int method1Status = 0;
                String foundUrl = null;
                Enumeration enumeration = results.elements();
                while (enumeration.hasMoreElements()) {
                    AutoDiscoverRequest request = (AutoDiscoverRequest) enumeration.nextElement();
                    // foundUrl keeps the first status-3 request that has a URL. Example: a status
                    // 3 with a URL followed by a status 2 gives a URL and a count of 1, so
                    // progress is still drawn.
                    if (foundUrl != null || request.status != 3) {
                        if (request.status == 1 || request.status == 2) {
                            method1Status++;
                        }
                    } else if (request.resolvedUrl != null) {
                        foundUrl = request.resolvedUrl;
                    }
                }
                // The manager is stopped before finishAutodiscovery and dropped after it, whether
                // or not a URL was found.
                if (method1Status == 0) {
                    autodiscovery.stop();
                    finishAutodiscovery(foundUrl, true);
                    autodiscovery = null;
                    return;
                }
                root.removeAll();
                TextItem statusMessage = new TextItem("Performing autodiscovery.  This may take several minutes.\r\n\r\n");
                statusMessage.setColor(2, 16777215);
                BaseScreen.addToScreen(root, statusMessage, false);

                String methodLabel = null;
                Component status = null;

                enumeration = results.elements();
                while (enumeration.hasMoreElements()) {
                    AutoDiscoverRequest request = (AutoDiscoverRequest) enumeration.nextElement();
                    methodLabel = null;
                    // Type 0 is labelled Method 1, type 2 Method 3, and any other type Method 2.
                    if (request.type == 0) {
                        methodLabel = "Method 1 ";
                    } else if (request.type == 2) {
                        methodLabel = "Method 3 ";
                    } else {
                        methodLabel = "Method 2 ";
                    }
                    // Status 1 draws no line; only statuses 2 and 3 do.
                    switch (request.status) {
                        case 2:
                            status = new TextItem(new StringBuffer().append(methodLabel).append(": testing").toString());
                            status.setColor(2, 16777215);
                            BaseScreen.addToScreen(root, status, false);
                            break;
                        case 3:
                            if (request.resolvedUrl != null) {
                                status = new TextItem(new StringBuffer().append(methodLabel).append(": success").toString());
                            } else {
                                status = new TextItem(new StringBuffer().append(methodLabel).append(": failed").toString());
                            }
                            status.setColor(2, 16777215);
                            BaseScreen.addToScreen(root, status, false);
                            break;
                    }
                }
                refreshLayout();
            }
        } finally {
            trace.exit();
        }
    }

    /**
     * Restores the form's commands. After a successful discovery it also fires the options
     * controller's wizard Next, queued on the display thread behind finishAutodiscovery's
     * RepaintTask, so Next saves the form that shows the found server.
     */
    public final void onHide() {
        ((GameCanvasHost) AppController.getCanvasHost()).removeCommand2(this, backCommand);
        ((GameCanvasHost) AppController.getCanvasHost()).addCommand2(this, skipCommand);
        ((GameCanvasHost) AppController.getCanvasHost()).addCommand2(this, retryCommand);
        // Buttons change only while the screen is shown and focused; the Commands are swapped
        // regardless.
        if (isVisible() && isFocused()) {
            removeButton(backListener);
            addButton(retryListener);
            addButton(skipListener);
        }
        if (useSsl) {
            AppController.getDisplay().callSerially(new ActionRunner(AppController.getOptionsController().wizardNextAction));
        }
    }

    /**
     * Stops a live run and finishes it with no URL, which clears the copy's server URL and useSsl,
     * then restores all four Commands and puts Next at button position 1.
     */
    public final void onCancel() {
        synchronized (this) {
            if (autodiscovery != null) {
                autodiscovery.stop();
                autodiscovery = null;
                autodiscoveryCancelled = true;
                finishAutodiscovery(null, true);
            }
        }
        ((GameCanvasHost) AppController.getCanvasHost()).removeCommand2(this, backCommand);
        ((GameCanvasHost) AppController.getCanvasHost()).addCommand2(this, nextCommand);
        ((GameCanvasHost) AppController.getCanvasHost()).addCommand2(this, skipCommand);
        ((GameCanvasHost) AppController.getCanvasHost()).addCommand2(this, retryCommand);
        removeButton(backListener);
        addButton(retryListener);
        addButton(skipListener);
        insertButton(nextListener, 1);
    }

    /**
     * Works on a settings copy, not the live settings: the URL, or an empty string, goes into the
     * copy that the queued RepaintTask receives. setBusy(false) runs at once, before that task.
     */
    private void finishAutodiscovery(String discoveredUrl, boolean notify) {
        AccountSettings settings = AppController.getSettingsCopy();
        if (discoveredUrl == null) {
            settings.serverUrl = "";
            useSsl = false;
        } else {
            settings.serverUrl = discoveredUrl;
            useSsl = true;
        }
        AppController.getDisplay().callSerially(new RepaintTask(this, settings));
        setBusy(false);
    }

    public final boolean isUseSsl() {
        return useSsl;
    }

    public final boolean isEditMode() {
        return editMode;
    }

    /**
     * Package accessors for the username and domain fields built by the last populateForm.
     */
    static ValidatedTextField getUsernameField(ServerConfigScreen screen) {
        return screen.usernameField;
    }

    static ValidatedTextField getDomainField(ServerConfigScreen screen) {
        return screen.domainField;
    }
}
