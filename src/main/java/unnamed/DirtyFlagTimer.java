/*
 * A validated text field for the server configuration screen that marks the screen dirty on every
 * text change.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

final class DirtyFlagTimer extends ValidatedTextField {
    private final ServerConfigScreen screen;

    DirtyFlagTimer(final ServerConfigScreen serverConfig, final MIDlet midlet, final String hint, final int constraints) {
        super(midlet, hint, constraints, true, 10);
        this.screen = serverConfig;
    }

    protected final void onTextChanged() {
        screen.setDirty(true);
    }
}
