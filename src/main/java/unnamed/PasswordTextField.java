package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * Password entry (characters shown masked); any edit marks the owning settings screen as having
 * unsaved changes.
 */
final class PasswordTextField extends ValidatedTextField
{
    private final BaseScreen owner;

    PasswordTextField(BaseScreen owner, MIDlet midlet, String s)
    {
        super(midlet, s, 0x10000, true, 14);
        this.owner = owner;
    }

    protected final void onTextChanged()
    {
        owner.setDirty(true);
    }
}
