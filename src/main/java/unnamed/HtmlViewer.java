package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Class for rendering and interaction with rendered HTML page.
 */
public final class HtmlViewer extends Page
{
    /** Viewer's render tree root element. */
    private ZoomPanel root;

    /** Current viewer font. */
    private Font font;

    /** Whether the page has been laid out. */
    private boolean loaded;

    /** Page title. */
    private String title;

    /** Page anchors. */
    private ComponentList anchors;
    
    private int clipY;
    private int clipHeight;
    private int viewHeight;
    private boolean painted;

    
    
    public HtmlViewer()
    {
        this(null);
    }
    
    /**
     * The font starts as the default face and style at small size.
     */
    private HtmlViewer(String userAgent)
    {
        viewHeight = 0;
        root = new ZoomPanel(this);
        
        Font df = Font.getDefaultFont();
        font = Font.getFont(df.getFace(), df.getStyle(), Font.SIZE_SMALL);
        
        title = null;
        loaded = false;
        painted = false;
    }
    
    public final ElementContainer getBody()
    {
        return root;
    }
    
    
    public final Font getFont()
    {
        return font;
    }
    
    /**
     * Null is ignored, so getFont never returns null after construction.
     */
    public final void setFont(Font newValue)
    {
        // never let font be null
        if (newValue != null)
            this.font = newValue;
    }
    
    public final String getTitle()
    {
        return title;
    }
    
    public final void setTitle(String newValue)
    {
        super.setTitle(newValue);
        this.title = newValue;
    }
    
    public final ComponentList getChildren()
    {
        return root.getChildren();
    }
    
    
    
    public final void addChild(LayoutElement item)
    {
        root.addChild(item);
    }
    
    public final void endContainer()
    {
        root.endContainer();
    }
    
    public final void onLayoutStart()
    {
        loaded = false;
        root.onLayoutStart();
    }
    
    public final int getContentHeight()
    {
        return root.width;
    }
    
    
    
    public final Style getStyle()
    {
        return root.getStyle();
    }
    
    
    /**
     * Layout runs only once per load. onLayoutStart clears the flag, so the next call lays out
     * again, and the width matters only on that call.
     */
    public final void ensureLayout(int width)
    {
        if (!loaded)
        {
            RenderState startState = root.newPainterForWidth(width);
            root.layoutItem(startState.start, startState);
            loaded = true;
        }
    }
    
    /**
     * The values are stored for paint to use. painted is set after the first render, so only that
     * first paint runs with firstPass true.
     */
    public final void render(Graphics graphics, int offset, int clipHeight, int height)
    {
        this.clipY = offset;
        this.clipHeight = clipHeight;
        this.viewHeight = height;
        paint(graphics);
        
        if (!painted)
            painted = true;

    }
    
    
    
    protected final void paint(Graphics g)
    {
        // A negative background falls back to white. The fill covers the larger of the clip height
        // and root.width so no stale pixels remain below the content.
        int bgColor = root.getStyle().background;
        if (bgColor < 0)
            bgColor = 0xFFFFFF;
        
        g.setColor(bgColor);
        g.fillRect(0, 0,
                   g.getClipWidth(),
                   Math.max(g.getClipHeight(), root.width));
        
        PaintContext context = root.newPainter(g);
        context.firstPass = !painted;
        root.paint(context.start, context, clipY, clipHeight, viewHeight);
    }
    
    
    /**
     * Only Anchor selections navigate. A "#name" href looks up a named anchor. When that anchor is
     * in the collected list, the current position is pushed to history and focusIndex becomes
     * its index before loading. Any other href loads with no anchor.
     */
    public final void onSelect(Selectable selected)
    {
        if (selected instanceof Anchor)
        {
            String href = ((Anchor) selected).getHref();
            

            if (href == null)
                return;

            if (href.startsWith("#"))
            {
                Anchor anchor = this.findAnchor(href.substring(1));
                if (anchor != null)
                {
                    int index = anchors.indexOf(anchor);
                    if (index != -1)
                    {
                        pushHistory();
                        this.focusIndex = index;
                    }
                    loadUrl(href, anchor);
                }
            }
            else
            {
                loadUrl(href, null);
            }
        }
    }
    
    
    /**
     * The anchor list is built on the first lookup and not rebuilt afterwards. The first anchor
     * whose name matches wins, and a null name returns null.
     */
    private Anchor findAnchor(String name)
    {
        Anchor last = null;
        
        if (name != null)
        {
            // collect anchors from the render tree
            if (anchors == null)
            {
                anchors = new ComponentList();
                collectAnchors(root);
            }
            
            // find anchor with the right name
            for (int i = 0; i < anchors.size(); i++)
            {
                if (anchors.getComponent(i) instanceof Anchor)
                {
                    Anchor current = (Anchor) anchors.getComponent(i);
                    if (name.equals(current.getName()))
                    {
                        last = current;
                        break;
                    }
                }
            }
        }
        return last;
    }
    
    
    /**
     * Walks the tree depth-first in document order. An Anchor is collected without descending into
     * it, even if it is also a container.
     */
    private void collectAnchors(ElementContainer container)
    {
        ComponentList children = container.getChildren();
        for (int i = 0; i < children.size(); i++)
        {
            LayoutElement child = children.getComponent(i);
            if (child instanceof Anchor)
            {
                this.anchors.addElement(child);
            }
            else if (child instanceof ElementContainer)
            {
                collectAnchors((ElementContainer) child);
            }
        }
    }
    
}
