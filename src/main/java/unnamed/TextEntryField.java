/*
 * A validated text field tied to a MessageListView. When a key release targets the owner's search
 * field, it filters the owner's list by that field's current text and consumes the event; any
 * other release goes to the superclass.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

final class TextEntryField extends ValidatedTextField {

    TextEntryField(MessageListView owner, MIDlet midlet, String str) {
        super(midlet, str, 0, false, 10);
        this.owner = owner;
    }

    // Releasing a key on the search field filters the list by its text.
    @Override
    protected final boolean handlePointerReleased(InputEvent event) {
        if (event.target == MessageListView.getSearchField(this.owner)) {
            this.owner.filterBySearch(MessageListView.getSearchField(this.owner).getText());
            return true;
        }
        return super.handlePointerReleased(event);
    }

    private final MessageListView owner;
}
