/*
 * Lays out child elements into lines and paints them with borders, background and alignment.
 * layoutItem walks the children: painters update the render state, and each Layoutable returns a
 * packed size (height in the high 16 bits, width in the low) that fills LineBoxes in lines. The
 * box's own packed size is kept in packedSize. paint replays those lines, caches edge sizes on its
 * first call after a reset, and skips drawing lines outside the page window. onLayoutStart clears
 * lines before a fresh layout, and onLayoutEnd makes paint rebuild its cache.
 */
package unnamed;

import java.util.Enumeration;

public class StyledBox extends BaseContainer implements Layoutable {

    /**
     * leadingSpacing and trailingSpacing act as the width and minimum-height specs, and bold and
     * italic act as the packed alignment.
     */
    protected Style style = new Style();
    protected LineList lines = new LineList();
    // Height in the upper 16 bits, width in the lower 16 bits.
    protected int packedSize = 0;
    /**
     * False until paint runs once after onLayoutStart or onLayoutEnd; while it is false, paint
     * rebuilds the edge arrays below.
     */
    private boolean laidOut;
    /**
     * In paint, entries 0, 1, 2 and 3 of each array serve the top, left, bottom and right edges.
     */
    private int[] borderWidths;
    private int[] borderColors;
    private int[] margins;
    private int[] paddings;
    /**
     * Measured height of the lines, subtracted from the free vertical space; reset by onLayoutEnd.
     */
    private int reservedWidth;

    public final Style getStyle() {
        return this.style;
    }

    public final boolean isFloating() {
        return false;
    }

    protected void prepare(RenderState state) {
    }

    protected void finish(RenderState state) {
    }

    /**
     * Vertical alignment (style.bold) goes in the high 16 bits and horizontal alignment
     * (style.italic) in the low; paint centres on 2 and pushes to the far side on 4. setAlign
     * reverses this but keeps only a byte of each half.
     */
    public int getAlign() {
        return this.style.bold << 16 | this.style.italic & 65535;
    }

    public void setAlign(int align) {
        this.style.italic = (byte)(align & 65535);
        this.style.bold = (byte)(align >> 16);
    }

    public int getFlags() {
        return this.getAlign();
    }

    public void setFlags(int flags) {
        this.setAlign(flags);
    }

    /**
     * layoutItem resolves this against the available width; null means CssLength.FULL.
     */
    public final void setWidthSpec(CssLength widthSpec) {
        this.style.leadingSpacing = widthSpec;
    }

    /**
     * Lays the children into lines within width and returns packedSize. It checks
     * BrowserView.loadState before starting and before each child, and aborts with
     * RenderCancelledException on 1. The style is applied and ended only when it is modified.
     */
    public int layoutItem(int width, RenderState state) {
        try {
            if(BrowserView.loadState == 1) {
                throw new RenderCancelledException();
            }

            Style boxStyle = this.style;
            state.saveState();
            this.prepare(state);
            if(boxStyle.isModified()) {
                state.applyStyle(boxStyle);
            }

            CssLength widthSpec;
            if((widthSpec = this.style.leadingSpacing) == null) {
                widthSpec = CssLength.FULL;
            }

            // A spec that resolves to 0 or less keeps the caller's width.
            if(widthSpec.resolve(width) > 0) {
                width = widthSpec.resolve(width);
            }

            CssLength heightSpec;
            if((heightSpec = this.style.trailingSpacing) == null) {
                heightSpec = CssLength.ZERO;
            }

            // Minimum height is the trailing spec resolved against 0.
            int minHeight = heightSpec.resolve(0);
            // Each new line starts with this inner width, the width left after the horizontal
            // edges.
            state.start = this.subtractHorizontal(width);
            LineBox line = null;
            int remaining = 0;
            boolean breakLine = false;
            ComponentList children;
            int count = (children = this.getChildren()).size();
            int index = 0;

            // count and index advance together; a retry raises count and lowers index, so the next
            // pass sees the same child again with breakLine set.
            while(count > 0) {
                if(BrowserView.loadState == 1) {
                    throw new RenderCancelledException();
                }

                boolean lineEmpty;
                // remaining starts at 0, so the first child always opens a line while line is
                // still null; a line whose width is used up exactly also forces a new one.
                if(remaining != 0 && !breakLine) {
                    lineEmpty = !line.hasContent;
                } else {
                    line = this.lines.addLine();
                    remaining = state.start;
                    lineEmpty = true;
                }

                breakLine = false;
                LayoutElement child;
                // Painters change the render state as they are met, so later children measure with
                // it; pure painters are also stored in the line so paint can replay them.
                if((child = children.getComponent(index)) instanceof AbstractPainter) {
                    ((AbstractPainter)child).paint(state);
                    if(!(child instanceof Layoutable)) {
                        line.addSpacer((AbstractPainter)child);
                    }
                }

                if(child instanceof Layoutable) {
                    Layoutable item;
                    // isVisible true means the item must begin a line; StyledBox returns false, so
                    // nested boxes can share a line.
                    if((item = (Layoutable)child).isVisible() && !lineEmpty) {
                        // Retry the same child on a fresh line.
                        breakLine = true;
                        ++count;
                        --index;
                    } else {
                        int result;
                        // Negative results are signals. -4 adds nothing. -3 ends the line, and an
                        // EndOfLine still gets a zero-width slot of font height. -2 retries the
                        // child on a new line. -1 lays the child out again with state.dirty set,
                        // places it, then revisits it on a new line. Any other value is a packed
                        // size: (12<<16)|30 adds a 30-wide, 12-high item and lowers remaining by
                        // 30.
                        if((result = item.layoutItem(remaining, state)) != -4) {
                            if(result == -3) {
                                breakLine = true;
                                if(item instanceof EndOfLine) {
                                    line.addItem(item, 0, state.getFont().getHeight());
                                }
                            } else if(result == -2) {
                                breakLine = true;
                                ++count;
                                --index;
                            } else if(result == -1) {
                                state.dirty = true;
                                int retry = item.layoutItem(remaining, state);
                                state.dirty = false;
                                line.addItem(item, retry & 65535, retry >> 16);
                                breakLine = true;
                                ++count;
                                --index;
                            } else {
                                line.addItem(item, result & 65535, result >> 16);
                                remaining -= result & 65535;
                                // A splittable item ends the line after itself.
                                breakLine = item.isSplittable();
                            }
                        }
                    }
                }

                --count;
                ++index;
            }

            // Height is the lines plus the vertical edges, at least minHeight. Width is
            // shrink-to-fit (widest line plus the horizontal edges) when state.isBreak is set,
            // otherwise the resolved width. Height 40 and width 200 pack to 40*65536+200 =
            // 2621640.
            int height = Math.max(minHeight, this.addVertical(this.lines.measureHeight(state)));
            if(state.isBreak) {
                this.packedSize = height << 16 | this.addHorizontal(this.lines.maxLineWidth());
            } else {
                this.packedSize = height << 16 | width;
            }

            if(boxStyle.isModified()) {
                state.endStyle(this.style);
            }

            this.finish(state);
            state.restoreState();
            return this.packedSize;
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * Both return 0 before any line exists.
     */
    public final int getFirstLineHeight() {
        return this.lines != null && 0 < this.lines.size()?this.lines.lineAt(0).height:0;
    }

    public final int getFirstLineWidth() {
        return this.lines != null && 0 < this.lines.size()?this.lines.lineAt(0).width:0;
    }

    /**
     * Paints the lines at the current translation and returns the outer width. pageTop and pageBot
     * bound the page window used to skip lines, and depth is passed on to children. offsetY tracks
     * the total vertical shift so that every translate can be undone before return.
     */
    public int paint(int x, PaintContext context, int pageTop, int pageBot, int depth) {
        Style boxStyle = this.style;
        if(!this.laidOut) {
            // Edge sizes and colors are copied from the style only on the first paint after a
            // reset; later calls reuse them.
            this.paddings = new int[]{boxStyle.leftMargin, boxStyle.bottomMargin, boxStyle.topMargin, boxStyle.rightMargin};
            this.margins = new int[]{boxStyle.leftPadding, boxStyle.bottomPadding, boxStyle.topPadding, boxStyle.rightPadding};
            this.borderWidths = boxStyle.getInsets();
            this.borderColors = new int[]{boxStyle.minWidth, boxStyle.maxHeight, boxStyle.minHeight, boxStyle.maxWidth};
            this.reservedWidth = this.lines.measureHeight(context);
        }

        context.saveState();
        this.prepare(context);
        if(boxStyle.isModified()) {
            context.applyStyle(boxStyle);
        }

        // boxWidth removes the outer edge pair from the outer width, and contentWidth also removes
        // the inner pair and borders. freeHeight is the vertical slack: outer height 100 with
        // outer edges 5+5, borders 1+1, inner edges 4+4 and 60 of lines leaves 90-2-8-60 = 20.
        int outerWidth = this.packedSize & '\uffff';
        int boxWidth = outerWidth - this.paddings[1] - this.paddings[3];
        int contentWidth = boxWidth - this.margins[1] - this.margins[3] - this.borderWidths[1] - this.borderWidths[3];
        int outerHeight = this.packedSize >> 16;
        int boxHeight = outerHeight - this.paddings[0] - this.paddings[2];
        int freeHeight = Math.max(0, boxHeight - this.borderWidths[0] - this.borderWidths[2] - this.margins[0] - this.margins[2] - this.reservedWidth);
        context.graphics.translate(this.paddings[1], this.paddings[0]);
        int offsetY = this.paddings[0];
        int savedColor = context.graphics.getColor();
        // Left border, background, right border and top border are drawn here; the bottom border
        // waits until the lines are painted and the content bottom is known.
        if(this.borderWidths[1] > 0) {
            context.graphics.setColor(this.borderColors[1]);
            context.graphics.fillRect(0, 0, this.borderWidths[1], boxHeight);
        }

        int background;
        if((background = boxStyle.background) != -1) {
            context.graphics.setColor(background);
            context.graphics.fillRect(this.borderWidths[1], this.borderWidths[0], boxWidth - this.borderWidths[1], boxHeight - this.borderWidths[0]);
        }

        if(this.borderWidths[3] > 0) {
            context.graphics.setColor(this.borderColors[3]);
            context.graphics.fillRect(boxWidth - this.borderWidths[3], 0, this.borderWidths[3], boxHeight);
        }

        if(this.borderWidths[0] > 0) {
            context.graphics.setColor(this.borderColors[0]);
            context.graphics.fillRect(0, 0, boxWidth, this.borderWidths[0]);
        }

        context.graphics.setColor(savedColor);
        context.graphics.translate(this.margins[1] + this.borderWidths[1], this.margins[0] + this.borderWidths[0]);
        offsetY = offsetY + (this.margins[0] + this.borderWidths[0]);
        context.start = contentWidth;
        int align;
        // A box with no horizontal alignment of its own inherits the context's, and the result
        // becomes the flags its children see.
        if(((align = this.getAlign()) & '\uffff') == 0) {
            align |= context.wrapFlags & '\uffff';
        }

        context.wrapFlags = align;
        // Vertical alignment 4 moves the content down by all the slack and 2 by half; with slack
        // 20 that is 20 or 10.
        if(freeHeight > 0) {
            int verticalAlign;
            if((verticalAlign = align >> 16) == 4) {
                offsetY += freeHeight;
                context.graphics.translate(0, freeHeight);
            } else if(verticalAlign == 2) {
                int half = freeHeight / 2;
                offsetY += half;
                context.graphics.translate(0, half);
            }
        }

        Layoutable lastItem = null;
        int clipHeight = context.graphics.getClipHeight();
        Enumeration lineEnum = this.lines.elements();

        while(lineEnum.hasMoreElements()) {
            // After the first pass, once the origin has moved below the clip's bottom, later lines
            // cannot show and the loop stops; a floating last item is given onLayoutEnd.
            if(!context.firstPass && -context.graphics.getClipY() > clipHeight) {
                if(lastItem != null && lastItem.isFloating()) {
                    lastItem.onLayoutEnd();
                }
                break;
            }

            int remaining = contentWidth;
            LineBox line = (LineBox)lineEnum.nextElement();
            context.color = line.height;
            // On the first pass each line records its offset from the clip origin in ascent; later
            // passes compare it with pageTop and pageBot.
            if(context.firstPass && line.ascent == 0) {
                line.ascent = Math.abs(context.graphics.getClipY());
            }

            // A line with no children still advances by one font height.
            if(line.children.size() == 0) {
                context.graphics.translate(0, context.getFont().getHeight());
                offsetY += context.getFont().getHeight();
                continue;
            }

            context.graphics.getClipY();
            Math.abs(context.graphics.getTranslateY());
            // A line is off screen when it starts past pageTop + pageBot or ends before pageTop.
            if(!context.firstPass && (line.ascent > pageTop + pageBot || line.ascent + line.height < pageTop)) {
                // Line is off screen: only run painters and floating items.
                if((line.hasBreak || line.hasAnchor) && line.children.size() > 0) {
                    // This happens only for lines marked hasBreak or hasAnchor; painters keep the
                    // style state in step with a drawn line, and floating items are painted at
                    // zero size.
                    int size = line.children.size();

                    for(int i = 0; i < size; ++i) {
                        LayoutElement child;
                        if((child = line.children.getComponent(i)) instanceof AbstractPainter) {
                            ((AbstractPainter)child).paint(context);
                        }

                        Layoutable floating;
                        if(child instanceof Layoutable && (floating = (Layoutable)child).isFloating()) {
                            floating.paint(0, context, 0, 0, 0);
                        }
                    }
                }
            } else {
                int horizontalAlign;
                if((horizontalAlign = context.wrapFlags & '\uffff') == 2) {
                    int shift = (contentWidth - line.width) / 2;
                    remaining -= shift;
                    context.graphics.translate(shift, 0);
                } else if(horizontalAlign == 4) {
                    int shift = contentWidth - line.width;
                    remaining -= shift;
                    context.graphics.translate(shift, 0);
                }

                ComponentList children = line.children;
                int index = 0;

                for(int count = children.size(); count > 0; --count) {
                    LayoutElement child;
                    if((child = children.getComponent(index)) instanceof AbstractPainter) {
                        ((AbstractPainter)child).paint(context);
                    }

                    if(child instanceof Layoutable) {
                        int used = (lastItem = (Layoutable)child).paint(remaining, context, pageTop, pageBot, depth);
                        remaining -= used;
                        context.graphics.translate(used, 0);
                    }

                    ++index;
                }
            }

            // Goes back to the line's left edge and down one line: contentWidth - remaining is the
            // alignment shift plus the width the children used, 40 + 120 = 160 in the centred
            // example.
            context.graphics.translate(-(contentWidth - remaining), line.height);
            offsetY += line.height;
        }

        // Returns to the left inner edge and moves past the bottom inner edge; bottom is the total
        // vertical offset so far.
        context.graphics.translate(-(this.margins[1] + this.borderWidths[1]), this.margins[2]);
        int bottom = offsetY + this.margins[2];
        if(this.borderWidths[2] > 0) {
            // gap moves from the content bottom to where the bottom border sits above the outer
            // bottom edge, and is undone after the fill.
            int gap = outerHeight - bottom - this.paddings[2] - this.borderWidths[2];
            context.graphics.translate(0, gap);
            context.graphics.setColor(this.borderColors[2]);
            context.graphics.fillRect(0, 0, boxWidth, this.borderWidths[2]);
            context.graphics.setColor(savedColor);
            context.graphics.translate(0, -gap);
        }

        // Removes the remaining translation, leaving the origin where it was on entry.
        context.graphics.translate(-this.paddings[1], -bottom);
        if(boxStyle.isModified()) {
            context.endStyle(boxStyle);
        }

        this.finish(context);
        context.restoreState();
        // The cache stays valid until the next onLayoutStart or onLayoutEnd.
        this.laidOut = true;
        return outerWidth;
    }

    /**
     * Clears layout results and the paint cache here and, recursively, in every Layoutable child.
     */
    public void onLayoutStart() {
        this.lines.clear();
        this.packedSize = 0;
        this.laidOut = false;
        this.margins = this.paddings = this.borderWidths = this.borderColors = null;

        ComponentList children;
        int size = (children = this.getChildren()).size();

        for(int i = 0; i < size; ++i) {
            LayoutElement child;
            if((child = children.getComponent(i)) instanceof Layoutable) {
                ((Layoutable)child).onLayoutStart();
            }
        }

    }

    /**
     * Invalidates only the paint cache, recursively, and keeps lines and packedSize.
     */
    public final void onLayoutEnd() {
        this.laidOut = false;
        this.reservedWidth = 0;

        ComponentList children;
        int size = (children = this.getChildren()).size();

        for(int i = 0; i < size; ++i) {
            LayoutElement child;
            if((child = children.getComponent(i)) instanceof Layoutable) {
                ((Layoutable)child).onLayoutEnd();
            }
        }

    }

    /**
     * Removes two margin, two padding and two inset values from width; addHorizontal adds the same
     * six, so a round trip restores the width. 240 with margins 4+4, paddings 2+2 and insets 1+1
     * gives 226.
     */
    protected final int subtractHorizontal(int width) {
        Style boxStyle = this.style;
        int[] marginValues = new int[]{boxStyle.leftMargin, boxStyle.rightMargin, boxStyle.topMargin, boxStyle.bottomMargin};
        int[] paddingValues = new int[]{boxStyle.leftPadding, boxStyle.rightPadding, boxStyle.topPadding, boxStyle.bottomPadding};
        int[] insets = boxStyle.getInsets();
        return width - marginValues[1] - marginValues[3] - paddingValues[1] - paddingValues[3] - insets[1] - insets[3];
    }

    protected final int addHorizontal(int width) {
        Style boxStyle = this.style;
        int[] marginValues = new int[]{boxStyle.leftMargin, boxStyle.rightMargin, boxStyle.topMargin, boxStyle.bottomMargin};
        int[] paddingValues = new int[]{boxStyle.leftPadding, boxStyle.rightPadding, boxStyle.topPadding, boxStyle.bottomPadding};
        int[] insets = boxStyle.getInsets();
        return width + marginValues[1] + marginValues[3] + paddingValues[1] + paddingValues[3] + insets[1] + insets[3];
    }

    /**
     * Adds the remaining margin, padding and inset entries, those at positions 0 and 2, to a
     * height.
     */
    protected final int addVertical(int height) {
        Style boxStyle = this.style;
        int[] marginValues = new int[]{boxStyle.leftMargin, boxStyle.rightMargin, boxStyle.topMargin, boxStyle.bottomMargin};
        int[] paddingValues = new int[]{boxStyle.leftPadding, boxStyle.rightPadding, boxStyle.topPadding, boxStyle.bottomPadding};
        int[] insets = boxStyle.getInsets();
        return height + marginValues[0] + marginValues[2] + paddingValues[0] + paddingValues[2] + insets[0] + insets[2];
    }

    /**
     * Takes the largest high half and the largest low half over the Layoutable children
     * independently, then adds the vertical edges to the high half and the horizontal edges to the
     * low half.
     */
    public final int getPreferredWidth(RenderState state) {
        int maxLow = 0;
        int maxHigh = 0;

        Enumeration children = this.getChildren().elements();
        while(children.hasMoreElements()) {
            Object child;
            if((child = children.nextElement()) instanceof Layoutable) {
                int preferred = ((Layoutable)child).getPreferredWidth(state);
                int low;
                if((low = preferred & '\uffff') > maxLow) {
                    maxLow = low;
                }

                int high;
                if((high = preferred >> 16) > maxHigh) {
                    maxHigh = high;
                }
            }
        }

        Style boxStyle = this.style;
        int[] marginValues = new int[]{boxStyle.leftMargin, boxStyle.rightMargin, boxStyle.topMargin, boxStyle.bottomMargin};
        int[] paddingValues = new int[]{boxStyle.leftPadding, boxStyle.rightPadding, boxStyle.topPadding, boxStyle.bottomPadding};
        int[] insets = boxStyle.getInsets();
        // Precedence makes this (high + vertical) << 16 | ((low + horizontal) & 0xFFFF). Children
        // (30<<16)|100 and (10<<16)|150 give 30 and 150; with edges of 6 and 10 the result is
        // (36<<16)|160.
        return maxHigh + (paddingValues[0] + paddingValues[2] + insets[0] + insets[2] + marginValues[0] + marginValues[2]) << 16
                | maxLow + (paddingValues[1] + paddingValues[3] + insets[1] + insets[3] + marginValues[1] + marginValues[3]) & '\uffff';
    }

    /**
     * False lets a parent StyledBox place this box on a line that already has content.
     */
    public boolean isVisible() {
        return false;
    }

    /**
     * False lets the parent keep filling the same line after this box while room remains.
     */
    public boolean isSplittable() {
        return false;
    }

    // Rethrows any throwable without requiring it to be declared.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T does no runtime check, so the original throwable is thrown; callers write
        // throw rethrowUnchecked(...) so the compiler sees that path end.
        throw (T) thrown;
    }
}
