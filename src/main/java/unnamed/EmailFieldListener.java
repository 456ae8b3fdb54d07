package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * Username field that marks the owning screen dirty and locks and clears the
 * domain field while the username contains an '@'.
 */
final class EmailFieldListener extends ValidatedTextField { 

    private final ServerConfigScreen owner4;

    EmailFieldListener(ServerConfigScreen owner4, MIDlet midlet, String label) {
        super(midlet, label, 0, true, 10);
        this.owner4 = owner4;
    }

    protected final void onTextChanged() {
        owner4.setDirty(true);
        String username = ((MultiTapTextField) ServerConfigScreen.getUsernameField(owner4)).getText();
        // An '@' means the username carries the domain, so the domain field is cleared and locked.
        // 131072 is the MIDP TextField.UNEDITABLE value, and 0 is ANY.
        if (username.indexOf('@') > -1) {
            ((MultiTapTextField) ServerConfigScreen.getDomainField(owner4)).setConstraints(131072);
            ServerConfigScreen.getDomainField(owner4).setText("");
            ((Component) ServerConfigScreen.getDomainField(owner4)).repaint();
        } else {
            ((MultiTapTextField) ServerConfigScreen.getDomainField(owner4)).setConstraints(0);
        }
    }

}
