/*
 * Shows a parsed HTML page inside a list item and moves focus among its links. setText hashes the
 * text, shows "Loading", resets the current page for a new layout and queues a TextLoader task.
 * openPage parses markup into a pending page that loads with this view as its listener. Focus only
 * moves to anchors whose packed position lies in the visible window, and MessageViewer's link
 * commands follow the focused anchor. Events that are not in-page "#" jumps from an Anchor are
 * forwarded to registered listeners, and only while a page is shown.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class BrowserView extends UiListItem implements ItemActionListener, PageEventListener {
    /**
     * Turns the source given to openPage into a Page; any other result leaves queued false.
     */
    private HtmlDocumentBuilder builder;
    /**
     * Scanned in insertion order by findImage; the first source that returns a non-null image
     * wins.
     */
    private Vector images;
    /**
     * Receivers of forwarded events, notified in registration order; a listener added twice is
     * notified twice.
     */
    private Vector listeners;
    /**
     * Displayed document; null until one is installed, and each method here checks for null before
     * using it.
     */
    protected Page page;
    /**
     * Page produced by openPage, already told to load with this view as its listener.
     */
    protected Page pending;
    /**
     * Monitor for page and status; Java monitors are reentrant, so the nested locking in
     * handleKeyPressed and the recursion in moveFocus re-enter it without blocking.
     */
    protected Object pending_lock = new Object();
    protected String status;
    /**
     * Together these define the visible window: a position p counts as visible when scrollOffset
     * <= p <= scrollOffset + contentLength, and scrolling moves by contentLength.
     */
    protected int contentLength = 0;
    protected int scrollOffset = 0;
    protected boolean queued;
    public boolean enabled = true;
    /**
     * Shared by all views: invalidate moves it from 0 to 1, and StyledBox.layoutItem throws
     * RenderCancelledException whenever it reads 1; the starting value 2 is left unchanged by
     * invalidate.
     */
    public static byte loadState = 2;
    /**
     * Hash of the last text passed to setText, read through getTextHash.
     */
    private int hash = 0;
    private int docIdx = 0;
    /**
     * Anchor hit by the previous pointer press; a second press on the same anchor scrolls instead
     * of hovering.
     */
    private Anchor render = null;
    Timer timer = new Timer();

    public BrowserView() {
        this.images = new Vector();
        this.listeners = new Vector();
        this.builder = new HtmlDocumentBuilder(this);
        this.setBackground(new LoadingIndicator(this));
    }

    /**
     * Written under pending_lock so code holding the lock sees a consistent status.
     */
    public final void setStatus(String status) {

        synchronized(this.pending_lock) {
            this.status = status;
        }

    }

    /**
     * Only a non-null Page result becomes pending and starts loading; otherwise queued is cleared
     * and the earlier pending page stays. An HtmlException from the parser propagates with queued
     * unchanged.
     */
    public final void openPage(String source) throws HtmlException {
        Page parsed;
        if((parsed = this.builder.parse(source)) != null && parsed instanceof Page) {
            this.pending = (Page)parsed;
            this.pending.prepareLoad();
            this.pending.load(this);
            this.queued = true;
        } else {
            this.queued = false;
        }
    }

    protected final void computePreferredSize() {
        this.background.measure(this.font, this);
    }

    /**
     * Steps focus in direction (negative is backward, positive forward, 0 the current anchor) and
     * returns whether the page actually moved it.
     */
    private boolean moveFocus(int direction) {
        boolean moved = false;
        synchronized (this.pending_lock) {
            Anchor anchor;
            if (this.page != null && (anchor = this.page.getAnchor(direction)) != null) {
                String href;
                if ((href = anchor.getHref()) == null || href.trim().length() == 0) {
                    // Anchors without a link target are skipped.
                    if (direction == 0) {
                        // Direction 0 names the current anchor, so there is nothing further to
                        // skip to.
                        return false;
                    }
                    // Growing the magnitude, e.g. 1 to 2 or -1 to -2, asks for the anchor just
                    // beyond the skipped one.
                    return this.moveFocus(direction + (direction < 0 ? -1 : 1));
                }

                // getX packs the top edge in the low 16 bits and the bottom edge in the high bits.
                // With scrollOffset 100, contentLength 200 and a value of (320<<16)|250, top is
                // 250, which is inside 100..300, so the move goes ahead.
                int position = anchor.getX();
                int top = position & '\uffff';
                int bottom = position >> 16;

                if ((top >= this.scrollOffset && top <= this.contentLength + this.scrollOffset || bottom >= this.scrollOffset && bottom <= this.contentLength + this.scrollOffset) && (moved = this.page.moveFocus(direction))) {
                    this.repaint();
                }
            }
            return moved;
        }

    }

    /**
     * Returns the first non-null image among the registered sources, or null if there are none.
     */
    public final Image findImage(String name) {
        Image image = null;

        Enumeration sources;
        for(sources = this.images.elements(); image == null && sources.hasMoreElements(); image = ((ImageSource)sources.nextElement()).getImage()) {
            ;
        }

        if(image == null) {
            image = null;
        }

        return image;
    }

    /**
     * A "#" event from an Anchor is an in-page jump handled here; any other event goes to
     * listeners, which are notified outside the lock.
     */
    public final void onEvent(String event, Object source) {
        if(event == null || !event.startsWith("#") || !(source instanceof Anchor)) {

            synchronized(this.pending_lock) {
                if(this.page == null) {
                    return;
                }
            }

            Enumeration targets = this.listeners.elements();

            while(targets.hasMoreElements()) {
                ((PageEventListener)targets.nextElement()).onEvent(event, source);
            }

        } else {
            // A positive high half of the anchor's getY value triggers one forward focus step.
            if(((Anchor)source).getY() >> 16 > 0) {
                this.moveFocus(1);
            }

        }
    }

    public final void addListener(PageEventListener listener) {
        this.listeners.addElement(listener);
    }

    /**
     * Clears hover and the focus index so that no anchor stays highlighted.
     */
    protected final void fireHide() {
        synchronized(this.pending_lock) {
            if(this.page != null) {
                this.page.clearHover();
            }
        }

        synchronized(this.pending_lock) {
            if(this.page != null) {
                this.page.focusIndex = -1;
            }
        }
    }

    /**
     * Hit-tests the point (event.second, event.third) against the page's anchors. A first press on
     * an anchor hovers it and enables link commands if the hover changed. A repeat press scrolls
     * to the focused anchor when either packed getY edge lies strictly inside the window. A miss
     * clears hover and disables link commands. Returns true only on a hit.
     */
    protected final boolean handleKeyPressed(Triple event) {
        synchronized(this.pending_lock) {
            if(this.page != null) {
                Anchor anchor;
                if((anchor = this.page.getAnchorAt(event.second, event.third)) != null) {
                    if(this.render == anchor) {
                        synchronized(this.pending_lock) {
                            Anchor focused;
                            if(this.page != null && (focused = this.page.getAnchor(0)) != null) {
                                int top = focused.getY() & '\uffff';
                                int bottom = focused.getY() >> 16;
                                if(top > this.scrollOffset && top < this.scrollOffset + this.contentLength || bottom > this.scrollOffset && bottom < this.scrollOffset + this.contentLength) {
                                    this.page.scrollToFocus();
                                }
                            }
                        }
                    } else {
                        this.render = anchor;
                        if(this.page.hover(anchor)) {
                            MessageViewer.instance.updateLinkCommands(true);
                            this.repaint();
                        }
                    }

                    return true;
                }

                this.render = null;
                this.page.clearHover();
                MessageViewer.instance.updateLinkCommands(false);
                this.repaint();
                return false;
            }

            return false;
        }
    }

    public final boolean handleButtonPress(Component component) {
        return false;
    }

    /**
     * Message opening, the menu and refresh are not offered from this view.
     */
    public final boolean canOpenMessage() {
        return false;
    }

    public final boolean canShowMenu() {
        return false;
    }

    public final boolean canRefresh() {
        return false;
    }

    /**
     * Asks an in-progress layout to stop by moving loadState from 0 to 1, and restarts the loading
     * indicator's dots from zero.
     */
    public final void invalidate() {
        synchronized(this.pending_lock) {
            if(loadState == 0) {
                loadState = 1;
            }

            ((LoadingIndicator)this.background).dotCount = 0;
        }
    }

    /**
     * Wraps the focused anchor's href by scheme: "mailto:" gives MailtoLink, "tel:" gives TelLink
     * and anything else Url, each spanning the whole href and marked active. The anchor is read
     * under the lock and its href after release; returns null without a focused anchor or href.
     */
    public final Token getModel() {
        Anchor focused;
        synchronized(this.pending_lock) {
            focused = this.page != null ? this.page.getFocusedAnchor() : null;
        }

        if(focused != null && focused.getHref() != null) {
            if(focused.getHref().startsWith("mailto:")) {
                MailtoLink mailto;
                (mailto = new MailtoLink(focused.getHref(), new Dimensions(0, focused.getHref().length()))).active = true;
                return mailto;
            }

            if(focused.getHref().startsWith("tel:")) {
                TelLink tel;
                (tel = new TelLink(focused.getHref(), focused.getHref().length())).active = true;
                return tel;
            }

            Url url;
            (url = new Url(focused.getHref(), focused.getHref().length())).active = true;
            return url;
        } else {
            return null;
        }
    }

    /**
     * Reports the page's full content height, or 0 with no page; setRowHeight ignores its
     * argument.
     */
    public final int getRowHeight() {
        synchronized(this.pending_lock) {
            return this.page != null?this.page.getContentHeight():0;
        }
    }

    public final void setRowHeight(int rowHeight) {
    }

    /**
     * A null text fails at hashCode before any state changes. The current page ends its container
     * and restarts layout under the lock before the TextLoader task is queued under the key
     * "WebBrowser.setText".
     */
    public final void setText(String text) {
    	hash = text.hashCode();
        this.setStatus("Loading");
        synchronized(this.pending_lock) {
            if(this.page != null) {
                ((ElementContainer)this.page).endContainer();
                this.page.onLayoutStart();
            }
        }

        this.requestPreferredSize();
        this.repaint();
        
        TaskQueue.getInstance().enqueueRepeat("WebBrowser.setText", new TextLoader(this, text), null);
    }

    /**
     * The stored index is returned by getScale.
     */
    public final void setSelectedIndex(int index) {
        this.docIdx = index;
    }

    /**
     * Type 1 steps focus backward, and type 6 steps forward only when this item is the focused
     * leaf. Other events map to key codes: 1 and 2 scroll up or down by one window height, 3 and 4
     * make the page active or inactive. After that, link commands are enabled only if a focused
     * anchor exists, its packed getX is non-zero and either edge is visible.
     */
    public final void handleEvent(InputEvent event) {
        if(event.type == 1) {
            this.moveFocus(-1);
        } else if(this.isFocusedLeaf() && event.type == 6) {
        	this.moveFocus(1);
        } else {
            switch(KeyCodeMapper.mapKeyToCode(event)) {
            case 1:
                synchronized(this.pending_lock) {
                    if(this.page != null) {
                        this.page.scrollTo(this.contentLength, this.scrollOffset - this.contentLength, true);
                    }
                    // This break leaves the switch, not just the synchronized block.
                    break;
                }
            case 2:
                synchronized(pending_lock) {
                    if(this.page != null) {
                        this.page.scrollTo(this.contentLength, this.scrollOffset + this.contentLength, false);
                    }
                    break;
                }
            case 3:
                synchronized(this.pending_lock) {
                    if(this.page != null) {
                        this.page.setActive(true);
                    }
                    break;
                }
            case 4:
                synchronized(this.pending_lock) {
                    if(this.page != null) {
                        this.page.setActive(false);
                    }
                    break;
                }
            default:
                break;
            }
        }

        Anchor focused;

        synchronized(this.pending_lock) {
            if(this.page != null) {
                focused = this.page.getFocusedAnchor();
            } else {
                focused = null;
            }
        }

        if(focused != null) {
            int position = focused.getX();
            int top = position & '\uffff';
            int bottom = position >> 16;
            int visibleEnd = this.contentLength + this.scrollOffset;
            if(position != 0 && (top >= this.scrollOffset && top <= visibleEnd || bottom >= this.scrollOffset && bottom <= visibleEnd)) {
                MessageViewer.instance.updateLinkCommands(true);
            } else {
                MessageViewer.instance.updateLinkCommands(false);
            }
        } else {
            MessageViewer.instance.updateLinkCommands(false);
        }
    }

    public final boolean isFocusable2() {
        return true;
    }

    public final boolean isSelectable() {
        return true;
    }

    /**
     * Static package-level accessors for hash, width and docIdx.
     */
    static int getTextHash(BrowserView view) {
        return view.hash;
    }

    static int getViewWidth(BrowserView view) {
        return view.width;
    }

    static int getScale(BrowserView view) {
        return view.docIdx;
    }
}
