package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Form used to unlock the application.  Prompts for a password, 
 * and then validates it before unlock is completed.
 */
public final class UnlockForm extends BaseComponentHolder implements CommandListener, MembershipListener {
	/**
	 * Unlock command
	 */
	private Command unlockCommand = new Command("Unlock", Command.OK, 100);
	
    /**
     * Close command
     */
    private Command closeCommand = new Command("Close", Command.EXIT, 101);

	/**
	 * Password field is to hold the user password if required.
	 */
	private TextFieldBase passwordField = null;
	
	/**
	 * The message field contains the text to inform the user about the
	 * password they are requested to enter.  It can also be used to 
	 * indicate an error has occurred.
	 */
	private TextItem messageField2 = null;
	
	/**
	 * Boolean to check that the user has entered the codeword.
	 */
	private static boolean codewordVerified = false;
	
	/**
	 * Boolean to check that we are expecting the codeword to be entered.
	 */
	private static boolean awaitingCodeword = false;
	
	/**
	 * Constructs the unlock form.
	 * @param holder
	 */
	public UnlockForm(final GameCanvasHost holder, final AccountSettings accountSettings) {
		super(holder);
		canvas = holder;
		
		// object on which unlock command will be executed
		canvas.addCommand2(this, unlockCommand);
		canvas.addCommand2(this, closeCommand);

		// add password label and text box
		passwordField = Theme.getLookAndFeel().loadResource("Password", 65536);
		((MultiTapTextField) passwordField).disableEditing();
		passwordField.requestPreferredSize();
		
		// create the information field
		messageField2 = new TextItem("", 1);
		messageField2.setFocusable(false);
		messageField2.setColor(6, 0xc82c27);
		messageField2.requestPreferredSize();
		
		// create a temp component to hold the two fields
		final Component componentHolder = new Component();
		componentHolder.setGap(0, 0);
		componentHolder.add(passwordField);
		componentHolder.add(messageField2);
		componentHolder.requestPreferredSize();
		componentHolder.setColorRecursive(2, 0x316bc6);
		componentHolder.setColorRecursive(3, 0xffffff);
		// Registering here lets itemAdded below receive input events.
		getRootLayer().addActionListener((MembershipListener) this);
		
		addContent(componentHolder);
	}
	
	/**
	 * Update display
	 * @param text
	 */
	private void showMessage(final String text) {
		messageField2.setText(text);
		messageField2.requestPreferredSize();
		messageField2.repaint();
	}
	
	/**
	 * CommandListener
	 * @see javax.microedition.lcdui.CommandListener#commandAction(javax.microedition.lcdui.Command, javax.microedition.lcdui.Displayable)
	 */
	public final void commandAction(final Command c, final Displayable d) {
		SecurityManager securityManager = SecurityManager.getInstance();
		
		// test for unlock command
        if (c == unlockCommand)
        {
        	try {
        		// Blank input returns before the field is cleared, so the whitespace stays in it.
        		if (passwordField.getText().trim().length() == 0) {	// no need to process if empty
        			return;
        		}
        		// Both flags are static, so the codeword state survives a new UnlockForm.
        		if (awaitingCodeword) {
        			// The comparison is exact and case-sensitive on the untrimmed text. Once
        			// codewordVerified is set, checkAttempts stops asking for the codeword.
        			if (passwordField.getText().equals("AstraSync")) {
        				codewordVerified = true;
        				showMessage("");
        				checkAttempts(securityManager);
        			}
        			else {
        				showMessage("Incorrect codeword, please try again");
        			}
        		}
                else if (securityManager.validatePassword(passwordField.getText(), true))
                {
                	// validation successful, start components
        			securityManager.resetIdleTimer();
                	startComponents();
                }
                else
                {
                	// validation failed.  Ensure authenticated state is reset
					codewordVerified = false;                	
                	
                	// show the failure to the user
                	showMessage("Incorrect password, please try again");
                	
                	// A failed password has reset codewordVerified, so the codeword can be asked
                	// again at the next threshold.
                	checkAttempts(securityManager);
                }
        	}
        	catch(final MultiCodeException mEx) {
        		// Code 1 stops the components. Any other code only shows a generic message, and
        		// the field is cleared either way.
        		if (mEx.codes[0] == 1) {
        			stopComponents();
                }
                else {
                	showMessage("Unexpected error");
                }
        	}
        	
        	// clear the input field
    		passwordField.setText("");

            return;
        }
	}
	
	/**
	 * Check if we need to advise the user something.
	 * 
	 * @param securityManager
	 */
	private void checkAttempts(SecurityManager securityManager) {
		boolean lastAttempt = false;
		boolean secondLastAttempt = false;
		int failedAttempts;
		// A maximum of 0 means no limit and no warnings. With max 10, the codeword is asked at 5
		// and at 1 remaining. With max 2 or 3, max / 2 is 1, so both thresholds fall on the same
		// attempt.
		if (securityManager.getMaxFailedAttempts() != 0) {
			failedAttempts = (securityManager
					.getMaxFailedAttempts() - securityManager.getFailedAttempts());
			lastAttempt = (failedAttempts == 1);
			secondLastAttempt =  (failedAttempts == (securityManager
					.getMaxFailedAttempts() / 2));
		}
		// After the codeword is verified, the last attempt shows the wipe warning instead of
		// asking again.
		if (!codewordVerified && (lastAttempt || secondLastAttempt)) {
			setMessage("Enter the word 'AstraSync' in order to re-enter your device password");
			awaitingCodeword = true;
		}
		else if (lastAttempt) {
			awaitingCodeword = false;
			setMessage("This is your final attempt to unlock your device before it wipes");
		}
		else {
			awaitingCodeword = false;
			setMessage("AstraSync is locked, please enter your device password to unlock AstraSync.");
		}
	}

	/**
	 * @see unnamed.MembershipListener#itemRemoved(unnamed.InputEvent)
	 */
	public final void itemRemoved(final InputEvent event) {}

	/**
	 * @see unnamed.MembershipListener#itemAdded(unnamed.InputEvent)
	 */
	public final void itemAdded(final InputEvent e) {
		// Enter, either as a newline control from the character map or as key code 10, acts like
		// the Unlock command.
		if (CharacterMap.getControlChar(e.data1, e.data2) == '\n' ||
				KeyCodeMapper.mapKeyToCode(e) == 10) {
			commandAction(unlockCommand, canvas);
		}		
	}
	
	/**
	 * Updates the attempt message and clears the status text.
	 */
	public final void layoutContent() {
		// update failed attempt count
		SecurityManager securityManger = SecurityManager.getInstance();
		// The attempt prompt is refreshed and any old status text is cleared.
		checkAttempts(securityManger);
		
		showMessage("");
	}
}
