/*
 * Lays out children into lines, one line per call, and later paints those lines, one per call.
 * layoutItem walks the child list from itemIndex, asking each Layoutable for a packed (height <<
 * 16) | width or a negative code, and stops at the first wrap; it returns -1 while more lines
 * remain and the packed size of the final line at the end. paint then replays the recorded
 * LineBoxes in order, cycling itemIndex through them. onLayoutStart must precede a layout pass,
 * since it resets the cursor, cached result and line list; both hooks are forwarded to Layoutable
 * children.
 */
package unnamed;

import java.util.Enumeration;

public class FlowContainer extends BaseContainer implements Layoutable {
    /**
     * Cursor shared by both phases: the next child to lay out during layout, the next LineBox to
     * paint during paint; onLayoutEnd rewinds it between them.
     */
    private int itemIndex;
    /**
     * Packed size of the last line that ended on a wrap, handed back unchanged when the caller
     * re-asks with state.dirty set; -4 is the reset value the first-call check in layoutItem looks
     * for.
     */
    private int lastResult;
    protected LineList lines;
    /**
     * Becomes true once every line has been painted once; until then paint assigns each line its
     * height.
     */
    protected boolean started;
    protected Style style = new Style();

    public FlowContainer() {
        lines = new LineList();
        itemIndex = 0;
        started = false;
        lastResult = -4;
    }

    public final Style getStyle() {
        return this.style;
    }

    public final boolean isVisible() {
        return false;
    }

    public final boolean isSplittable() {
        return false;
    }

    public final boolean isFloating() {
        return true;
    }

    /** Override to perform any processing before this FlowContainer's children are laid out or painted (before its style is applied). */
    protected void onBeforeLayout(RenderState state) {
    }

    /** Override to perform any processing after this FlowContainer's children are laid out or painted (after its style is ended). */
    protected void onAfterLayout(RenderState state) {
    }

    /**
     * Child codes: -4 skips the child, -3 ends the line, -2 pushes the child to the next call, -1
     * means the child split, and any other value is its packed size on this line.
     */
    public int layoutItem(int width, RenderState state) throws RenderCancelledException {
        // Layout is abandoned with RenderCancelledException whenever BrowserView.loadState is 1.
        if (BrowserView.loadState == 1) {
            throw rethrowUnchecked(new RenderCancelledException());
        }
        // A parent re-asking for the size of a line this container just split off gets the cached
        // value, and no child is touched.
        if (state.dirty)
            return lastResult;
        ComponentList children = getChildren();
        LayoutElement item = null;
        Style s = style;
        // Before-hook and style are applied once per pass, at the first call after a reset, so
        // children are measured under them.
        if (itemIndex == 0 && lastResult == -4) {
            onBeforeLayout(state);
            if (s.isModified()) {
                state.applyStyle(s);
            }
        }
        Object lastChild = null;
        int result = 0, wrap = 0, breakFlags = 0;
        int height = 0, totalWidth = 0;
        int oldLineCount = lines.size();
        // True when lines were already recorded before this call; how visible children are handled
        // depends on it.
        boolean restartLine = oldLineCount > 0;
        LineBox lineBox = lines.newLine();
        int childCount = children.size();
        while (wrap == 0 && itemIndex < childCount) {
            item = children.getComponent(itemIndex);
            // Painters such as colour changes are applied to the state now so later children are
            // measured under them; those that are not Layoutable are also recorded in the line
            // with addSpacer.
            if (item instanceof AbstractPainter) {
                AbstractPainter painter = (AbstractPainter) item;
                painter.paint(state);
                if (!(painter instanceof Layoutable)) {
                    lineBox.addSpacer(painter);
                }
            }
            if (item instanceof Layoutable) {
                Layoutable t = (Layoutable) item;
                if (t.isVisible()) {
                    // A visible child is laid out only when it would open a line that is not the
                    // first; otherwise -2 defers it so it starts a fresh line.
                    if (!restartLine || totalWidth > 0) {
                        breakFlags = -2;
                    } else {
                        breakFlags = t.layoutItem(width - totalWidth, state);
                    }
                } else
                    breakFlags = t.layoutItem(width - totalWidth, state);
                if (breakFlags != -4) {
                    if (breakFlags == -3) {
                        wrap = 1;
                        result = -1;
                        // A line ended by EndOfLine with nothing measured on it still takes the
                        // current font's height, so blank lines keep their size.
                        if (height == 0 && (t instanceof EndOfLine)) {
                            height = state.getFont().getHeight();
                        }
                        lastResult = (height << 16) | totalWidth;
                    } else if (breakFlags == -2) {
                        // The decrement cancels the increment below, so the same child is offered
                        // first on the next call.
                        itemIndex--;
                        wrap = 1;
                        result = -1;
                        lastResult = (height << 16) | totalWidth;
                    } else if (breakFlags == -1) {
                        itemIndex--;
                        wrap = 1;
                        result = -1;
                        // The child has already split; with dirty set it returns the cached size
                        // of that piece instead of laying out again, the piece joins this line,
                        // and the child is re-offered for its remainder next call.
                        state.dirty = true;
                        int itemWidth = t.layoutItem(width, state);
                        state.dirty = false;
                        lineBox.addItem(t, itemWidth & 65535, 0);
                        lastResult = (Math.max(itemWidth >> 16, height) << 16) | (totalWidth + (itemWidth & 65535));
                    } else {
                        // Normal fit: low 16 bits are width, high bits height. A child 12 high and
                        // 40 wide arrives as 786472; totalWidth grows by 40 and height becomes at
                        // least 12.
                        int itemWidth = breakFlags & 65535;
                        totalWidth += itemWidth;
                        height = Math.max(height, breakFlags >> 16);
                        lineBox.addItem(t, itemWidth, 0);
                        // The line closes when full or after a splittable child; it is the final
                        // line only if that child is the last one.
                        if (totalWidth >= width || t.isSplittable()) {
                            wrap = 1;
                            if (itemIndex != children.size() - 1) {
                                result = -1;
                                lastResult = (height << 16) | totalWidth;
                            } else {
                                result = (height << 16) | totalWidth;
                            }
                        }
                    }
                }
            }
            itemIndex++;
            // Running off the end finishes the pass: the packed line size is returned and the
            // cursor rewinds to 0.
            if (itemIndex == children.size()) {
                wrap = 1;
                result = (height << 16) | totalWidth;
                itemIndex = 0;
            }
        }
        // Ending the style and running the after-hook mirror the opening step and happen only once
        // the final line was returned.
        if (itemIndex == 0 && result != -1) {
            if (s.isModified()) {
                state.endStyle(s);
            }
            onAfterLayout(state);
        }
        return result;
    }

    /**
     * Paints one recorded line per call at the current graphics origin and returns its width; a
     * width of 0 or less skips style and hooks but the line's children are still painted.
     */
    public int paint(int width, PaintContext ctx, int x, int y, int height) {
        int totalWidth = 0;
        LineBox lineBox = null;
        int totalHeight = 0;
        int size = lines.size();
        LayoutElement item = null;
        Style s = style;
        if (width > 0) {
            onBeforeLayout(ctx);
            if (s.isModified()) {
                ctx.applyStyle(s);
            }
        }
        if (itemIndex < size) {
            lineBox = lines.lineAt(itemIndex);
            // Until the first full cycle each line takes its height from ctx.color, which is also
            // the fill height below; on the first pass an unset ascent is derived from the clip
            // origin.
            if (!started) {
                lineBox.height = Math.max(0, ctx.color);
                if (ctx.firstPass) {
                    if (lineBox.ascent == 0) {
                        lineBox.ascent = (-ctx.graphics.getClipY() << 16) - ctx.graphics.getClipX();
                    }
                }
            }
            int oldColor = ctx.graphics.getColor();
            int bg = s.background;
            // The background fill spans the line's recorded width, and the previous colour is
            // restored after the children are drawn.
            if (bg != -1) {
                ctx.graphics.setColor(bg);
                ctx.graphics.fillRect(0, 0, lineBox.width, ctx.color);
            }
            ComponentList lineChildren = lineBox.children;
            int childCount = lineChildren.size();
            int count = childCount;
            int i = 0;
            LayoutElement child;
            while (count > 0) {
                child = lineChildren.getComponent(i);
                if (child instanceof AbstractPainter) {
                    ((AbstractPainter) child).paint(ctx);
                }
                if (child instanceof Layoutable) {
                    // Each child draws at the origin and reports how far it advanced; translating
                    // by that width places the next child after it.
                    int lastWidth = ((Layoutable) child).paint(width - totalWidth, ctx, x, y, height);
                    totalWidth += lastWidth;
                    ctx.graphics.translate(lastWidth, 0);
                }
                count--;
                i++;
            }
            // Undoes the accumulated shift so the caller's origin is unchanged.
            ctx.graphics.translate(-totalWidth, 0);
            if (bg != -1) {
                ctx.graphics.setColor(oldColor);
            }
        }
        // With 3 lines the cursor goes 0, 1, 2, 0; an empty list keeps it at 0.
        itemIndex = size > 0 ? (itemIndex + 1) % size : 0;
        if (width > 0) {
            if (s.isModified()) {
                ctx.endStyle(s);
            }
            onAfterLayout(ctx);
        }
        // Wrapping back to 0 means every line has been painted once.
        if (itemIndex == 0 && size > 0) {
            started = true;
        }
        return totalWidth;
    }

    /**
     * Drops all recorded lines and resets the cursor and cached result, then resets each
     * Layoutable child.
     */
    public void onLayoutStart() {
        itemIndex = 0;
        started = false;
        lastResult = -4;
        lines.clear();
        LayoutElement item = null;
        ComponentList children = getChildren();
        int l = children.size();
        for (int i = 0; i < l; i++) {
            item = children.getComponent(i);
            if (item instanceof Layoutable) {
                ((Layoutable) item).onLayoutStart();
            }
        }
    }

    /**
     * Rewinds the cursor so paint starts from the first line.
     */
    public final void onLayoutEnd() {
        itemIndex = 0;
        LayoutElement item = null;
        ComponentList children = getChildren();
        int l = children.size();
        for (int i = 0; i < l; i++) {
            item = children.getComponent(i);
            if (item instanceof Layoutable) {
                ((Layoutable) item).onLayoutEnd();
            }
        }
    }

    /**
     * Widest child width and tallest child height, packed like layoutItem results: children at (10
     * << 16) | 30 and (14 << 16) | 20 give (14 << 16) | 30.
     */
    public final int getPreferredWidth(RenderState ctx) {
        int width2 = 0, height = 0;
        Layoutable t = null;
        int s1 = 0;
        int s2 = 0;
        Enumeration e = getChildren().elements();
        while (e.hasMoreElements()) {
            Object x = e.nextElement();
            if (x instanceof Layoutable) {
                t = (Layoutable) x;
                s1 = t.getPreferredWidth(ctx);
                s2 = s1 & 65535;
                if (s2 > width2) {
                    width2 = s2;
                }
                s2 = s1 >> 16;
                if (s2 > height) {
                    height = s2;
                }
            }
        }
        return (height << 16) | (width2 & 65535);
    }

    /** Throws the given throwable without it having to be declared. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
