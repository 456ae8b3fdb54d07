/*
 * A focusable folder-list row that wraps a FolderNode and its parent row and paints through a
 * FocusCellPainter. Changes to mode, subscription or unread count refresh that painter and
 * invalidate the border so the row redraws. Indentation comes from indentOf, which walks up the
 * parent chain, and fillLabel turns it into leading spaces before the truncated folder name.
 * Images are registered in IconCache by loadIcons and chosen by folder type in iconFor.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public final class FolderItem extends RowBackgrounds {
    private FolderNode folderNode;
    private FolderItem parent;
    private Vector children = new Vector();
    private int mode = 0;
    // expanded holds the subscription, selected marks a folder that is always subscribed, and
    // indent holds the unread count shown in the badge.
    private boolean expanded = false;
    private boolean selected = false;
    private Image icon;
    private int indent = 0;

    /**
     * Keys under which loadIcons registers the folder images in IconCache.instance2; iconFor looks
     * images up by the same keys.
     */
    private static final Integer iconDefault = new Integer(302);
    private static final Integer iconInbox   = new Integer(303);
    private static final Integer iconOutbox  = new Integer(304);
    private static final Integer iconDrafts  = new Integer(305);
    private static final Integer iconDeleted = new Integer(306);
    private static final Integer iconSent    = new Integer(307);

    /**
     * Shared by all rows; each static setter returns the value it stores.
     */
    private static int bottomPad = 19;
    private static int topPad = 21;
    private static Image expandedIcon;
    private static Image collapsedIcon;

    /**
     * iconFor looks up the keys registered here, so these registrations come first.
     */
    public static void loadIcons() {
        IconCache.instance2.registerAllSizes(new SizedResource(iconDefault, "/fld_*_default.png"));
        IconCache.instance2.registerAllSizes(new SizedResource(iconInbox, "/fld_*_inbox.png"));
        IconCache.instance2.registerAllSizes(new SizedResource(iconOutbox, "/fld_*_outbox.png"));
        IconCache.instance2.registerAllSizes(new SizedResource(iconDrafts, "/fld_*_drafts.png"));
        IconCache.instance2.registerAllSizes(new SizedResource(iconDeleted, "/fld_*_deleted.png"));
        IconCache.instance2.registerAllSizes(new SizedResource(iconSent, "/fld_*_sent.png"));
    }

    public FolderItem(FolderNode folderNode, FolderItem parent, int mode) {
        this.folderNode = folderNode;
        this.parent = parent;
        this.mode = mode;
        // The FocusCellPainter set as the background here is the one refreshPainter updates after
        // each state change.
        setFocusable(true);
        setColor(7, 0xFFFFFF);
        setColor(0, 0x216BC6);
        setBackground(new FocusCellPainter(this));
    }

    public final IdentifiedRecord getFolder() {
        return this.folderNode.folder;
    }

    public final void addChild(FolderItem item) {
        children.addElement(item);
    }

    public final void setMode(int mode) {
        this.mode = mode;
        refreshPainter();
        invalidateBorder();
    }

    /**
     * Only a FocusCellPainter background is refreshed; any other background is left as it is.
     */
    private void refreshPainter() {
        if (background != null && background instanceof FocusCellPainter) {
            FocusCellPainter.refresh((FocusCellPainter) background);
        }
    }
    public final boolean isSubscribed() {
        return expanded;
    }

    public final void setSubscribed(boolean expanded) {
        this.expanded = expanded;
        refreshPainter();
        invalidateBorder();
    }

    public final void flipSubscribed() {
        this.expanded = !expanded;
        refreshPainter();
        invalidateBorder();
    }

    public final boolean isBusy() {
        return selected;
    }

    /**
     * No member of this class clears the flag, so once set it stays true for this row.
     */
    public final void refresh() {
        this.selected = true;
    }

    public final void setUnreadCount(int indent) {
        this.indent = indent;
        refreshPainter();
        invalidateBorder();
    }

    public final void update(int count) {
        setUnreadCount(count);
    }

    /**
     * Adds 10 for item and for each of its ancestors. In modes 1 and 2 every level counts;
     * otherwise only rows whose expanded flag is set count. The mode used is this row's own, not
     * each ancestor's. For example, in mode 2 a two-row chain gives 20, and null gives 0.
     */
    private int indentOf(FolderItem item) {
        int len = 0;
        while (item != null) {
            if (mode == 2 || mode == 1 || item.expanded) {
                len += 10;
            }
            item = item.parent;
        }

        return len;
    }

    static int getTopPad() {
        return topPad;
    }

    static int setTopPad(final int topPad) {
        FolderItem.topPad = topPad;
        return topPad;
    }

    static int setBottomPad(final int bottomPad) {
        FolderItem.bottomPad = bottomPad;
        return bottomPad;
    }

    static Integer getInboxIcon() {
        return iconInbox;
    }

    static Image getExpandedIcon() {
        return expandedIcon;
    }

    static Image setExpandedIcon(final Image expandedIcon) {
        FolderItem.expandedIcon = expandedIcon;
        return expandedIcon;
    }

    static Image getCollapsedIcon() {
        return collapsedIcon;
    }

    static Image setCollapsedIcon(final Image collapsedIcon) {
        FolderItem.collapsedIcon = collapsedIcon;
        return collapsedIcon;
    }

    static int getMode(final FolderItem folderItem) {
        return folderItem.mode;
    }

    static FolderNode getFolderNode(final FolderItem folderItem) {
        return folderItem.folderNode;
    }

    static boolean isExpanded(final FolderItem folderItem) {
        return folderItem.expanded;
    }

    static boolean isSelected(final FolderItem folderItem) {
        return folderItem.selected;
    }

    static void fillLabel(final FolderItem folderItem, final CheckBoxItem label) {
        StringBuffer indent = new StringBuffer();
        
        // The count starts from the parent, so a top-level row gets no spaces, and each 10 units
        // become 2 spaces. For example, a row whose parent has one ancestor gets 20 / 5 = 4 spaces
        // in mode 1 or 2.
        int padCount = folderItem.indentOf(folderItem.parent) / 5;        
        for (int i=0; i<Math.ceil(padCount); ++i) {
            indent.append(" ");
        }
        
    	// The font is stored on the row and also used to cut the name to the current displayable's
    	// width less 30.
    	folderItem.font = TitledFormScreen.createFontInfo();
    	String name = StringUtil.truncate(folderItem.folderNode.folder.name, folderItem.font, ((Displayable) AppController.getCurrentDisplayable()).getWidth() - 30);
    	label.setValue(new StringBuffer().append(indent.toString()).append(name).toString());         
     }

    static Image setIcon(final FolderItem folderItem, final Image icon) {
        folderItem.icon = icon;
        return icon;
    }

    /**
     * Mode 1 gets no image (null). Otherwise type 2 maps to the inbox image, 5 to sent, 3 to
     * drafts, 6 to outbox, 4 to deleted, and any other type to the default image.
     */
    static Image iconFor(final IdentifiedRecord folder, final int mode, final boolean inbox) {
        Image icon = null;

        if (mode != 1) {            
            switch (folder.type) {
                case 2:
                     icon = IconCache.instance2.getImage(iconInbox);
                     break;
    
                case 5:
                     icon = IconCache.instance2.getImage(iconSent);
                     break;
    
                case 3:
                    icon = IconCache.instance2.getImage(iconDrafts);
                    break;
    
                case 6:
                    icon = IconCache.instance2.getImage(iconOutbox);
                    break;
    
                case 4:
                    icon = IconCache.instance2.getImage(iconDeleted);
                    break;
    
                default:
                    icon = IconCache.instance2.getImage(iconDefault);
                    break;
            }
        }
        return icon;
    }

    static Image getIcon(final FolderItem folderItem) {
        return folderItem.icon;
    }

    static int getIndent(final FolderItem folderItem) {
        return folderItem.indent;
    }

    static FolderItem getParent(final FolderItem folderItem) {
        return folderItem.parent;
    }

    /**
     * Lets other classes run indentOf on any chain, using this row's mode.
     */
    static int indentFor(final FolderItem folderItem , final FolderItem item) {
        return folderItem.indentOf(item);
    }

    static int getBottomPad() {
        return bottomPad;
    }
}
