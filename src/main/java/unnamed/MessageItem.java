/*
 * List row for one synced message or meeting item. The constructor formats the date, picks the
 * flag and priority images and builds a list of status icons from IconCache, then installs a
 * ListItemRenderer that reads this state through the package-level static accessors. Layout
 * metrics, the date format and the icon images are static and shared by every row. Whenever
 * displayed state changes (setMessage, refreshDate, setHighlighted, invalidateBorder), the
 * renderer's layout flag is cleared so the row is laid out again.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class MessageItem
    extends RowBackgrounds
{
    private Image priorityImage;
    
    private Image flagImage;
    /**
     * Spacing values shared by every row; changing them through the static setters affects all
     * rows at once.
     */
    private static int gap = 19;
    private static int padding = 3;
    private static int itemHeight = 21;
    /**
     * Empty until setDateFormat runs, and timeWidth stays 0 until then, so fitsWidth reserves no
     * room for the time.
     */
    private static String dateFormat = "";
    private static int timeWidth = 0;
    private boolean highlighted = false;
    /**
     * Shared images that are only set from outside through the static setters; nothing in this
     * class loads them.
     */
    private static Image flagIcon = null;
    private static Image statusIcon = null;
    private static Image attachIcon = null;
    private static Image draftIcon = null;
    /**
     * Icons for this row, rebuilt by buildIcons whenever the message is replaced; buildIcons never
     * returns an empty list.
     */
    private Vector iconList = null;
    
    /**
     * Copied from the message in the constructor only; setMessage leaves it unchanged.
     */
    private int priority = -1;

    /**
     * Keys into IconCache. registerBackgrounds binds each key to image paths, and the icon lookups
     * below read the images back by the same keys.
     */
    private static final Integer ID_READ = new Integer(200);
    public static final Integer ID_UNREAD = new Integer(201);
    private static final Integer ID_ATTACHMENT = new Integer(202);
    private static final Integer ID_DRAFT = new Integer(204);
    private static final Integer ID_SENT = new Integer(205);
    private static final Integer ID_ERROR = new Integer(206);
    private static final Integer ID_PENDING = new Integer(207);
    private static final Integer ID_MEETING_REQUEST = new Integer(208);
    private static final Integer ID_MEETING_NEG = new Integer(210);
    private static final Integer ID_MEETING_POS = new Integer(212);
    private static final Integer ID_MEETING_TENTATIVE = new Integer(214);
    private static final Integer ID_MEETING_CANCELED = new Integer(216);
    private static final Integer ID_FLAG_NOT_SET = new Integer(218);
    private static final Integer ID_FLAG_SET = new Integer(219);
    private static final Integer ID_FLAG_COMPLETED = new Integer(220);
    private static final Integer ID_PRIORITY_HIGH = new Integer(221);
    private static final Integer ID_PRIORITY_NONE = new Integer(222);
    private static final Integer ID_PRIORITY_LOW = new Integer(223);

    /**
     * Plain links set by callers so rows can form a parent/next chain; this class never follows or
     * checks them.
     */
    private MessageItem parentItem = null;
    private MessageItem nextItem = null;
    private SyncItem message;
    private String dateText = "";
    private boolean expanded = false;
    
    public MessageItem( SyncItem msg, boolean highlighted, boolean expanded ) {
        super();
        
        message = msg;
        this.highlighted = highlighted;
        this.expanded = expanded;
        // The date is formatted once, here, with the current shared format. After setDateFormat
        // changes the format, existing rows keep their old text until refreshDate is called.
        dateText = DateUtil.format( msg.getDate(), dateFormat );
        
        flagImage = flagIconFor(msg); 
        priority = msg.getPriority();
        priorityImage =  priorityIconFor(msg);
        setFocusable( true );
        setColor( 7, 0xffffff );
        setColor( 0, 0x216bc6 );
        // The background has to be a ListItemRenderer, because setHighlighted, refreshDate and
        // invalidateBorder cast it to that type.
        setBackground(new ListItemRenderer(this));

            iconList = buildIcons( msg );
    }
    
    static int getGap() { return gap; }

    static void setGap(final int value) { gap = value; }

    static int getPadding() { return padding; }

    static void setPadding(final int value) { padding = value; }

    static int getItemHeight() { return itemHeight; }

    static void setItemHeight(final int value) { itemHeight = value; }

    static int getTimeWidth() { return timeWidth; }

    static Image getFlagIcon() { return flagIcon; }

    static void setFlagIcon(final Image image) { flagIcon = image; }

    static Image getStatusIcon() { return statusIcon; }

    static void setStatusIcon(final Image image) { statusIcon = image; }

    static Image getAttachIcon() { return attachIcon; }

    static void setAttachIcon(final Image image) { attachIcon = image; }

    static Image getDraftIcon() { return draftIcon; }

    static void setDraftIcon(final Image image) { draftIcon = image; }

    static Integer getReadId() { return ID_READ; }

    static Integer getFlagSetId() { return ID_FLAG_SET; }

    static Integer getPriorityHighId() { return ID_PRIORITY_HIGH; }

    /**
     * These static accessors let other classes in the package, such as the renderer, read and
     * replace per-row state without instance getters.
     */
    static boolean isHighlighted(final MessageItem item) { return item.highlighted; }

    static boolean isExpanded(final MessageItem item) { return item.expanded; }

    static SyncItem messageOf(final MessageItem item) { return item.message; }

    static Vector getIconList(final MessageItem item) { return item.iconList; }

    static Image getPriorityImage(final MessageItem item) { return item.priorityImage; }

    static Image getFlagImage(final MessageItem item) { return item.flagImage; }

    static int getPriority(final MessageItem item) { return item.priority; }

    static String getDateText(final MessageItem item) { return item.dateText; }

    static void setIconList(final MessageItem item, final Vector icons) { item.iconList = icons; }

    static void setFlagImage(final MessageItem item, final Image image) { item.flagImage = image; }

    static void setPriorityImage(final MessageItem item, final Image image) { item.priorityImage = image; }

    static Vector iconsFor(final SyncItem msg) { return buildIcons(msg); }

    static Image priorityIconOf(final SyncItem msg) { return priorityIconFor(msg); }

    /**
     * Registers every icon key with IconCache. The status and overlay keys each use one wildcard
     * path through registerAllSizes. Each priority key is registered once per size index 0, 1 and
     * 2, with explicit small, med and lrg paths plus a URL under ImageCache.imageBaseUrl. The
     * constructor and setMessage fetch images by these keys, so those lookups depend on this
     * method having run.
     */
    public static void registerBackgrounds()
    {
        IconCache.iconCache.registerAllSizes(
                new SizedResource(ID_READ, "/msg_*_read.png"));
                IconCache.iconCache.registerAllSizes(
                new SizedResource(ID_UNREAD, "/msg_*_unread.png"));
                IconCache.iconCache.registerAllSizes(
                new SizedResource(ID_DRAFT, "/msg_*_draft.png"));
                IconCache.iconCache.registerAllSizes(
                new SizedResource(ID_SENT, "/msg_*_sent.png"));
                IconCache.iconCache.registerAllSizes(
                new SizedResource(ID_ERROR, "/msg_*_error.png"));
                IconCache.iconCache.registerAllSizes(
                new SizedResource(ID_PENDING, "/msg_*_pending.png"));

                IconCache.iconCache.registerAllSizes(
                new SizedResource(ID_MEETING_REQUEST, "/layer_*_meeting_request.png"));
                
                IconCache.iconCache.registerAllSizes(
                new SizedResource(ID_MEETING_REQUEST, "/layer_*_meeting_request.png"));
                
                IconCache.iconCache.registerAllSizes(
                new SizedResource(ID_MEETING_NEG, "/layer_*_meeting_response_neg.png"));

                IconCache.iconCache.registerAllSizes(
                new SizedResource(ID_MEETING_POS, "/layer_*_meeting_response_pos.png"));
                
                IconCache.iconCache.registerAllSizes(
                new SizedResource(ID_MEETING_TENTATIVE, "/layer_*_meeting_response_tent.png"));
                
                IconCache.iconCache.registerAllSizes(
                new SizedResource(ID_MEETING_CANCELED, "/layer_*_meeting_response_canceled.png"));
                
                IconCache.iconCache.registerAllSizes(
                new SizedResource(ID_FLAG_NOT_SET, "/layer_*_follow_up_flag_not_set.png"));
                
                IconCache.iconCache.registerAllSizes(
                new SizedResource(ID_FLAG_SET, "/layer_*_follow_up_flag_set.png"));

                IconCache.iconCache.registerAllSizes(
                new SizedResource(ID_FLAG_COMPLETED, "/layer_*_follow_up_flag_completed.png"));
                        
                IconCache.iconCache.registerAllSizes(
                new SizedResource(ID_ATTACHMENT, "/layer_*_attachment.png"));
                
                IconCache.iconCache.register(new SizedResource(ID_PRIORITY_LOW,
                "/msg_small_low_priority.png", ImageCache.imageBaseUrl + "/msg_small_low_priority.png", 
        		0, 
        		new String[] {"small", "med", "lrg" }));

        IconCache.iconCache.register( new SizedResource( ID_PRIORITY_LOW, "/msg_med_low_priority.png",
				ImageCache.imageBaseUrl + "/msg_med_low_priority.png",
				1, new String[] {"small", "med", "lrg" }));

        IconCache.iconCache.register( new SizedResource( ID_PRIORITY_LOW, "/msg_lrg_low_priority.png",
				ImageCache.imageBaseUrl + "/msg_lrg_low_priority.png",
				2,  new String[] {"small", "med", "lrg" }));
                
        IconCache.iconCache.register( new SizedResource( ID_PRIORITY_HIGH, "/msg_small_high_priority.png",
				ImageCache.imageBaseUrl + "/msg_small_high_priority.png",
				0, new String[] {"small", "med", "lrg" }));

	IconCache.iconCache.register( new SizedResource( ID_PRIORITY_HIGH, "/msg_med_high_priority.png",
				ImageCache.imageBaseUrl + "/msg_med_high_priority.png",
				1, new String[] {"small", "med", "lrg" }));

        IconCache.iconCache.register( new SizedResource( ID_PRIORITY_HIGH, "/msg_lrg_high_priority.png",
				ImageCache.imageBaseUrl + "/msg_lrg_high_priority.png",
				2, new String[] {"small", "med", "lrg" }));

        IconCache.iconCache.register( new SizedResource( ID_PRIORITY_NONE, "/msg_small_no_priority.png",
				ImageCache.imageBaseUrl + "/msg_small_no_priority.png",
				0, new String[] {"small", "med", "lrg" }));

        IconCache.iconCache.register( new SizedResource( ID_PRIORITY_NONE, "/msg_med_no_priority.png",
				ImageCache.imageBaseUrl + "/msg_med_no_priority.png",
				1, new String[] {"small", "med", "lrg" }));
                
        IconCache.iconCache.register( new SizedResource( ID_PRIORITY_NONE, "/msg_lrg_no_priority.png",
				ImageCache.imageBaseUrl + "/msg_lrg_no_priority.png",
				2, new String[] {"small", "med", "lrg" }));

    }
    
    public static void setDateFormat(final String format) {
        MessageItem.dateFormat = format;
        final Font defaultFont = Font.getDefaultFont();
        final SystemFont systemFont = new SystemFont(defaultFont.getFace(), defaultFont.getStyle(), defaultFont.getSize());
        String sample;
        // The time width is measured on a sample string in the default font. The HH:mm format uses
        // a five-character sample and any other format one character longer. The result is cached
        // in timeWidth for fitsWidth.
        if (format.equals("HH:mm")) {
            sample = "44:44";
        }
        else {
            sample = "44:44a";
        }
        MessageItem.timeWidth = systemFont.stringWidth(sample);
    }
    
    // true if a shortened text still fits into half of the space left beside the icons and the time
    public static boolean fitsWidth(final int width) {
            final Font defaultFont = Font.getDefaultFont();
            final SystemFont systemFont = new SystemFont(defaultFont.getFace(), defaultFont.getStyle(), defaultFont.getSize());
            // Example: width 200, gap 19 and timeWidth 30 give reserved 6 + 19 + 30 = 55,
            // available 145 and half 72 after integer division. The result is then true only if
            // the sample text is at most 72 pixels wide.
            final int reserved = 6 + MessageItem.gap + MessageItem.timeWidth;
            final int available = width - reserved;
            final int half = available / 2;
            if (systemFont.stringWidth("WWWWW...") > half) {
                return false;
            }
        return true;
    }
    
    public final void setHighlighted(final boolean highlighted) {
        this.highlighted = highlighted;
        // The renderer is measured again with the row's font and then has its layout flag cleared,
        // so the new highlight state reaches layout. The cast throws if the background is some
        // other renderer type.
        if (this.background != null) {
            ((ListItemRenderer)this.background).measure(this.font, this);
            ListItemRenderer.clearLayoutFlag((ListItemRenderer)this.background);
        }
    }
    
    /**
     * Reformats the date with the current shared format, for use after setDateFormat or when the
     * message date changes.
     */
    public final void refreshDate() {
        this.dateText = DateUtil.format( this.message.getDate(), MessageItem.dateFormat );
        if (this.background != null) {
          ListItemRenderer.clearLayoutFlag((ListItemRenderer)this.background);
        }
    }
    
    public final SyncItem getMessage() {
        return this.message;
    }
    
    public final MessageItem getParent2() {
        return this.parentItem;
    }
    
    public final void setParent(final MessageItem parentItem) {
        this.parentItem = parentItem;
    }
    
    public final MessageItem getNextItem() {
        return this.nextItem;
    }
    
    public final void setNextItem(final MessageItem nextItem) {
        this.nextItem = nextItem;
    }
    
    public final void setMessage(final SyncItem message) {
        this.message = message;
        
        // Only the icons and the flag image are rebuilt here; priority, priorityImage and dateText
        // keep their earlier values.
        iconList = buildIcons(message);
        flagImage = flagIconFor(message);

        // Unlike the other update paths, this one checks the renderer type before casting, so a
        // different background is simply left alone.
        if (this.background != null && this.background instanceof ListItemRenderer ) {
            ListItemRenderer.clearLayoutFlag((ListItemRenderer)this.background);

        }
    }

    /**
     * Builds the status icon list. For types 0, 1 and 12, the icon follows getStatus: 1 sent, 2
     * pending, 4 error, 7 draft, and 6 read or unread by isSet(1), plus an attachment icon when
     * isSet(64); statuses 0, 3, 5 and others add nothing. Types 6, 10, 8, 9 and 7 add read or
     * unread, then the meeting request icon. Types 10, 8, 9 and 7 also add a second overlay:
     * negative, positive, tentative or canceled. Any other type adds nothing.
     */
    private static Vector buildIcons(SyncItem msg) {
        Vector iconList = new Vector();

        // First we need to determine the type of this object
        // Note: Different things will exist for different types
        if (msg.getType() == 1
                || msg.getType() == 12
                || msg.getType() == 0) {
            switch (msg.getStatus()) {
            case 0:
                break;

            case 1:
                iconList.addElement(IconCache.iconCache.getImage(ID_SENT));
                break;

            case 2:
                iconList.addElement(IconCache.iconCache.getImage(ID_PENDING));
                break;

            case 3:
                break;

            case 4:
                iconList.addElement(IconCache.iconCache.getImage(ID_ERROR));
                break;

            case 5:
                break;

            case 6:
                if (msg.isSet(1)) {
                    iconList.addElement(IconCache.iconCache.getImage(ID_READ));
                } else {
                    iconList.addElement(IconCache.iconCache.getImage(ID_UNREAD));
                }
                if (msg.isSet(64)) {
                    iconList.addElement(IconCache.iconCache.getImage(ID_ATTACHMENT));
                }

                break;

            case 7:
                iconList.addElement(IconCache.iconCache.getImage(ID_DRAFT));
                break;

            default:
                break;
            }
        } else // Appointment/Meeting items
        if (msg.getType() == 6) {
            if (msg.isSet(1))
                iconList.addElement(IconCache.iconCache.getImage(ID_READ));
            else
                iconList.addElement(IconCache.iconCache.getImage(ID_UNREAD));
            iconList.addElement(IconCache.iconCache.getImage(ID_MEETING_REQUEST));
        } else if (msg.getType() == 10) {
            if (msg.isSet(1))
                iconList.addElement(IconCache.iconCache.getImage(ID_READ));
            else
                iconList.addElement(IconCache.iconCache.getImage(ID_UNREAD));
            iconList.addElement(IconCache.iconCache.getImage(ID_MEETING_REQUEST));
            iconList.addElement(IconCache.iconCache.getImage(ID_MEETING_NEG));
        } else if (msg.getType() == 8) {
            if (msg.isSet(1))
                iconList.addElement(IconCache.iconCache.getImage(ID_READ));
            else
                iconList.addElement(IconCache.iconCache.getImage(ID_UNREAD));
            iconList.addElement(IconCache.iconCache.getImage(ID_MEETING_REQUEST));
            iconList.addElement(IconCache.iconCache.getImage(ID_MEETING_POS));
        } else if (msg.getType() == 9) {
            if (msg.isSet(1))
                iconList.addElement(IconCache.iconCache.getImage(ID_READ));
            else
                iconList.addElement(IconCache.iconCache.getImage(ID_UNREAD));
            iconList.addElement(IconCache.iconCache.getImage(ID_MEETING_REQUEST));
            iconList.addElement(IconCache.iconCache.getImage(ID_MEETING_TENTATIVE));
        } else if (msg.getType() == 7) {
            if (msg.isSet(1))
                iconList.addElement(IconCache.iconCache.getImage(ID_READ));
            else
                iconList.addElement(IconCache.iconCache.getImage(ID_UNREAD));
            iconList.addElement(IconCache.iconCache.getImage(ID_MEETING_REQUEST));
            iconList.addElement(IconCache.iconCache.getImage(ID_MEETING_CANCELED));
        }
        
        // Fallback so the list is never empty; for example, a type 1 item with status 0 ends up
        // with just the read icon.
        if (iconList.size() == 0)
        {
            iconList.addElement(IconCache.iconCache.getImage(ID_READ));            
        }
            
        return iconList;
    }

    /**
     * Starts from the no-priority image and replaces it only for priority 0 (low) or 2 (high); 1,
     * negative or any other value keeps the default.
     */
    private static Image priorityIconFor(SyncItem msg) {
    	Image priorityImage = IconCache.iconCache.getImage(ID_PRIORITY_NONE);
    	
    	if (msg.getPriority() >= 0)
        {
            switch (msg.getPriority())
            {
                case 0:
                    priorityImage = IconCache.iconCache.getImage(ID_PRIORITY_LOW);
                   break;
                case 2:
                    priorityImage = IconCache.iconCache.getImage(ID_PRIORITY_HIGH);
                   break;
                default:
                    break;
            }
        }
        
        return priorityImage;
    }
    
    /**
     * Maps getFlags to a flag image: 1 completed, 2 set, and any other non-negative value not set.
     * A negative value skips the switch and returns null, so a row's flag image can be null.
     */
    public static Image flagIconFor(SyncItem msg) 
    {
    	Image flagImage = null;
    	if (msg.getFlags() >= 0)
        {
            switch (msg.getFlags())
            {
                case 1:
                	flagImage = IconCache.iconCache.getImage(ID_FLAG_COMPLETED);
                       break;
                case 2:
                	flagImage = IconCache.iconCache.getImage(ID_FLAG_SET);
                       break;
                default:
                	flagImage = IconCache.iconCache.getImage(ID_FLAG_NOT_SET);
                    break;
            }
        }
        if (flagImage != null)
        {
        	return flagImage;
        }
        
        return null;
    }

    /**
     * Clears the renderer's layout flag before the inherited invalidation runs, so the renderer's
     * cached layout does not outlive the invalidation.
     */
    public final void invalidateBorder() {
        if (this.background != null) {
          ListItemRenderer.clearLayoutFlag((ListItemRenderer)this.background);
        }
        super.invalidateBorder();
    }
}
