/*
 * Text field limited to 500 characters in e-mail-address mode that edits one Address. It shows the
 * Address's comment, or its address when the comment is empty, and keeps the Address so it can be
 * returned later.
 */
package unnamed;

import javax.microedition.lcdui.TextField;

public final class CommentTextField extends TextField {

    public CommentTextField(String label) {
        super(label, null, 500, TextField.EMAILADDR);
    }

    private Address comment;
    
    public CommentTextField(final String label, final Address address, final byte flag) {
        this(label, address);
    }

    private CommentTextField(final String label, final Address address) {
        super(label, StringUtil.isEmpty(address.getComment()) ? address.getAddress() : address.getComment(), 500, TextField.EMAILADDR);
        comment = address;
    }
    
    public final Address buildCommentItem() {
        if(StringUtil.isEmpty(getString())) {
            return null;
        } else {
            // Empty text yields null. Otherwise a held Address is returned unchanged; with none
            // held, a new Address is built from the typed text.
            return comment == null ? new Address(getString(), null) : comment;
        }
    }
    
    public final Address getCommentItem() {
        return comment;
    }
    
    public final void setCommentItem(final Address address) {
        String text;
        if(address == null) {
            text = null;
        } else {
            // A null Address clears the field and the held item.
            text = StringUtil.isEmpty(address.getComment()) ? address.getAddress() : address.getComment();
        }

        setString(text);
        comment = address;
    }
}
