/*
 * Builds a layout tree for an HtmlViewer page from HTML text: parse encodes the string as UTF-8,
 * passes this builder to MarkupParser.parse, and returns the page filled in through the builder's
 * public document, tag, entity and text handlers. Open containers are kept on elementStack with
 * the page body at the bottom, and currentElement is kept equal to the top; new elements go to
 * currentElement or to the nearest open ancestor of the kind they need. Closing, including the
 * implicit closing of rows, cells, paragraphs and list items, is done by popTo and popToEither,
 * which map a TYP_ code to an element class and pop until an instance is reached. Inline
 * formatting tags append start and end marker elements instead of opening a container, and a
 * WordBreaker turns spans of text into generated links. pendingSpace and inText carry whitespace
 * state between callbacks, and endDocument resets the per-parse state so the builder can be
 * reused.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Stack;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Receives the parse callbacks and turns them into elements; all state lives in instance fields,
 * so one builder handles one document at a time, which parse enforces by locking the builder.
 */
public final class HtmlDocumentBuilder 
{
    /**
     * Container that new children are added to; every push assigns it and every pop re-reads the
     * stack top, so it stays equal to elementStack.peek() while a document is open.
     */
    private ElementContainer currentElement;
    /**
     * True between title start and end tags; handleText then passes text to the page title instead
     * of the tree.
     */
    private boolean inTitle;
    /**
     * Page being built; created by startDocument and returned by parse.
     */
    private HtmlViewer document;
    /**
     * Source of the style switch read at each parse and of the images looked up by src for img
     * tags.
     */
    private BrowserView context;
    /**
     * Set when a tag closes and cleared by start tags, entities and text; it lets whitespace after
     * an end tag become one collapsible space, and lets text that starts with a space add one.
     */
    private boolean pendingSpace;
    /**
     * Set by every end tag and cleared again by the inline ones; while it stays true, as after a
     * closing p or td, whitespace-only text adds no space.
     */
    private boolean inText;
    /**
     * Lower-cased name of the most recent start or end tag; handleText drops text while it is
     * style, script or meta.
     */
    private String tagName;
    /**
     * Link colour from the body tag, -1 until one is seen; while -1, links and linked image frames
     * keep their own colour.
     */
    private int linkColor=-1;
    /**
     * Body text colour, -1 until a body tag is parsed; used for image frames outside links.
     */
    private int textColor=-1;
    /**
     * Finds the spans of text that become generated links, in both normal and preformatted text.
     */
    private WordBreaker wordBreaker;
    /**
     * Copied from context.enabled at each parse; when false, every inline style attribute is
     * ignored.
     */
    private boolean styleEnabled;
    /**
     * Shared parser that applies an inline style attribute's text to an element's Style.
     */
    private CssParser cssParser;
    /**
     * Open containers with the body at index 0; the search and pop helpers never match or pop that
     * bottom entry.
     */
    private Stack elementStack;
    {
        // Created once per builder and reused across parses; endDocument empties the stack between
        // them.
        elementStack = new Stack();
        wordBreaker = new WordBreaker();
    }
    


    /**
     * Creates a new instance of HtmlDocumentBuilder
     */
    public HtmlDocumentBuilder(BrowserView context)
    {
        // Kept for the whole life of the builder; parse reads its enabled flag again on every
        // call.
        this.context = context;
        this.cssParser = CssParser.getInstance();
    }
    


    /**
     * Returns the page built from text; the string is encoded and decoded as UTF-8, so every
     * character survives the trip through the byte stream. Any failure, including a null text or a
     * parser error, surfaces as an HtmlException that carries only the underlying message.
     */
    public final Page parse(final String text) throws HtmlException
    {
        // Read before parsing, so a change to the context flag takes effect on the next parse.
        this.styleEnabled = context.enabled;
        ByteArrayInputStream in = null;

        try
        {
            in = new ByteArrayInputStream(text.getBytes("UTF-8"));

            // The stack, current element and spacing flags are shared by all callbacks, so the
            // lock makes a second thread parsing with the same builder wait instead of mixing its
            // tags into this tree.
            synchronized(this)
            {
                // The builder itself is passed as the handler; the tree is built through its
                // public methods during this call, and document holds the result afterwards.
                MarkupParser.parse(new InputStreamReader(in, "UTF-8"),
                        this);
                return document;
            }
        }
        catch (Exception exception) {
            // Only the message is kept; the underlying exception and its stack trace are dropped.
            throw new HtmlException(exception.getMessage());
        }
    }
    
    /**
     * Has to run before any tag or text callback: it creates the page and pushes its body as the
     * permanent bottom of the stack, which every tag handler relies on being non-null.
     */
    public final void startDocument()
    {
        document = new HtmlViewer();
        elementStack.push(currentElement = document.getBody());
    }
    
    /**
     * Clears the tree, spacing, title and colour state so the next parse starts from an empty
     * stack.
     */
    public final void endDocument()
    {
        // The document field is left set, so it still refers to the finished page after this runs.
        currentElement = null;
        elementStack.removeAllElements();
        inText = false;
        pendingSpace = false;
        inTitle = false;
        linkColor = -1;
        textColor = -1;
        
    }
    
    /**
     * Opens an element for one start tag. Container tags push a new element so later text lands
     * inside it; img, hr and br and the inline formatting tags only append a child to
     * currentElement. Several tags first close an open element of their own kind, since the markup
     * may omit end tags.
     */
    public final void handleStartTag(String tag, Hashtable attributes)
    {
        // A start tag never leaves a pending space, so whitespace right after it adds nothing.
        pendingSpace = false;
        // Stored in the field because handleText checks the last tag name.
        tagName = tag.toLowerCase().trim();
        // element whose inline "style" attribute is applied at the end
        LayoutElement styled = null;
//<editor-fold defaultstate="collapsed" desc=" Title, Body, Basefont ">
        if (tagName.equals("title"))
        {
            inTitle = true;
        }
        else if(tagName.equals("body"))
        {
            // The hex values are the fallbacks passed to parseColor: black text, white background,
            // dark blue links. textColor and linkColor are remembered for later links and image
            // frames.
            textColor = StyleUtil.parseColor(
                    (String) attributes.get("text"), 0x000000);
            document.getStyle().foreground = textColor ;
            document.getStyle().background = StyleUtil.parseColor((String) attributes.get(
                    "bgcolor"), 0xffffff);
            linkColor = StyleUtil.parseColor((String) attributes.get(
                    "link"), 0x000099);
            // The body is already on the stack from startDocument; it is only marked so the style
            // attribute is applied.
            styled = (RootElementContainer) document.getBody();
        }
        else if (tagName.equals("basefont"))
        {
            if (attributes.get("color") != null)
            {
                document.getStyle().foreground = StyleUtil.parseColor(
                        (String)attributes.get("color"), 0x000000);
            }
            
            // Starts from the platform default font, so attributes that are absent keep its size
            // and face.
            Font oldFont = Font.getDefaultFont();
            int size = oldFont.getSize();
            int face = oldFont.getFace();
            
            if (attributes.get("size") != null)
            {
                int i = StyleUtil.parseInt((String) attributes.get("size"), 0);
                if (i > 0)
                {
                    // Clamped to 1..7, then mapped: 1 gives small, 2 to 5 medium, 6 and 7 large;
                    // size="9" clamps to 7 and gives large. Zero, negative or unparsable sizes
                    // keep the default size.
                    i = Math.max(1,Math.min(7, i));
                    size = i < 2 ? Font.SIZE_SMALL :
                        (i < 6 ? Font.SIZE_MEDIUM : Font.SIZE_LARGE);
                }
            }
            
            if (attributes.get("face")!= null)
            {
                String s = ((String)attributes.get("face")).toLowerCase().trim();
                if (s.equals("monospace") || s.equals("courier"))
                    face = Font.FACE_MONOSPACE;
            }
            
            // The style is always plain here; bold or italic come only from later formatting tags.
            document.setFont(Font.getFont(face, Font.STYLE_PLAIN, size));
        }
 //</editor-fold>
//<editor-fold defaultstate="collapsed" desc="Font Style Elements">
        else if (tagName.equals("a"))
        {
            // Links do not nest: an open link, and anything opened inside it, is closed before the
            // new one starts.
            popTo(TYP_LINK, true);
            LinkItem link = new LinkItem(
                    (String)attributes.get("name"), (String) attributes.get("href"));
            // The page is registered as listener on the link.
            link.addListener(document);
            currentElement.addChild((LayoutElement) link);
            elementStack.push(currentElement = link);
            styled = link;
            // Only links with an href take the body link colour; a name-only anchor's foreground
            // is left unchanged.
            if(link.getHref() != null && linkColor != -1)
            {
                link.getStyle().foreground = linkColor;
            }
        }
        else if (tagName.equals("span"))
        {
            DefaultBox span = new DefaultBox();
            currentElement.addChild((LayoutElement) span);
            elementStack.push(currentElement = span);
            styled = span;
        }
        else if (tagName.equals("img"))
        {
            // Images are leaves: the item is added but never pushed, so the text after it stays in
            // the current container.
            FramedImageItem item = new FramedImageItem();
            
            item.setVerticalMargin(StyleUtil.parseObjectInt(
                    attributes.get("hspace"), 0));
            item.setHorizontalMargin(StyleUtil.parseObjectInt(
                    attributes.get("vspace"), 0));
            
            // Applied here rather than at the end of the method, because styled is not set for
            // img.
            if(styleEnabled && attributes.get("style") != null)
                cssParser.parseStyle(item.getStyle(), (String) attributes.get("style"));
            
            // -1 means no usable border attribute.
            int border = StyleUtil.parseInt(
                    (String) attributes.get("border"), -1);
            
            ElementContainer link = findOpen(TYP_LINK);
            
            // A frame is set when a border is given or the image is inside a link; inside a link
            // with no border the inset defaults to 2, so an image in a link gets inset 2 while
            // border="0" stays 0.
            if (border != -1 || link != null)
            {
                if(link != null && border < 0) border = 2;
                
                Style f = item.getStyle();
                // All four insets get the same width and are marked as set.
                f.topInset = f.rightInset = f.bottomInset = 
                        f.leftInset = (short) border;
                f.topInsetSet = f.rightInsetSet = f.bottomInsetSet = 
                        f.leftInsetSet = (byte) 1;
                
                // Inside a link with a known link colour the frame takes linkColor; otherwise
                // textColor, which is still -1 if no body tag came before.
                if (link != null && linkColor != -1)
                {
                    f.minWidth = f.maxWidth = f.minHeight = f.maxHeight = linkColor;
                }
                
                else
                {
                    f.minWidth = f.maxWidth = f.minHeight = f.maxHeight =
                        textColor;
                }
                
            }
            
            Image img = null;
            String src = (String) attributes.get("src");
            // The image is looked up through the context; a null result still adds the item, with
            // no image and no width or height applied.
            img = context.findImage(src);
            
            if (img != null)
            {
                
                // width and height are read only when the image was found.
                if (attributes.get("width") != null)
                {
                    item.setLeadingSpacing(
                            CssLength.parse((String) attributes.get("width")));
                }
                
                if (attributes.get("height") != null)
                {
                    item.setTrailingSpacing(
                            CssLength.parse((String) attributes.get("height")));
                }
                
            }
            item.setImage(img);
            currentElement.addChild(item);
            inText = false;
        }
        
        else if (tagName.equals("hr"))
        {
            // Rule element; added but not pushed, so it holds no content.
            LayoutBox tmp = new LayoutBox();
            
            if (attributes.get("width") != null)
            {
                tmp.getStyle().leadingSpacing =
                        CssLength.parse((String) attributes.get("width"));
            }
            if (attributes.get("size") != null)
            {
                int tmpInt = StyleUtil.parseObjectInt(attributes.get("size"), 0);
                // size is a pixel height of at least 1, so size="0" or an unparsable value gives 1
                // pixel.
                tmp.getStyle().trailingSpacing = CssLength.ofPixels(Math.max(1, tmpInt));
            }
            if (attributes.get("color") != null)
            {
                // -1 marks an unparsable colour, which leaves both colours unchanged; a valid one
                // sets background and foreground alike.
                int tmpInt = StyleUtil.parseColor(
                        (String) attributes.get("color"), -1);
                if (tmpInt != -1)
                {
                    tmp.getStyle().background = tmpInt;
                    tmp.getStyle().foreground = tmpInt;
                }
            }
            if (attributes.get("align") != null)
            {
                tmp.alignment = StyleUtil.parseHAlign(
                        (String)attributes.get("align"));
            }
            currentElement.addChild(tmp);
            styled = tmp;
            inText = false;
        }
//</editor-fold>

//<editor-fold defaultstate="collapsed" desc="Tables">        
        else if (tagName.equals("table"))
        {
            // Each attribute is applied only when present, and border, bordercolor and bgcolor
            // values that do not parse (-1) are skipped.
            TableLayout tmp = new TableLayout();
            if (attributes.get("width") != null)
            {
                tmp.setWidthSpec(CssLength.parse((String) attributes.get("width")));
            }
            if (attributes.get("cellpadding") != null)
            {
                tmp.margin = StyleUtil.parseInt(
                        (String) attributes.get("cellpadding"), 0);
            }
            if (attributes.get("cellspacing") != null)
            {
                tmp.spacing = StyleUtil.parseInt(
                        (String) attributes.get("cellspacing"), 0);
            }
            if (attributes.get("border") != null)
            {
                int tmpInt = StyleUtil.parseInt(
                        (String) attributes.get("border"), -1);
                if (tmpInt != -1) tmp.border = tmpInt;
            }
            if (attributes.get("bordercolor") != null)
            {
                int tmpInt = StyleUtil.parseColor(
                        (String) attributes.get("bordercolor"), -1);
                if (tmpInt != -1) tmp.borderColor = tmpInt;
            }
            if (attributes.get("bgcolor") != null)
            {
                int tmpInt = StyleUtil.parseColor(
                        (String) attributes.get("bgcolor"), -1);
                if (tmpInt != -1) tmp.getStyle().background = tmpInt;
            }
            if (attributes.get("rules") != null)
            {
                tmp.setFillMode((String) attributes.get("rules"));
            }
            currentElement.addChild((LayoutElement) tmp);
            // Pushed so rows, captions and any other content see it as the open table.
            elementStack.push(currentElement = tmp);
            styled = tmp;
        }
        else if (tagName.equals("caption"))
        {
            // A caption outside any table is ignored and nothing is pushed.
            ElementContainer ec = findOpen(TYP_TABLE);
            if (ec instanceof TableLayout)
            {
                TableLayout parent = (TableLayout) ec;
                if (attributes.get("align") != null)
                {
                    String align = (String) attributes.get("align");
                    if(align != null)
                    {
                        align = align.trim().toLowerCase();
                        // Only align="bottom" changes the table; any other value leaves its
                        // layoutMode as it is.
                        if(align.equals("bottom"))
                        {
                            parent.layoutMode = 1;
                        }

                    }

                }
                // The caption container already belongs to the table, so it is pushed but not
                // added as a child.
                LineBreakBox caption = parent.getInner();
                elementStack.push(currentElement = caption);
                styled = caption;
            }
        }
        else if (tagName.equals("tr"))
        {
            // Implicitly ends the previous row: if a row is open, pops down to it and removes it,
            // unless a table is reached first. With body, table, row, cell on the stack the cell
            // and row are popped; with body, table, row, cell, inner table the inner table stays
            // current.
            popToEither(TYP_ROW, TYP_TABLE);
            final ElementContainer e = findOpen(TYP_TABLE);
            if (e instanceof TableLayout)
            {
                TableLayout table =  (TableLayout) e;
                final ListContainer row = new ListContainer();
                // Rows go to the nearest open table rather than currentElement; with no table open
                // the tr is ignored.
                table.addChild((LayoutElement) row);
                if (attributes.get("align") != null)
                {
                    int tmpInt = StyleUtil.parseHAlign(
                            (String) attributes.get("align"));
                    // Row flags keep horizontal alignment in the low 16 bits and vertical
                    // alignment in the high 16 bits; a 0 from the parser leaves the flags alone.
                    if (tmpInt != 0) row.setFlags((row.getFlags() & ~0xffff) | tmpInt);
                }
                
                if (attributes.get("valign") != null)
                {
                    int tmpInt = StyleUtil.parseVAlign(
                            (String) attributes.get("valign"));
                    if (tmpInt != 0) row.setFlags( (tmpInt << 16) | (row.getFlags() & 0xffff));
                }
                elementStack.push(currentElement = row);
            }
        }
        else if (tagName.equals("td") || tagName.equals("th"))
        {
            // Ends the previous cell of the row, or stops at the row if no cell is open above it.
            popToEither(TYP_CELL, TYP_ROW);
            
            final ElementContainer e = findOpen(TYP_ROW);
            if (e instanceof ListContainer)
            {
                BlockBox2 cell = null;
                ListContainer row = (ListContainer) e;
                // td and th use different factory methods of the row; either cell is pushed as the
                // current container.
                if (tagName.equals("td")) cell = row.addTextItem();
                else cell = row.addBreakItem();
                
                if (attributes.get("colspan") != null)
                {
                    // colspan is stored in gapY and rowspan in gapX, each at least 1, so
                    // colspan="0" or an unparsable value gives 1.
                    cell.gapY = Math.max(1,StyleUtil.parseObjectInt(
                            attributes.get("colspan"), 1));
                }
                
                if (attributes.get("rowspan") != null)
                {
                    cell.gapX = Math.max(1,StyleUtil.parseObjectInt(
                            attributes.get("rowspan"), 1));
                }
                
                if (attributes.get("bgcolor") != null)
                {
                    int tmpInt = StyleUtil.parseColor(
                            (String) attributes.get("bgcolor"), -1);
                    if (tmpInt != -1) cell.getStyle().background = tmpInt;
                }
                
                if (attributes.get("align") != null)
                {
                    int tmpInt = StyleUtil.parseHAlign(
                            (String)attributes.get("align"));
                    // Same packing as rows: low 16 bits horizontal, high 16 bits vertical.
                    if(tmpInt != 0) cell.setFlags((cell.getFlags() & ~0xffff) | tmpInt);
                }
                if (attributes.get("valign") != null)
                {
                    
                    int tmpInt = StyleUtil.parseVAlign(
                            (String) attributes.get("valign"));
                    
                    if(tmpInt != 0) cell.setFlags((tmpInt << 16) | (cell.getFlags() & 0xffff));
                }
                
                elementStack.push(currentElement = cell);
                styled = cell;
            }
        }
//</editor-fold>

//<editor-fold defaultstate="collapsed" desc="Paragraphs, Indentation, Preformatted, and Horizontal Rules">
        else if (tagName.equals("p"))
        {
            // A new paragraph ends an open one, but popping stops at a definition entry on top, so
            // a p inside dt or dd stays inside it. Any other container opened above the old
            // paragraph is popped with it.
            popToEither(TYP_PARAGRAPH, TYP_DEFINITION_ENTRY);
            BlockBox box = new BlockBox();
            
            if (attributes.get("align") != null)
            {
                int tmpInt = StyleUtil.parseHAlign(
                        (String)attributes.get("align"));
                if (tmpInt != 0)
                {
                    box.setFlags((box.getFlags() & ~0xffff) | tmpInt);
                }
            }
            
            if (attributes.get("valign") != null)
            {
                int tmpInt = StyleUtil.parseVAlign(
                        (String)attributes.get("valign"));
                if (tmpInt != 0)
                {
                    // Vertical alignment goes into the high 16 bits, keeping the horizontal part
                    // in the low 16.
                    box.setFlags(tmpInt << 16 | (box.getFlags() & 0xffff));
                }
            }

            currentElement.addChild((LayoutElement) box);
            elementStack.push(currentElement = box);
            styled = box;
        }
        else if (tagName.equals("div"))
        {
            // A div does not close an open div, so divs nest.
            LineBreak2 box  = new LineBreak2();
            
            if (attributes.get("align") != null)
            {
                int tmpInt = StyleUtil.parseHAlign(
                        (String)attributes.get("align"));
                if (tmpInt != 0)
                {
                    box.setFlags((box.getFlags() & ~0xffff) | tmpInt);
                }
            }
            
            currentElement.addChild((LayoutElement) box);
            elementStack.push(currentElement = box);
            styled = box;
        }
        else if (tagName.equals("blockquote"))
        {
            // Like div, a blockquote nests and closes nothing before it.
            ParagraphBox box = new ParagraphBox();
            currentElement.addChild((LayoutElement) box);
            elementStack.push(currentElement = box);
            styled = box;
            

        }
        else if (tagName.equals("address"))
        {
            // Addresses do not nest: an open one is closed first.
            popTo(TYP_ADDRESS, true);
            ItalicBox box = new ItalicBox();
            currentElement.addChild((LayoutElement) box);
            elementStack.push(currentElement = box );
            styled = box;
        }
        else if (tagName.equals("q"))
        {
            // Constructed with a double quote for each side.
            TextPairItem box = new TextPairItem("\"", "\"");
            currentElement.addChild((LayoutElement) box);
            elementStack.push(currentElement = box);
            styled = box;
        }
//</editor-fold>

//<editor-fold defaultstate="collapsed" desc="Lists">
        else if (tagName.equals("ul"))
        {
            // ul, dir and menu build the same unordered list element from the type attribute.
            ContainerBox ul = new ContainerBox((String) attributes.get("type"));
            currentElement.addChild((LayoutElement) ul);
            elementStack.push(currentElement = ul);
            styled = ul;
        }
        else if (tagName.equals("dir"))
        {
            ContainerBox ul = new ContainerBox((String)attributes.get("type"));
            currentElement.addChild((LayoutElement) ul);
            elementStack.push(currentElement = ul);
            styled = ul;
        }
        else if (tagName.equals("menu"))
        {
            ContainerBox ul = new ContainerBox((String) attributes.get("type"));
            currentElement.addChild((LayoutElement) ul);
            elementStack.push(currentElement = ul);
            styled = ul;
        }
        else if (tagName.equals("ol"))
        {
            // The ordered list takes its numbering type and start value from the attributes as raw
            // strings.
            PrefixedElement ol = new PrefixedElement(
                    (String) attributes.get("type"),
                    (String) attributes.get("start"));
            currentElement.addChild((LayoutElement) ol);
            elementStack.push(currentElement = ol);
            styled = ol;
        }
        else if (tagName.equals("li"))
        {
            // Pops everything above the nearest open list element but keeps the list, which ends
            // an unclosed previous li.
            popTo(TYP_LIST, false);
            
            ElementContainer list = findOpen(TYP_LIST);
            MarkedBlock newCurrent = null;
            
            // The ordered case is tested first; an li with no open list, or with a list of neither
            // kind, pushes nothing, so its text stays in the current container.
            if (list instanceof PrefixedElement)
            {
                PrefixedElement ol = (PrefixedElement) list;
                String prefix = null, value = null;
                prefix = (String) attributes.get("type");
                value =  (String) attributes.get("start");
                // The li's own start attribute is passed to the list when the item is created.
                newCurrent = ol.createNamedScope(value);

            }
            else if (list instanceof ContainerBox)
            {
                ContainerBox ul = (ContainerBox) list;
                String sym = null;
                sym = (String) attributes.get("type");
                // The item is built by the list from the li type attribute and only pushed here;
                // the builder does not call addChild on it.
                newCurrent = ul.createText(sym);
            }
            
            if (newCurrent != null)
            {
                elementStack.push(currentElement = newCurrent);
            }
        }
        else if (tagName.equals("dl"))
        {
            // Definition list; dt and dd attach to it from anywhere inside it.
            BreakBlock dl = new BreakBlock();
            currentElement.addChild((LayoutElement) dl);
            elementStack.push(currentElement = dl);
            styled = dl;
        }
        else if (tagName.equals("dt"))
        {
            // dt and dd are added to the nearest open dl rather than currentElement; outside a dl
            // they are ignored.
            final ElementContainer dlh = findOpen(TYP_DEFINITION_LIST);
            if (dlh != null)
            {
                final BaseContainer dl = (BreakBlock) dlh;
                
                StyledBox dt = new StyledBox();
                // 131073 is 0x20001: 1 in the low 16 bits and 2 in the high 16 bits, the same
                // packing the align code uses.
                dt.setFlags(131073);
                // Terms get a bottom margin of 2 and descriptions 12.
                dt.getStyle().bottomMargin = 2;
                dl.addChild((LayoutElement) dt);
                currentElement = dt;
                elementStack.push(currentElement);
            }
            
        }
        else if (tagName.equals("dd"))
        {
            final ElementContainer dlh = findOpen(TYP_DEFINITION_LIST);
            if (dlh != null)
            {
                final BaseContainer dl = (BreakBlock) dlh;
                
                StyledBox dd = new StyledBox();
                dd.setFlags(131073);
                dd.getStyle().bottomMargin = 12;
                dl.addChild((LayoutElement) dd);
                elementStack.push(currentElement = dd);
            }
        }
//</editor-fold>

//<editor-fold defaultstate="collapsed" desc="Preformatted Text">        
        else if (tagName.equals("center"))
        {
            // center is pushed but not marked as styled, so its inline style attribute is ignored.
            WrapLessField center = new WrapLessField();
            currentElement.addChild((LayoutElement) center);
            elementStack.push(currentElement = center);
        }
        else if (tagName.equals("pre"))
        {
            // An open pre is closed first; while one is open, handleText sends all text to it.
            popTo(TYP_PRE, true);
            MonospaceBox pre = new MonospaceBox();
            currentElement.addChild((LayoutElement) pre);
            elementStack.push(currentElement = pre);
            styled = pre;
        }
//</editor-fold>

//<editor-fold defaultstate="collapsed" desc="Physical Styles">        

        else if (tagName.equals("sup"))
        {
            SmallTextBox box = new SmallTextBox();
            currentElement.addChild((LayoutElement) box);
            elementStack.push(currentElement = box);
            styled = box;
        }
        else if (tagName.equals("sub"))
        {
            BaselineFontBox box = new BaselineFontBox();
            currentElement.addChild((LayoutElement) box);
            elementStack.push(currentElement = box);
            styled = box;
        }
        else if (tagName.equals("del"))
        {
            // del adds a Spacer(true) marker and its end tag adds Spacer(false), so the range is
            // delimited by markers in the child list rather than by a container.
            currentElement.addChild(new Spacer(true));
        }
        else if (tagName.equals("ins"))
        {
            // Underlining starts here and ends at the FontRestore added by the closing ins tag.
            FontStyleChange style = new FontStyleChange();
            style.fontStyle = Font.STYLE_UNDERLINED;
            currentElement.addChild(style);
        }
//</editor-fold>

//<editor-fold defaultstate="collapsed" desc="Headlines">
        else if (tagName.equals("h1") ||tagName.equals("h2") ||tagName.equals("h3") 
                || tagName.equals("h4") || tagName.equals("h5") || tagName.equals("h6"))
        {
            // Headings do not nest; an open one is closed first.
            popTo(TYP_HEADLINE, true);
            // The level comes from the digit: "h2" gives 2, and 3 is the fallback if it does not
            // parse.
            int tmpInt =  StyleUtil.parseInt(tagName.substring(1), 3);
            LabelBox label = new LabelBox(tmpInt);
            if (attributes.get("align") != null)
            {
                int tmpInt2 = StyleUtil.parseHAlign(
                        (String)attributes.get("align"));
                if (tmpInt2 != 0)
                {
                    label.setFlags((label.getFlags()& ~0xffff) | tmpInt2 );
                }
            }
            
            currentElement.addChild((LayoutElement) label);
            elementStack.push(currentElement = label);
            styled = label;
        }
//</editor-fold>

//<editor-fold defaultstate="collapsed" desc="Other Text Phrases">

        else if (tagName.equals("br"))
        {
            // br adds a child but opens nothing.
            currentElement.addChild(EndOfLine.getInstance());
            
        }
//</editor-fold>
        
//<editor-fold defaultstate="collapsed" desc="Font Attributes">
        else if (tagName.equals("font"))
        {
            // font is not a container: it appends a ColoredBox marker, and the closing font tag
            // appends LineBreak.getInstance() after the text.
            ColoredBox font = new ColoredBox();
            // Passing font.color as the fallback keeps the element's initial colour when color is
            // absent or does not parse.
            font.color = StyleUtil.parseColor((String) attributes.get("color"), font.color);
            String size = (String) attributes.get("size");
            
            if (size != null)
            {
                // A leading + marks a relative size: "+2" sets sizeDelta to 2, and an unparsable
                // rest gives -1.
                if (size.trim().indexOf("+") == 0)
                {
                    size = size.substring(1);
                    int i = StyleUtil.parseInt(size, -1);
                    font.sizeDelta = i;
                }
                else
                {
                    // Absolute sizes are clamped to 1..7: 1 and 2 give small, 3 to 5 medium, 6 and
                    // 7 large, a different split from basefont. A negative result such as "-1"
                    // becomes a size delta; 0 or unparsable changes nothing.
                    int i = StyleUtil.parseInt(size, 0);
                    if (i > 0)
                    {
                        i = Math.max(1,Math.min(7, i));
                        font.fontSize = i < 3 ? Font.SIZE_SMALL :
                            (i < 6 ? Font.SIZE_MEDIUM : Font.SIZE_LARGE);
                    }
                    else if (i < 0)
                    {
                        font.sizeDelta = i;
                    }
                }
            }
            
            String face = null;
            if (attributes.get("face")!= null)
            {
                face = ((String) attributes.get("face")).toLowerCase().trim();
                // Only monospace and courier change the face; other names keep the default.
                if (face.equals("monospace") || face.equals("courier"))
                    font.fontFace = Font.FACE_MONOSPACE;
            }
            currentElement.addChild(font);
        }
        
        else if (tagName.equals("s")|| tagName.equals("strike"))
        {
            // s and strike use the same Spacer markers as del.
            currentElement.addChild(new Spacer(true));
        }
        
        else  if (tagName.equals("big"))
        {
            // big and small, like font, add a ColoredBox marker closed by LineBreak.getInstance()
            // in handleEndTag.
            ColoredBox big = new ColoredBox();
            big.fontSize = Font.SIZE_LARGE; 
            currentElement.addChild(big);
        }
        else if (tagName.equals("small"))
        {
            ColoredBox small = new ColoredBox();
            small.fontSize = Font.SIZE_SMALL; 
            currentElement.addChild(small);
        }//</editor-fold>
        
//<editor-fold defaultstate="collapsed" desc="Font Styles">
        else if (tagName.equals("b") || tagName.equals("strong"))
        {
            // Each formatting tag appends one FontStyleChange, and the matching end tag appends
            // FontRestore.getInstance(), so the two markers bracket the tagged text.
            FontStyleChange fsc = new FontStyleChange();
            fsc.fontStyle = Font.STYLE_BOLD;
            currentElement.addChild(fsc);
        }
        
        else if (tagName.equals("u"))
        {
            FontStyleChange fsc = new FontStyleChange();
            fsc.fontStyle = Font.STYLE_UNDERLINED;
            currentElement.addChild(fsc);
        }
        
        else if (tagName.equals("i") || tagName.equals("em"))
        {
            FontStyleChange fsc  = new FontStyleChange();
            fsc.fontStyle = Font.STYLE_ITALIC;
            currentElement.addChild(fsc);
        }
        
        else if (tagName.equals("var"))
        {
            FontStyleChange fsc = new FontStyleChange();
            fsc.fontStyle = Font.STYLE_ITALIC;
            currentElement.addChild(fsc);
        }
        
        else if (tagName.equals("dfn"))
        {
            FontStyleChange fsc = new FontStyleChange();
            fsc.fontStyle = Font.STYLE_ITALIC;
            currentElement.addChild(fsc);
        }
        
        else if (tagName.equals("cite"))
        {
            FontStyleChange fsc = new FontStyleChange();
            fsc.fontStyle = Font.STYLE_ITALIC;
            currentElement.addChild(fsc);
        }
        
        else if (tagName.equals("code"))
        {
            FontStyleChange fsc = new FontStyleChange();
            fsc.fontFace = Font.FACE_MONOSPACE;
            currentElement.addChild(fsc);
        }
        
        else if (tagName.equals("samp"))
        {
            FontStyleChange fsc = new FontStyleChange();
            fsc.fontFace = Font.FACE_MONOSPACE;
            currentElement.addChild(fsc);
        }
        
        else if (tagName.equals("kbd"))
        {
            FontStyleChange fsc = new FontStyleChange();
            fsc.fontFace = Font.FACE_MONOSPACE;
            currentElement.addChild(fsc);
        }
        
        else if (tagName.equals("abbr"))
        {
            FontStyleChange fsc = new FontStyleChange();
            fsc.fontStyle = Font.STYLE_UNDERLINED;
            currentElement.addChild(fsc);
        }
        
        else if (tagName.equals("acronym"))
        {
            // A FontStyleChange with nothing set still gives acronym a start marker to pair with
            // the FontRestore its end tag adds.
            currentElement.addChild(new FontStyleChange());
        }
        
        else if (tagName.equals("tt"))
        {
            FontStyleChange tt = new FontStyleChange();
            tt.fontFace = Font.FACE_MONOSPACE;
            tt.fontStyle = Font.STYLE_PLAIN;
            currentElement.addChild(tt);
        }
        
        
//</editor-fold>
          
        if(styleEnabled &&  styled != null && attributes.get("style") != null)
            cssParser.parseStyle(styled.getStyle(), (String) attributes.get("style"));
    }
    
    /**
     * Closes one element for an end tag. Container tags pop back to their element class, while
     * inline formatting tags append a closing marker instead. An end tag whose element is not open
     * leaves the stack unchanged.
     */
    public final void handleEndTag(String str)
    {
        // Every end tag leaves a pending space; inText stays true only for the structural tags
        // that never reset it below. So in "<b>a</b> <i>b</i>" the blank between tags adds a
        // space, while in "</p> <p>" it does not.
        inText = true;
        pendingSpace = true;
        tagName = str.toLowerCase().trim();
        if (tagName.equals("title"))
        {
            inTitle = false;
        }
        
//<editor-fold defaultstate="collapsed" desc="Font Style Elements">
        else if (tagName.equals("a"))
        {
            // Closes the link and everything opened inside it; its parent becomes current.
            popTo(TYP_LINK, true);
        }
        
        else if (tagName.equals("span"))
        {
            popTo(TYP_SPAN, true);
        }
//</editor-fold>
        
//<editor-fold defaultstate="collapsed" desc="Tables">
        else if (tagName.equals("table"))
        {
            // Closing a table also drops any rows and cells left open inside it.
            popTo(TYP_TABLE, true);
        }
        
        else if (tagName.equals("caption"))
        {
            popTo(TYP_CAPTION, true);
        }
        
        else if (tagName.equals("tr"))
        {
            // Uses popToEither like the start tag, so a stray closing tr never pops past an
            // enclosing table.
            popToEither(TYP_ROW, TYP_TABLE);
        }
        else if (tagName.equals("td"))
        {
            popToEither(TYP_CELL, TYP_ROW);
        }
        
        else if (tagName.equals("th"))
        {
            // A closing th searches the headline-cell class, which is not the class a closing td
            // searches.
            popToEither(TYP_HEADLINE_CELL, TYP_ROW);
        }
//</editor-fold>
        
//<editor-fold defaultstate="collapsed" desc="Paragraphs, Indentation, Preformatted, and Horizontal Rules">
        else if (tagName.equals("p"))
        {
            popTo(TYP_PARAGRAPH, true);
        }
        
        else if (tagName.equals("div"))
        {
            popTo(TYP_DIV, true);
        }
        
        else if (tagName.equals("blockquote"))
        {
            popTo(TYP_BLOCKQUOTE, true);
        }
        
        else if (tagName.equals("address"))
        {
            popTo(TYP_ADDRESS, true);
        }
        
        else if (tagName.equals("q"))
        {
            // Inline elements clear inText so whitespace after them still yields a space.
            inText = false;
            popTo(TYP_Q, true);
        }

//</editor-fold>
        
//<editor-fold defaultstate="collapsed" desc="Preformatted Text">
        else if (tagName.equals("center"))
        {
            popTo(TYP_CENTER, true);
        }
        
        else if (tagName.equals("pre"))
        {
            popTo(TYP_PRE, true);
        }
        
//</editor-fold>
//<editor-fold defaultstate="collapsed" desc="Physical Styles">
        
        else if (tagName.equals("sup"))
        {
            inText = false;
            popTo(TYP_SUP, true);
        }
        else if (tagName.equals("sub"))
        {
            inText = false;
            popTo(TYP_SUB, true);
        }
        else if (tagName.equals("del"))
        {
            inText = false;
            // Off marker matching the Spacer(true) added by the start tag.
            currentElement.addChild(new Spacer(false));
        }
        else if (tagName.equals("ins"))
        {
            inText = false;
            currentElement.addChild(FontRestore.getInstance());
        }
//</editor-fold>
        
//<editor-fold defaultstate="collapsed" desc="Headlines">
        else if (tagName.equals("h1") ||tagName.equals("h2") ||tagName.equals("h3")
                || tagName.equals("h4") || tagName.equals("h5") || tagName.equals("h6"))
        {
            popTo(TYP_HEADLINE, true);
        }
//</editor-fold>

//<editor-fold defaultstate="collapsed" desc="Lists">
        else if (tagName.equals("ul"))
        {
            // dir and menu close the same element class as ul.
            popTo(TYP_UL, true);
        }
        
        else if (tagName.equals("dir"))
        {
            popTo(TYP_UL, true);
        }
        
        else if (tagName.equals("menu"))
        {
            popTo(TYP_UL, true);
        }
        
        else if (tagName.equals("ol"))
        {
            popTo(TYP_O, true);
        }
        
        else if (tagName.equals("dl"))
        {
            popTo(TYP_DEFINITION_LIST, true);
        }
        
        else if (tagName.equals("li"))
        {
            // Closes the list item but leaves the list open for the next li.
            popTo(TYP_LIST_ITEM, true);
        }

//</editor-fold>
        
//<editor-fold defaultstate="collapsed" desc="Other Text Phrases">
        else if (tagName.equals("s")|| tagName.equals("strike"))
        {
            inText = false;
            currentElement.addChild(new Spacer(false));
        }
        else if (tagName.equals("font"))
        {
            inText = false;
            // For font, big and small the closing marker is the LineBreak instance.
            currentElement.addChild(LineBreak.getInstance());
        }
        else  if (tagName.equals("big"))
        {
            inText = false;
            currentElement.addChild(LineBreak.getInstance());
        }
        else if (tagName.equals("small"))
        {
            inText = false;
            currentElement.addChild(LineBreak.getInstance());
        }
        
        //</editor-fold>
        
//<editor-fold defaultstate="collapsed" desc="Font Styles">
        else if (tagName.equals("b") || tagName.equals("strong"))
        {
            inText = false;
            // Pairs with the FontStyleChange added by the start tag.
            currentElement.addChild(FontRestore.getInstance());
        }
        
        else if (tagName.equals("u"))
        {
            inText = false;
            currentElement.addChild(FontRestore.getInstance());
        }
        
        else if (tagName.equals("i") || tagName.equals("em"))
        {
            inText = false;
            currentElement.addChild(FontRestore.getInstance());
        }
        
        else if (tagName.equals("var"))
        {
            inText = false;
            currentElement.addChild(FontRestore.getInstance());
        }
        
        else if (tagName.equals("dfn"))
        {
            inText = false;
            currentElement.addChild(FontRestore.getInstance());
        }
        
        else if (tagName.equals("cite"))
        {
            inText = false;
            currentElement.addChild(FontRestore.getInstance());
        }
        
        else if (tagName.equals("code"))
        {
            inText = false;
            currentElement.addChild(FontRestore.getInstance());
        }
        
        else if (tagName.equals("samp"))
        {
            inText = false;
            currentElement.addChild(FontRestore.getInstance());
        }
        
        else if (tagName.equals("kbd"))
        {
            inText = false;
            currentElement.addChild(FontRestore.getInstance());
        }
        
        else if (tagName.equals("abbr"))
        {
            inText = false;
            currentElement.addChild(FontRestore.getInstance());
        }
        
        else if (tagName.equals("acronym"))
        {
            inText = false;
            currentElement.addChild(FontRestore.getInstance());
        }
        
        else if (tagName.equals("tt"))
        {
            inText = false;
            currentElement.addChild(FontRestore.getInstance());
        }
        
        else
        {
            // Unknown end tags, and tags with no closing action such as img or br, only clear
            // inText.
            inText = false;
        }
//</editor-fold>

    }
    
    /**
     * Only nbsp produces output, a non-breaking space; every other entity name is dropped. The
     * name is compared lower-cased and trimmed.
     */
    public final void handleEntity(String str)
    {
        // An entity cancels a pending space, so no collapsible space goes before the next text.
        pendingSpace = false;
        str = str.toLowerCase().trim();
        if (str.equals("nbsp"))
        {
            currentElement.addChild(SpaceElement.getNonBreaking());
            
        }
    }
    
    /**
     * Adds a run of character data. Outside pre, whitespace is collapsed and spaces at the edges
     * become separate collapsible space elements; inside pre, lines are kept as they are. In both
     * cases spans found by the word breaker become generated links.
     */
    public final void handleText(String str)
    {
        // Whitespace-only text yields at most one collapsible space, and only right after an
        // inline end tag, when pendingSpace is set and inText is cleared.
        if(str.trim().length() == 0) 
        {
            if (pendingSpace && !inText)
            {
                currentElement.addChild(SpaceElement.getCollapsible());
                pendingSpace = false;
                inText =false;
            }
            
            return;
        }
        
        // tagName is the last tag seen, opening or closing, so text is skipped while it names
        // style, script or meta.
        if (tagName != null)
        {
            if (tagName.equals("style") || tagName.equals("script") 
                    || tagName.equals("meta")) return;
        }
        
        
        // If a pre is open anywhere on the stack, text goes to it instead of currentElement.
        ElementContainer check = findOpen(TYP_PRE);
        if (check == null)
        {
            if (inTitle)
            {
                // Inside the title the text is passed to setTitle and never enters the tree.
                document.setTitle(str);
            }
            else
            {
                // " hi\n\tthere " becomes " hi there ": the leading space is emitted only after an
                // end tag, the trailing one after the words, and the middle one stays inside the
                // text.
                String tmp = normalizeSpace(str);
                
                if(pendingSpace && tmp.startsWith(" "))
                {
                    currentElement.addChild(SpaceElement.getCollapsible());
                }
                
                boolean trailingSpace = tmp.endsWith(" ");
                
                // The edge spaces are represented by their own elements, so they are cut from the
                // text.
                tmp = StyleUtil.trimLeading(tmp);
                if (trailingSpace) tmp = tmp.substring(0, tmp.length() - 1);
                
                // Text inside a link is not scanned for more links, which would put one link
                // inside another.
                if (!(currentElement instanceof LinkItem))
                {
                    int l = 0;
                    // Each token carries the start and end offsets the breaker found from the
                    // given position; l is the end of the previous token, so text between tokens
                    // becomes plain WrappingText. For "see X now" with a token at 4..5 the
                    // children are "see ", a link around "X" and " now".
                    for (Token t = wordBreaker.nextToken(tmp, 0);
                    t != null; t = wordBreaker.nextToken(tmp, t.end))
                    {
                        if (l < t.start)
                        {
                            WrappingText pre = new WrappingText(tmp.substring(l, t.start), false);
                            currentElement.addChild(pre);
                        }
                        // The token's string form becomes the href and its text the visible label.
                        LinkItem link = new LinkItem("", t.toString());
                        WrappingText text = new WrappingText(t.text, false);
                        link.addChild(text);
                        currentElement.addChild((LayoutElement) link);
                        l = t.end;
                    }
                    // Text after the last token, or the whole string if there were none.
                    if (tmp.substring(l).length()>0)
                    {
                        WrappingText post = new WrappingText(tmp.substring(l), false);
                        currentElement.addChild(post);
                    }
                }
                else
                {
                    WrappingText text = new WrappingText(tmp, false);
                    currentElement.addChild(text);
                }
                
                // Added after the words so the following text or tag is separated by one space.
                if(trailingSpace)
                {
                    currentElement.addChild(SpaceElement.getCollapsible());
                }
            }
        }
        else
        {
            // Each piece may end in its newline, which is stripped and passed to WrappingText as a
            // line end; spaces are kept by turning normalizeSpaces off.
            String[] lines = StyleUtil.split(str, '\n', true);
            int i = 0;
            if (lines != null)
            {
                for (i = 0; i < lines.length; i++)
                {
                    boolean nextLine = false;
                    // Records whether this piece ended in a newline; only the plain segment before
                    // a token and the tail of the line receive that flag.
                    if (nextLine = lines[i].endsWith("\n"))
                        lines[i] = lines[i].substring(0, lines[i].length()-1);
                    int y = 0;

                    for (Token t = wordBreaker.nextToken(lines[i], 0);
                             t != null; t = wordBreaker.nextToken(lines[i], t.end))
                    {
                        if (y < t.start)
                        {
                            WrappingText line;
                            (line = new WrappingText(
                               lines[i].substring(y, t.start), nextLine)).normalizeSpaces = false;
                            ((MonospaceBox) check).addChild(line);
                        }

                        // Generated links in preformatted text are added to the pre like the other
                        // pieces.
                        LinkItem link = new LinkItem("", t.toString());
                        WrappingText text = new WrappingText(t.text, false);
                        link.addChild(text);
                        ((MonospaceBox) check).addChild((LayoutElement) link);
                        y = t.end;
                    }

                    // <= rather than < adds the tail even when empty, so a blank line or a line
                    // ending in a token still adds an element carrying its newline; "\n" gives an
                    // empty WrappingText with nextLine true.
                    if(y <= lines[i].length())
                    {
                        WrappingText line;
                        (line = new WrappingText(
                           lines[i].substring(y), nextLine)).normalizeSpaces = false;
                        ((MonospaceBox) check).addChild(line);
                    }
                }
            }
        }
        // Real text consumes the pending space and ends the post-tag state, so following
        // whitespace adds nothing until the next end tag.
        pendingSpace = false;
        inText = false;
    }

    /**
     * Collapses each run of characters at or below U+0020, including tabs, newlines and control
     * characters, into one space and keeps edge spaces; returns null for null. "a \t\n b" becomes
     * "a b".
     */
    private static String normalizeSpace(final String strto)
    {
        String str = strto;
        if (str == null) return null;
        
        // True when the last character appended was a collapsed space.
        boolean leadingspace = false;
        char[] chars = str.toCharArray();
        StringBuffer retVal = new StringBuffer(chars.length+1);
        
        for(int i = 0; i<chars.length; i++)
        {
            if (chars[i] <= '\u0020')
            {
                if (!leadingspace)
                {
                    retVal.append('\u0020');
                    leadingspace = true;
                }
            }
            else
            {
                leadingspace = false;
                retVal.append(chars[i]);
            }
        }
        return retVal.toString();
    }
    
    /**
     * Keys for classForType; their values only need to be distinct case labels. TYP_LIST and
     * TYP_UL resolve to the same class.
     */
    private static final byte TYP_LINK = 0;
    private static final byte TYP_ROW = 1;
    private static final byte TYP_TABLE = 2;
    private static final byte TYP_CELL = 3;
    private static final byte TYP_PARAGRAPH = 4;
    private static final byte TYP_DEFINITION_ENTRY = 5;
    private static final byte TYP_ADDRESS = 6;
    private static final byte TYP_PRE = 8;
    private static final byte TYP_LIST = 7;
    private static final byte TYP_HEADLINE = 9;
    private static final byte TYP_SPAN = 10;
    private static final byte TYP_HEADLINE_CELL = 11;
    private static final byte TYP_DIV = 12;
    private static final byte TYP_BLOCKQUOTE = 13;
    private static final byte TYP_Q = 14;
    private static final byte TYP_SUP = 16;
    private static final byte TYP_SUB = 17;
    private static final byte TYP_UL = 18;
    private static final byte TYP_O = 19;
    private static final byte TYP_LIST_ITEM = 20;
    private static final byte TYP_CENTER = 15;
    private static final byte TYP_DEFINITION_LIST = 21;
    private static final byte TYP_CAPTION = 22;
    
    // Resolves a tag type to the element class searched for on the stack
    private static Class classForType(byte type) throws ClassNotFoundException 
    {
        // Classes are resolved by name string on each call, so renaming or moving an element class
        // stops the match at run time without a compile error; the callers catch the exception and
        // then change nothing. An unknown code leaves cls null, which fails the same way.
        Class cls = null;
        switch(type)
        {
            case TYP_LINK : cls = Class.forName("unnamed.LinkItem"); break;
            case TYP_CELL: cls = Class.forName("unnamed.BlockBox2"); break;
            case TYP_HEADLINE_CELL: cls = Class.forName("unnamed.LineBreakItem"); break;
            case TYP_ROW: cls = Class.forName("unnamed.ListContainer"); break;
            case TYP_TABLE: cls = Class.forName("unnamed.TableLayout"); break;
            case TYP_PARAGRAPH: cls = Class.forName("unnamed.BlockBox"); break;
            case TYP_DEFINITION_ENTRY: cls = Class.forName("unnamed.StyledBox"); break;
            case TYP_ADDRESS: cls = Class.forName("unnamed.ItalicBox"); break;
            case TYP_PRE: cls = Class.forName("unnamed.MonospaceBox"); break;
            case TYP_LIST: cls = Class.forName("unnamed.ContainerBox"); break;
            case TYP_HEADLINE: cls = Class.forName("unnamed.LabelBox"); break;
            case TYP_SPAN: cls = Class.forName("unnamed.DefaultBox"); break;
            case TYP_DIV: cls = Class.forName("unnamed.LineBreak2"); break;
            case TYP_BLOCKQUOTE: cls = Class.forName("unnamed.ParagraphBox"); break;
            case TYP_Q: cls = Class.forName("unnamed.TextPairItem"); break;
            case TYP_CENTER: cls = Class.forName("unnamed.WrapLessField"); break;
            case TYP_SUP: cls = Class.forName("unnamed.SmallTextBox"); break;
            case TYP_SUB: cls = Class.forName("unnamed.BaselineFontBox"); break;
            case TYP_UL: cls = Class.forName("unnamed.ContainerBox"); break;
            case TYP_O: cls = Class.forName("unnamed.PrefixedElement"); break;
            case TYP_LIST_ITEM: cls = Class.forName("unnamed.MarkedBlock"); break;
            case TYP_DEFINITION_LIST: cls = Class.forName("unnamed.BreakBlock"); break;
            case TYP_CAPTION: cls = Class.forName("unnamed.LineBreakBox"); break;
            default: break;
             
        }
        return cls;
    }
    
    /**
     * Pops back to the nearest open element of the given kind. It first checks that one is open
     * above the body; if not, nothing changes. Otherwise it pops until that element is on top,
     * pops it too when popFound is true, and makes the new top current. With a stack body, X, Y, Z
     * where only X matches, true pops Z, Y and X and leaves body current, and false stops with X
     * current.
     */
    private void popTo(byte type, boolean popFound)
    {
        try
        {
            final Class cls = classForType(type);
            
            boolean found = false;
            // Stops at index 1, so the body at index 0 is never matched.
            for(int i = elementStack.size(); !found && i > 1; i--)
            {
                if (cls.isInstance(elementStack.elementAt(i-1))) found = true;
            }
                
            if (found)
            {
                int size = elementStack.size();
                // The match found above is always reached first, so the loop returns inside; size
                // > 1 keeps the body on the stack regardless.
                while (size > 1)
                {
                    if (cls.isInstance(elementStack.peek()))
                    {
                        if (popFound) elementStack.pop();
                        currentElement = (ElementContainer) elementStack.peek();
                        return;
                    }
                    elementStack.pop();
                    size--;
                }
            }
        }
        catch(Exception e)
        {
            System.out.println("HtmlDocumentProvider: Exception:" + e);
        }
    }
    
    /**
     * Like popTo, but stops early at a container of the second kind. If an element of type1 is
     * open, it pops until a type2 element is on top, which stays current, or the type1 element is
     * on top, which is popped. A new row thus ends the open row without leaving an inner table,
     * and a new cell ends the open cell without leaving its row.
     */
    private void popToEither(byte type1, byte type2)
    {
        try
        {
            final Class cls1 = classForType(type1);
            final Class cls2 = classForType(type2);
            boolean found = false;
            for(int i = elementStack.size(); !found && i > 1; i--)
            {
                if (cls1.isInstance(elementStack.elementAt(i-1))) found = true;
            }
               
            if (found)
            {
                int size = elementStack.size();
                while (size > 1)
                {
                    // type2 is tested first, so an element that is an instance of both kinds is
                    // kept rather than popped.
                    if (cls2.isInstance(elementStack.peek()))
                    {
                        currentElement = (ElementContainer) elementStack.peek();
                        return;
                    }
                    else if (cls1.isInstance(elementStack.peek()))
                    {
                        elementStack.pop();
                        currentElement = (ElementContainer) elementStack.peek();
                        return;
                    }
                    elementStack.pop();
                    size--;
                }
            }
        }
        catch(Exception e) {}
    }

    /**
     * Returns the nearest open element of the given kind, searching down from the top and skipping
     * the body at index 0; null if none is open or the class cannot be resolved. Nothing is
     * popped.
     */
    private ElementContainer findOpen(byte type)
    {
        try
        {
        
            final Class cls = classForType(type);
        
            int size = elementStack.size();
            while(size > 1)
            {
                if (cls.isInstance(elementStack.elementAt(size-1)))
                    return (ElementContainer) elementStack.elementAt(size-1);
                size--;
            }
        }
        catch(Exception e) {}
        return null;
    }
  
}
