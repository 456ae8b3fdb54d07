/*
 * Shows a file attachment as a non-editable string item labelled "Attachment: " plus its name, and
 * keeps the attachment for later lookup.
 */
package unnamed;

import javax.microedition.lcdui.StringItem;

final class AttachmentItem extends StringItem {
    public FileAttachment folderItem = null;

    public AttachmentItem(FileAttachment attachment) {
        super(null, "Attachment: " + attachment.getName());
        this.folderItem = attachment;
    }
}
