package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public final class SecuritySettingsScreen extends BaseScreen {
    private CheckBoxItem inactivityLockBox;  // enable screen lock (password + inactivity) checkbox
    private boolean inactivityLockEnabled = false;
    private boolean serverPolicyLocked = false;  // if true, the server policy requires the inactivity lock
    private ValidatedTextField inactivityField;  // idle time in minutes
    private int maxInactivityMinutes = 0;  // server policy limitation (150 if no policy)
    private ValidatedTextField maxAttemptsField;
    private ValidatedTextField currentPasswordField;  // must be entered in order to change password
    private ValidatedTextField newPasswordField;
    private ValidatedTextField confirmPasswordField;
    private Vector errors;
    private SecurityManager securityManager;
    private boolean passwordAlreadySet = false;
    private boolean resetRequired;

    public SecuritySettingsScreen(AccountSettings account, boolean resetRequired) {
        super(account);
        this.resetRequired = resetRequired;

        // setup screen
        errors = new Vector();

        // get security manager.  used to check for server policy limitations
        securityManager = SecurityManager.getInstance();

        // add the screen
        ((GameCanvasHost) AppController.getCanvas()).addPanel(this, 25);
    } // end constructor

    protected final String getTitle() {
        return "Security Settings";
    } // end getTitle

    public final void populate(AccountSettings account) {
        // remove all components if rebuild
        root.removeAll();

        // get components.  screen is laid out in BaseScreen.refreshLayout() below
        // first create components, then lay them out

        // get inactivity lock field, set max timeout to 2.5 hours (2.5 hours = 150 minutes)
        inactivityLockBox = new DirtyOnChangeItem(this, "Enable AstraSync inactivity lock", (byte) 0);
        maxInactivityMinutes = 150;

        // if server policy limits the inactivity lock, set it and lock it.
        if (LicenseManager.isFeature1Allowed() && securityManager.isPasswordRequired()) {
            if (securityManager.getMaxInactivityTimeout() != 0) {
                // set inactivity lock, and initialize max inactivity timeout to the server policy limit
                inactivityLockEnabled = true;
                serverPolicyLocked = true;
                maxInactivityMinutes = Math.min(securityManager.getMaxInactivityTimeout(), maxInactivityMinutes);
            }
        }

        // select inactivity lock enabled checkbox
        int inactivityMinutes = 0;
        if (securityManager.getInactivityTimeout() != 0) {
            if (securityManager.isInactivityLockEnabled() || securityManager.isPasswordRequired()) {
                inactivityLockEnabled = true;
            }
            inactivityMinutes = Math.min(securityManager.getInactivityTimeout(), maxInactivityMinutes);
        } else {
            inactivityMinutes = maxInactivityMinutes;
        }
        inactivityLockBox.setChecked(inactivityLockEnabled);

        // set existing value if password already exists
        passwordAlreadySet = securityManager.getPasswordHistorySize() > 0;

        // get 'enable inactivity lock' checkbox
        if (serverPolicyLocked) {
            TextItem ti;
            if (passwordAlreadySet) {
                ti = new TextItem("Due to your server security policy, AstraSync will be locked after a period of inactivity.\n\n");
                addItem(root, ti, false);
            } else {
                ti = new TextItem("Due to your server security policy, AstraSync will be locked after a period of inactivity.\n\n" +
                        "You must enter a password for use with AstraSync below.\n\n");
                addItem(root, ti, false);
            }
        } else {
            root.add(inactivityLockBox);
        }

        // set inactivity lock field (initial value is the current timeout, limited to the maximum)
        int maxInactivityFieldWidth = TitledFormScreen.fontInfo.stringWidth("X" + maxInactivityMinutes);
        int formWidth = getWidth() - maxInactivityFieldWidth - 30;  // adjust for left-right insets
        TextItem tf = new TextItem("Inactivity period - 1 to " + maxInactivityMinutes + " minutes: ");
        Component lockTimeLine = new Component(new FlowLayout());
        tf.setPreferredSize(formWidth, tf.getPreferredHeight());
        addItem(lockTimeLine, tf, false);
        inactivityField = new DirtyRetryTask(this, AppController.getMidlet(), "", 2, false);
        ((Component) inactivityField).setDecorator(new RoundBorder(0x316bc6, 0x5a5b60));
        inactivityField.setText(String.valueOf(inactivityMinutes));
        ((Component) inactivityField).setPreferredSize(maxInactivityFieldWidth, ((Component) inactivityField).getPreferredHeight());
        ((Component) inactivityField).setFocusable(true);
        lockTimeLine.addAt(inactivityField, 100);

        // the line needs its preferred size computed
        lockTimeLine.requestPreferredSize();
        root.add(lockTimeLine);

        // get the max retry field
        maxAttemptsField = new DirtyRetryTask(this, AppController.getMidlet(), "", 131074, true);
        maxAttemptsField.setText(String.valueOf(securityManager.getMaxFailedAttempts()));

        // get new password text field (depends on if there's an old password already)
        String lengthString = "minimum of " + securityManager.getMinPasswordLength();
        if (securityManager.isAlphanumericRequired()) {
            lengthString += " alphanumeric characters";
        } else {
            lengthString += " characters";
        }

        if (passwordAlreadySet) {
            tf = new TextItem("New device password (optional) - " + lengthString + ": ");
            addItem(root, tf, false);
            newPasswordField = new PasswordTextField(this, AppController.getMidlet(), "");
        } else {
            tf = new TextItem("Device password - " + lengthString + ": ");
            addItem(root, tf, false);
            newPasswordField = new PasswordTextField(this, AppController.getMidlet(), "");
        }
        ((Component) newPasswordField).setDecorator(new RoundBorder(0x316bc6, 0x5a5b60));
        addItem(root, newPasswordField, true);

        // add new password confirmation field
        tf = new TextItem("Confirm new device password:");
        addItem(root, tf, false);
        confirmPasswordField = new PasswordTextField(this, AppController.getMidlet(), "");
        ((Component) confirmPasswordField).setDecorator(new RoundBorder(0x316bc6, 0x5a5b60));
        addItem(root, confirmPasswordField, true);

        // create old password field
        currentPasswordField = new PasswordTextField(this, AppController.getMidlet(), "");
        ((Component) currentPasswordField).setDecorator(new RoundBorder(0x316bc6, 0x5a5b60));
        ((Component) currentPasswordField).requestPreferredSize();

        // if a password already exists, require it to change security settings
        if (passwordAlreadySet) {
            tf = new TextItem("Current device password - required to save changes: ");
            addItem(root, tf, false);
            root.add(currentPasswordField);
        }

        // get max retry message
        if (LicenseManager.isFeature1Allowed() && securityManager.getMaxFailedAttempts() != 0) {
            tf = new TextItem("Your server has also set a maximum of " + String.valueOf(securityManager.getMaxFailedAttempts()) +
                    " password attempts before your data is erased.\n\n");
            addItem(root, tf, false);
        }

        // set text colors and lay out the screen
        setColorRecursive(2, 0xffffff);
        refreshLayout();
    }

    public final String[] getWarnings() {
        return new String[0];  // none
    } // end getWarnings

    public final void save(AccountSettings config) {
        // can assume all fields are valid

        try {
            // get new inactivity period, old and new password
            int maxIdle = Integer.parseInt(((TextFieldBase) inactivityField).getText().trim());
            String oldPassword = ((TextFieldBase) currentPasswordField).getText();
            String newPassword = ((TextFieldBase) newPasswordField).getText();

            // ensure that a password is set before the timeout is enabled
            if (!passwordAlreadySet && newPassword.length() > 0) {
                securityManager.setPassword(newPassword);
            } else if (newPassword.length() > 0) {
                securityManager.updatePassword(oldPassword, newPassword);
            }

            boolean lockEnabled = inactivityLockBox.isChecked();
            // the retry field must still be numeric
            Integer.parseInt(((TextFieldBase) maxAttemptsField).getText().trim());
            securityManager.setInactivityLock(lockEnabled, maxIdle);
        } catch (Exception e) {
            AppLog.logError("Exception in SecurityConfigScreen saving settings. " + e.toString());
        }

        // save method complete
        setDirty(false);
    } // end save

    public final String[] getErrors() {
        // return array of strings
        String[] errorArray = new String[errors.size()];
        int i = 0;
        for (Enumeration e = errors.elements(); e.hasMoreElements(); ) {
            errorArray[i++] = (String) e.nextElement();
        }
        return errorArray;
    } // end getErrors

    // validate the screen
    public final boolean isValid() {
        // clear old error list
        errors.removeAllElements();

        // get field values
        boolean inactivityLockEnabled = inactivityLockBox.isChecked();
        String oldPassword = ((TextFieldBase) currentPasswordField).getText();
        String newPassword = ((TextFieldBase) newPasswordField).getText();
        String confirmNewPassword = ((TextFieldBase) confirmPasswordField).getText();

        // inactivity lock timer checks
        try {
            int inactivitySeconds = Integer.parseInt(((TextFieldBase) inactivityField).getText().trim());
            if (inactivitySeconds < 1 || inactivitySeconds > maxInactivityMinutes) {
                errors.addElement("The inactivity period must be between 1 and " + maxInactivityMinutes + " minutes");
            }
        } catch (NumberFormatException e) {
            errors.addElement("The inactivity period must be numeric");
        }

        // a password is required by the server policy
        boolean newPasswordRequired = false;
        if (securityManager.isPasswordRequired() && LicenseManager.isFeature1Allowed()) {
            newPasswordRequired = true;
        }

        // only ask for new password if password doesn't already exist
        if (!passwordAlreadySet && (newPasswordRequired || inactivityLockEnabled) && newPassword.length() <= 0) {
            if (newPasswordRequired) {
                errors.addElement("A password is required by your server security policy");
            } else {
                errors.addElement("A password is required when the inactivity lock is enabled");
            }
        } else {
            if (newPassword.length() == 0 && confirmNewPassword.length() > 0) {
                // password confirmation must match, error if new password field is blank
                errors.addElement("New password and confirmation must match.");
            } else if (newPassword.length() > 0) {
                // password must match new password confirm if new password field has text.  check its strength as well
                String wrongLengthError = "The new device password is too short, must be at least " +
                        securityManager.getMinPasswordLength() + " characters";
                String noAlphanumericError = "The new device password must contain alphanumeric characters";

                if (passwordAlreadySet == false) {
                    wrongLengthError = "The device password is too short, must be at least " +
                            securityManager.getMinPasswordLength() + " characters";
                    noAlphanumericError = "The device password must contain alphanumeric characters";
                }

                try {
                    securityManager.validatePasswordCandidate(newPassword);
                } catch (MultiCodeException mce) {
                    if (mce.codes[0] == 3) {
                        errors.addElement(wrongLengthError);
                    } else if (mce.codes[0] == 9) {
                        errors.addElement(noAlphanumericError);
                    }
                }

                // but are they the same?
                if (!confirmNewPassword.equals(newPassword)) {
                    errors.addElement("New password and confirmation must match.");
                }
            }
        }

        if (passwordAlreadySet) {
            if (oldPassword.length() > 0) {
                // need to make sure the password matches
                try {
                    if (securityManager.validatePassword(oldPassword, false) == false)
                        errors.addElement("Current password is incorrect");
                } catch (MultiCodeException e) {
                    errors.addElement("Current password is incorrect");
                }
            } else {
                errors.addElement("To alter the security settings you must enter your current password.");
            }
        }

        // if there are any errors, return false here
        if (errors.size() == 0)
            return true;
        else
            return false;
    } // end isValid

    public final boolean isResetRequired() {
        return resetRequired;
    }

    public final void clearResetRequired() {
        resetRequired = false;
    }
} // end class SecuritySettingsScreen
