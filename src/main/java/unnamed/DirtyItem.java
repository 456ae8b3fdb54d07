/*
 * Text field that marks its owning settings screen dirty each time its text changes.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

final class DirtyItem extends ValidatedTextField
{
    private final EmailSettingsScreen owner;
    
    DirtyItem(EmailSettingsScreen owner, MIDlet midlet, String s)
    {
        super(midlet, s, 0, true, 14);
        this.owner = owner;
    }

    protected final void onTextChanged()
    {
        owner.setDirty(true);
    }
}
