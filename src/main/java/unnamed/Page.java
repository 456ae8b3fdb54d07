package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A parsed document as BrowserView shows and drives it. The anchors of the render tree are kept
 * in document order; focusIndex is the focused one (-1 for none), and at most one anchor is
 * highlighted at a time. Scrolling moves the ScrollPane the view sits in. load lays the page out
 * for the view's width and then makes it the view's page.
 */
public abstract class Page extends AbstractElement implements ElementContainer, SelectListener
{
    /** Index of the focused anchor, -1 when none is focused. */
    public int focusIndex = -1;

    /** The view the page was loaded into, null before load. */
    protected BrowserView view;

    private String title;

    /** Anchors of the render tree in document order, collected on first use. */
    private Vector anchors;

    /** The anchor highlighted through isChecked, or null. */
    private Anchor lit;

    /** Focus positions left by in-page jumps, the latest last. */
    private Vector history = new Vector();

    public abstract ElementContainer getBody();

    public abstract int getContentHeight();

    public abstract void ensureLayout(int width);

    public abstract void render(Graphics graphics, int offset, int clipHeight, int height);

    public abstract void onLayoutStart();

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getTitle()
    {
        return title;
    }

    /**
     * Clears focus, highlight, anchors, history and layout before the page is loaded.
     */
    public void prepareLoad()
    {
        clearHover();
        focusIndex = -1;
        anchors = null;
        history.removeAllElements();
        onLayoutStart();
    }

    /**
     * Lays the page out for the view's width and, unless another page was queued meanwhile,
     * makes it the view's page and clears the view's status. A layout cancelled through
     * BrowserView.loadState leaves the view as it was.
     */
    public final void load(BrowserView view)
    {
        this.view = view;
        try
        {
            ensureLayout(BrowserView.getViewWidth(view));
        }
        catch (RuntimeException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            // RenderCancelledException
            return;
        }
        anchors();

        boolean shown = false;
        synchronized (view.pending_lock)
        {
            if (view.pending == this)
            {
                view.page = this;
                view.pending = null;
                shown = true;
            }
        }
        if (shown)
        {
            view.setStatus(null);
        }
    }

    /**
     * The anchor offset places after the focused one; 0 gives the focused anchor. Null when that
     * place is outside the list.
     */
    public final Anchor getAnchor(int offset)
    {
        Vector list = anchors();
        int index = focusIndex + offset;
        return index >= 0 && index < list.size() ? (Anchor) list.elementAt(index) : null;
    }

    public final Anchor getFocusedAnchor()
    {
        return getAnchor(0);
    }

    /**
     * The first anchor whose painted lines hold the point, or null.
     */
    public final Anchor getAnchorAt(int x, int y)
    {
        Vector list = anchors();
        for (int i = 0; i < list.size(); i++)
        {
            Anchor anchor = (Anchor) list.elementAt(i);
            if (anchor.contains(x, y))
            {
                return anchor;
            }
        }
        return null;
    }

    /**
     * Moves the focus offset places and highlights the anchor found there. False when there is no
     * anchor there.
     */
    public final boolean moveFocus(int offset)
    {
        Anchor anchor = getAnchor(offset);
        if (anchor == null)
        {
            return false;
        }
        focusIndex += offset;
        highlight(anchor);
        return true;
    }

    /**
     * Focuses the anchor and highlights it. True when it was highlighted, which only a link with a
     * target is.
     */
    public final boolean hover(Anchor anchor)
    {
        int index = anchors().indexOf(anchor);
        if (index < 0)
        {
            return false;
        }
        focusIndex = index;
        return highlight(anchor);
    }

    /**
     * Takes the highlight off; the focus stays.
     */
    public final void clearHover()
    {
        if (lit != null)
        {
            lit.isDisabled();
            lit = null;
        }
    }

    /**
     * Jumps to the top (true) or the end (false) of the page, focusing its first or last link in
     * view.
     */
    public final void setActive(boolean top)
    {
        scrollTo(view == null ? 0 : view.contentLength, top ? 0 : getContentHeight(), !top);
    }

    /**
     * Scrolls the view so that row y of the page is at the top, kept within the page, and focuses
     * the first link whose top is in the new view, or the last one when moving up.
     */
    public final void scrollTo(int viewHeight, int y, boolean up)
    {
        y = Math.max(0, Math.min(y, getContentHeight() - viewHeight));
        show(y, -1);

        Vector list = anchors();
        int found = -1;
        for (int i = 0; i < list.size(); i++)
        {
            Anchor anchor = (Anchor) list.elementAt(i);
            int top = anchor.getY() >> 16;
            if (isLink(anchor) && top >= y && top < y + viewHeight)
            {
                found = i;
                if (!up)
                {
                    break;
                }
            }
        }
        if (found != -1)
        {
            focusIndex = found;
            highlight((Anchor) list.elementAt(found));
        }
        else
        {
            clearHover();
        }
    }

    /**
     * Scrolls the focused anchor fully into view and, when it is a link, selects it, so that it
     * is followed.
     */
    public final void scrollToFocus()
    {
        Anchor anchor = getAnchor(0);
        if (anchor != null)
        {
            // The high half of getY is the top of the first line, the low half the bottom of the
            // last.
            int top = anchor.getY() >> 16;
            show(top, (anchor.getY() & 0xFFFF) - top);
            if (isLink(anchor))
            {
                anchor.select();
            }
        }
    }

    /**
     * Keeps the focus position before an in-page jump.
     */
    protected final void pushHistory()
    {
        history.addElement(new Integer(focusIndex));
    }

    /**
     * Goes to href. An anchor of this page is scrolled to the top of the view first. The view
     * keeps a "#" href from an anchor in the page and hands any other to its listeners.
     */
    protected final void loadUrl(String href, Anchor anchor)
    {
        if (anchor != null)
        {
            show(anchor.getY() >> 16, -1);
        }
        if (view != null)
        {
            view.onEvent(href, anchor);
        }
    }

    private boolean highlight(Anchor anchor)
    {
        clearHover();
        if (anchor.isChecked())
        {
            lit = anchor;
            return true;
        }
        return false;
    }

    private static boolean isLink(Anchor anchor)
    {
        return anchor.getHref() != null && anchor.getHref().trim().length() > 0;
    }

    /**
     * Scrolls the ScrollPane around the view: with a negative height so that page row y is at its
     * top, otherwise just far enough to show rows y to y + height.
     */
    private void show(int y, int height)
    {
        if (view == null)
        {
            return;
        }
        Component child = view;
        int offset = 0;
        while (child.parent != null && !(child.parent instanceof ScrollPane))
        {
            offset += child.y;
            child = child.parent;
        }
        if (child.parent != null)
        {
            ScrollPane pane = (ScrollPane) child.parent;
            if (height < 0)
            {
                pane.scrollTo(offset + y, Graphics.TOP);
            }
            else
            {
                pane.onChildEvent(view, y, height);
            }
            view.repaint();
        }
    }

    private Vector anchors()
    {
        if (anchors == null)
        {
            anchors = new Vector();
            collect(getBody());
        }
        return anchors;
    }

    /**
     * Depth first in document order; an Anchor is taken without looking inside it.
     */
    private void collect(ElementContainer container)
    {
        ComponentList children = container.getChildren();
        for (int i = 0; i < children.size(); i++)
        {
            LayoutElement child = children.getComponent(i);
            if (child instanceof Anchor)
            {
                anchors.addElement(child);
            }
            else if (child instanceof ElementContainer)
            {
                collect((ElementContainer) child);
            }
        }
    }
}
