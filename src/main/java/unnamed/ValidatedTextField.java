/*
 * Provides a text field that remembers the text last set by setText and calls onTextChanged when
 * the current text is non-empty and differs from it. That check runs on pointer events and when
 * the field is hidden. Mode bits decide whether a pointer event of type 8 ends the entry, in which
 * case registered listeners get handleButtonPress instead of the field handling the event.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.midlet.MIDlet;

public class ValidatedTextField extends MultiTapTextField {
    private Vector listeners;
    private String lastText = "";
    /**
     * The default mode 1 has bit 1 set, so the entry-ending branch never applies until the
     * constructor sets another mode.
     */
    private int mode = 1;

    public ValidatedTextField(MIDlet midlet, String text, int maxSize, boolean allowEmpty, int mode) {
        super(midlet, text, maxSize, allowEmpty);
        this.mode = mode;
        this.listeners = new Vector();
    }

    protected boolean handlePointerPressed(InputEvent inputEvent) {
        // in this mode the event ends the entry: listeners are told instead of passing it on
        if ((this.mode & 1) != 1 && (this.mode & 2) == 2 && inputEvent.type == 8
                && !((this.mode & 4) == 4 && inputEvent.data1 == 10 || (this.mode & 8) == 8 && inputEvent.data1 == 32)) {
            // Listeners are told only when the text is new, but the event is consumed either way.
            if (hasNewText()) {
                onTextChanged();
                for (int i = 0; i < this.listeners.size(); i++) {
                    if (this.listeners.elementAt(i) != null) {
                        ((ItemActionListener) this.listeners.elementAt(i)).handleButtonPress(this);
                    }
                }
            }
            return true;
        }
        boolean consumed = super.handlePointerPressed(inputEvent);
        if (hasNewText()) {
            onTextChanged();
        }
        return consumed;
    }

    /**
     * lastText changes only through setText and clearLastText, so onTextChanged can fire again for
     * the same typed text.
     */
    private boolean hasNewText() {
        return super.getText() != null && super.getText().length() > 0 && !super.getText().equals(this.lastText);
    }

    protected void fireHide() {
        if (hasNewText()) {
            onTextChanged();
        }
    }

    protected void onTextChanged() {
    }

    public final void addListener(ItemActionListener itemActionListener) {
        this.listeners.addElement(itemActionListener);
    }

    /**
     * Text set here becomes the baseline, so it never counts as new by itself.
     */
    public final void setText(String text) {
        super.setText(text);
        this.lastText = text;
    }

    /**
     * After clearing, any non-empty text counts as new.
     */
    public final void clearLastText() {
        this.lastText = "";
    }
}
