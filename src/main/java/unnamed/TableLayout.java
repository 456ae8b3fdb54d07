/*
 * Lays out a grid whose children are ListContainer rows, each holding cell boxes that may span
 * several rows (gapX) and columns (gapY). layoutItem first measures every cell at a very wide
 * width and reduces the results to per-column minimum, preferred and specified widths. It then
 * chooses column widths for the space available, lays the cells into one line per row and
 * stretches rows under row-spanning cells. Last it lays out the optional inner box. Results are
 * packed as height in the high 16 bits and width in the low 16. paint reads innerSize and
 * packedSize, so layoutItem must run before it.
 */
package unnamed;

import java.util.Vector;

/**
 *
 * Table Layout media object (container)
 *
 */
public class TableLayout extends StyledBox {

    /**
     * Secondary box laid out at the full table width after the grid, and painted above or below it
     * depending on layoutMode.
     */
    private LineBreakBox inner = new LineBreakBox();
    public int margin;
    public int spacing;
    public int border;
    public int borderColor;
    /**
     * In paint, 0 draws the inner box above the grid and 1 draws it below; any other value leaves
     * the inner box unpainted.
     */
    public int layoutMode;
    /**
     * Packed result of the last inner layout, with height in the high 16 bits; 0 when the inner
     * box has no children, which paint treats as "nothing to draw".
     */
    private int innerSize;
    /**
     * Bit 1 stretches cell insets along rows and bit 2 along columns; the default 3 sets both.
     */
    private int fillMode;

    public TableLayout() {
        layoutMode = 0;
        spacing = 2;
        margin = 2;
        border = 0;
        // Packs 204 into each of the three low byte positions, giving 0xCCCCCC.
        borderColor = 204 * 65536 + 204 * 256 + 204;
        fillMode = 3;
    }

    /**
     * Matching ignores case and surrounding spaces; null and unrecognised words leave the current
     * mode unchanged.
     */
    public final void setFillMode(String fillMode) {
        if (fillMode != null) {
            fillMode = fillMode.trim().toLowerCase();
            if (fillMode.equals("none")) {
                this.fillMode = 0;
            } else {
                if (fillMode.equals("rows")) {
                    this.fillMode = 1;
                } else {
                    if (fillMode.equals("cols")) {
                        this.fillMode = 2;
                    } else {
                        if (fillMode.equals("all")) {
                            this.fillMode = 3;
                        }
                    }
                }
            }
        }
    }

    public final LineBreakBox getInner() {
        return inner;
    }

    /**
     * Each margin value is cast to short, so values outside the short range wrap.
     */
    public final void applyMargin(BlockBox2 item) {
        Style x = item.getStyle();
        x.leftPadding = (short) margin;
        x.rightPadding = (short) margin;
        x.topPadding = (short) margin;
        x.bottomPadding = (short) margin;
    }

    public final boolean isVisible() {
        return true;
    }

    public final boolean isSplittable() {
        return true;
    }

    /**
     * Any child that is not a ListContainer is silently dropped, which is what lets layoutItem
     * cast every child to ListContainer without checking.
     */
    public final void addChild(LayoutElement i) {
        if (i instanceof ListContainer) {
            super.addChild(i);
        }
    }

    /**
     * Returns (height << 16) | width, with the width capped at the width passed in. State is saved
     * here and restored at the very end, so style changes made during layout do not leak to
     * siblings.
     */
    public final int layoutItem(int width, RenderState state) {
        Style x = getStyle();
        x.topInset = (short) border;
        x.rightInset = (short) border;
        x.bottomInset = (short) border;
        x.leftInset = (short) border;
        x.minWidth = borderColor;
        x.maxWidth = borderColor;
        x.minHeight = borderColor;
        x.maxHeight = borderColor;
        x.topInsetSet = 1;
        x.rightInsetSet = 1;
        x.bottomInsetSet = 1;
        x.leftInsetSet = 1;
        state.saveState();
        prepare(state);
        if (x.isModified()) {
            state.applyStyle(x);
        }
        // The leading spacing resolves against the available width to give a minimum table width;
        // the trailing spacing resolves against 0 to give a minimum height, defaulting to zero.
        int minWidth = 0;
        CssLength value;
        if ((value = getStyle().leadingSpacing) != null) {
            minWidth = value.resolve(width);
        }
        if ((value = getStyle().trailingSpacing) == null) {
            value = CssLength.ZERO;
        }
        int maxWidth = value.resolve(0);
        // Width left for the columns after the horizontal insets are removed; every column-width
        // decision below compares against this value.
        int targetWidth = subtractHorizontal(width);
        state.start = targetWidth;
        Vector column = getChildren();
        BlockBox2 i;
        if (column.size() > 0) {
            // numrows ends up as the number of grid columns, taken as the largest totalHeight of
            // any row, and numcols as the largest item count of any row.
            int numrows = 1, numcols = 1;
            for (int j = 0; j < column.size(); j++) {
                ListContainer k = (ListContainer) column.elementAt(j);
                numrows = Math.max(numrows, k.totalHeight());
                numcols = Math.max(numcols, k.getChildren().size());
            }
            int numberOfRows = column.size();
            // When a row's reported extent exceeds the widest item count, every row clamps to
            // numcols, but numrows keeps its larger value as the grid width.
            if (numrows > numcols) {
                for (int j = 0; j < column.size(); j++) {
                    ListContainer k = (ListContainer) column.elementAt(j);
                    k.clampHeights(numcols);
                }
            }
            // Grid indexed [row][column]; a spanning cell stores the same metrics object in every
            // slot it covers, and empty slots stay null.
            LayoutMetrics[][] cells = new LayoutMetrics[numberOfRows][numrows];
            i = null;
            BlockBox2 i2;
            ListContainer j;
            LayoutMetrics k = null, w;
            int p;
            boolean fillRows, fillCols;
            state.saveState();
            // this is just to allow simple, one pass calculation of
            // content heights
            state.start = 10000;
            state.isBreak = true;
            // Decodes the two fill bits that decide which inset sides a bordered cell receives.
            fillRows = (fillMode & 1) > 0;
            fillCols = (fillMode & 2) > 0;
            for (int r = 0; r < numberOfRows; r++) {
                j = (ListContainer) column.elementAt(r);
                j.reset();
                for (int c = 0; c < numrows; c++) {
                    // Slots already filled by an earlier spanning cell are skipped, so the row's
                    // next item moves to the next free column.
                    if (cells[r][c] == null && (i2 = j.nextItem()) != null) {
                        x = i2.getStyle();
                        // Only the first column gets a left margin and only the first row a top
                        // margin, so each gap between neighbouring cells is exactly one spacing
                        // wide.
                        if (spacing > 0) {
                            x.leftMargin = (short) (c == 0 ? spacing : 0);
                            x.rightMargin = (short) spacing;
                            x.topMargin = (short) (r == 0 ? spacing : 0);
                            x.bottomMargin = (short) spacing;
                        }
                        if (border > 0) {
                            x.minWidth = borderColor;
                            x.maxWidth = borderColor;
                            x.minHeight = borderColor;
                            x.maxHeight = borderColor;
                            x.topInsetSet = 1;
                            x.rightInsetSet = 1;
                            x.bottomInsetSet = 1;
                            x.leftInsetSet = 1;
                            if (spacing > 0) {
                                x.topInset = (short) (fillCols ? 1 : 0);
                                x.rightInset = (short) (fillCols ? 1 : 0);
                                x.bottomInset = (short) (fillRows ? 1 : 0);
                                x.leftInset = (short) (fillRows ? 1 : 0);
                            } else {
                                // Without spacing, inner edges get a one-pixel inset only past the
                                // first column or row, so adjacent borders are not drawn twice.
                                x.topInset = (short) (c > 0 && fillCols ? 1
                                        : 0);
                                x.rightInset = (short) 0;
                                x.bottomInset = (short) (r > 0 && fillRows ? 1
                                        : 0);
                                x.leftInset = (short) 0;
                            }
                        }
                        // height holds the cell's narrowest width (low 16 bits of
                        // getPreferredWidth), depth holds its width when laid out 10000 wide, and
                        // width holds its specified minimum width.
                        w = new LayoutMetrics();
                        w.owner = i2;
                        w.span = i2.gapY;
                        w.height = i2.getPreferredWidth(state) & 0xffff;
                        p = i2.layoutItem(10000, state);
                        i2.onLayoutStart();

                        // A negative layout result means no usable width, so the preferred width
                        // falls back to the narrowest one.
                        w.depth = (p >= 0) ? p & 0xffff : w.height;
                        CssLength cd;
                        int xd;
                        // A specified width is kept only if it does not exceed the preferred
                        // width, and it is raised to at least the narrowest width.
                        if ((cd = i2.getMinWidth()) != null) {
                            if ((xd = cd.resolve(targetWidth)) <= w.depth) {
                                w.width = Math.max(xd, w.height);
                            }
                        }
                        // Marks the gapX rows by gapY columns the cell covers, clipped at the grid
                        // edges.
                        for (int xc = 0; xc < i2.gapX; xc++) {
                            for (int yc = 0; yc < i2.gapY; yc++) {
                                if ((r + xc) < numberOfRows && (c + yc) < numrows) {
                                    cells[r + xc][c + yc] = w;
                                }
                            }
                        }
                    }
                }
            }
            state.restoreState();

            LayoutMetrics[] columns = new LayoutMetrics[numrows];
            i = null;
            j = null;
            for (int c = 0; c < numrows; c++) {
                k = columns[c] = new LayoutMetrics();
                for (int r = 0; r < numberOfRows; r++) {
                    if ((w = cells[r][c]) != null) {
                        // A spanning cell's measures are split evenly over its columns with
                        // integer division; for example, a two-column cell with depth 120 gives
                        // each column 60.
                        if ((p = w.height / w.span) > k.height) {
                            k.height = p;
                        }
                        if ((p = w.depth / w.span) > k.depth) {
                            k.depth = p;
                        }
                        if ((p = w.width / w.span) > k.width) {
                            k.width = p;
                        }
                    }
                }
                // A specified column width never drops below that column's narrowest width.
                if (k.width > 0) {
                    k.width = Math.max(k.height, k.width);
                }
            }
            // Table totals: the sum of narrowest widths, the sum of preferred widths, and the sum
            // of specified-or-narrowest widths.
            w = new LayoutMetrics();
            for (int u = 0; u < columns.length; u++) {
                w.height += columns[u].height;
                w.depth += columns[u].depth;
                w.width += Math.max(columns[u].height, columns[u].width);
            }
            i = (BlockBox2) null;
            j = null;
            boolean goLayout = false;
            // When even the narrowest widths do not fit, every column takes its narrowest width
            // and the table overflows.
            if (w.height >= targetWidth) { // can't fit
                packedSize = 0;
                for (int c = 0; c < numrows; c++) {
                    k = columns[c];
                    packedSize += k.width = k.height;
                }
                packedSize = addHorizontal(packedSize);
                goLayout = true;
            } else if (w.depth <= targetWidth) { // fits nicely
                // A table narrower than its leading-spacing minimum is widened, but never past
                // targetWidth. The extra space is split evenly and the last column takes the
                // remainder; 10 extra pixels over 3 columns give 3, 3 and 4.
                if (!state.isBreak && w.depth < minWidth) {
                    w.width = Math.min(minWidth, targetWidth);
                    int goAway = w.width - w.depth;
                    int wasted = 0;
                    int split = goAway / numrows;
                    for (int u = 0; u < numrows; u++) {
                        k = columns[u];
                        k.width = k.depth + split;
                        wasted += split;
                        if (u == numrows - 1) {
                            if ((goAway - wasted) > 0) {
                                k.width += goAway - wasted;
                            }
                        }
                    }
                    packedSize = addHorizontal(w.width);
                } else {
                    for (int u = 0; u < numrows; u++) {
                        k = columns[u];
                        k.width = k.depth;
                    }
                    packedSize = addHorizontal(w.depth);
                }
                goLayout = true;
            } else if (w.height < targetWidth && w.depth > targetWidth) { // fits only partially
                // Partial fit: columns with a specified width keep it when all the specified
                // widths fit, and only the remaining flexible columns share the leftover space.
                boolean isIntermediate = w.width < targetWidth;
                int wc = targetWidth - (isIntermediate ? w.width
                        : w.height);
                // In the intermediate case, subtracting each fixed column's depth-minus-width
                // leaves split as the total slack (preferred minus narrowest) of the flexible
                // columns.
                int split = w.depth
                        - (isIntermediate ? w.width
                        : w.height);
                if (isIntermediate) {
                    for (int c = 0; c < numrows; c++) {
                        k = columns[c];
                        if (columns[c].width > 0) {
                            split -= k.depth - k.width;
                        }
                    }
                }
                int wasted = 0;
                int bonus = 0;
                // Each flexible column gets its narrowest width plus its share of wc in proportion
                // to its slack, and the last column absorbs the rounding loss. For example, with
                // narrowest 20/40, preferred 60/140 and a target of 120, wc is 60 and split is
                // 140, giving 37 and 83.
                for (int u = 0; u < numrows; u++) {
                    k = columns[u];
                    if (!isIntermediate || k.width <= 0) {
                        int split2 = k.depth - k.height;
                        if (split != 0) {
                            split2 = (split2 * wc) / split;
                        }

                        k.width = k.height + split2;
                        wasted += split2;
                    }
                    if (u == numrows - 1) {
                        if ((wc - wasted) > 0) {
                            k.width += wc - wasted;
                        }
                    }
                }
                // After a partial fit the table claims the full width it was given.
                packedSize = width;
                goLayout = true;
            } else {
                packedSize = -4;
            }
            // Adds one line per row, lays each cell into its row at the summed width of its
            // spanned columns, and puts width-only placeholders into the rows below it that it
            // spans.
            if (goLayout) {
                for (int r = 0; r < column.size(); r++) {
                    lines.addLine();
                }
                i = (BlockBox2) null;
                j = null;
                for (int r = 0; r < numberOfRows; r++) {
                    LineBox line = lines.getLine(r);
                    for (int c = 0; c < numrows; c++) {
                        // owner is cleared after the first visit, so the other grid slots sharing
                        // this metrics object do not lay the cell out again.
                        if ((w = cells[r][c]) != null && w.owner != null) {
                            int wc = 0;
                            for (int cspan = 0; cspan < w.owner.gapY && (c + cspan) < numrows; cspan++) {
                                wc += columns[c + cspan].width;
                            }
                            w.owner.setWidthSpec(CssLength.ofPixels(wc));
                            state.saveState();
                            int dim = w.owner.layoutItem(wc, state);
                            state.restoreState();
                            // The cell's laid-out height is divided over the rows it spans, so
                            // each of those lines grows by an equal share.
                            line.addItem(w.owner, wc, (dim >> 16) / w.owner.gapX);
                            for (int cspan = 1; cspan < w.owner.gapX; cspan++) {
                                FixedSpace d = new FixedSpace();
                                d.width = wc;
                                if ((r + cspan) < lines.items.size()) {
                                    lines.getLine(r + cspan).
                                            addItem(d, d.width, 0);
                                }
                            }
                            w.owner = (BlockBox2) null;
                            // hack to clear out owner
                        }
                    }
                }
                // When a row-spanning cell is taller than its spanned lines combined, the
                // shortfall is spread evenly and the remainder goes to the last line. For example,
                // a shortfall of 31 over 3 lines adds 10, 10 and 11.
                for (int r = 0; r < column.size(); r++) {
                    j = (ListContainer) column.elementAt(r);
                    j.reset();
                    while ((i = j.nextItem()) != null) {
                        if (i.gapX > 1) {
                            int sheet = 0;
                            for (int k2 = 0; k2 < i.gapX; k2++) {
                                if ((r + k2) < lines.items.size()) {
                                    sheet += lines.getLine(r + k2).height;
                                }
                            }
                            // The cell's height is read from the high 16 bits of its flags.
                            int hei = i.getFlags();
                            hei = hei >> 16;
                            int cSheet = 0;
                            if (hei > sheet) {
                                cSheet = hei - sheet;
                                int perLine = cSheet / i.gapX;
                                for (int k2 = 0; k2 < i.gapX; k2++) {
                                    if ((r + k2) < lines.items.size()) {
                                        cSheet -= perLine;
                                        if (k2 == i.gapX - 1 || (r + k2 + 1) >= lines.items.size()) {
                                            perLine += cSheet;
                                        }
                                        lines.getLine(r + k2).height += perLine;
                                    }
                                }
                            }
                        }
                    }
                }
                // Sets each cell's setMaxWidth to its final row height, or to the sum of its
                // spanned row heights for a row-spanning cell.
                for (int r = 0; r < column.size(); r++) {
                    j = (ListContainer) column.elementAt(r);
                    j.reset();
                    LineBox line = lines.getLine(r);
                    CssLength ls = CssLength.ofPixels(line.height);
                    while ((i = j.nextItem()) != null) {
                        if (i.gapX > 1) {
                            int co1 = ls.resolve(0);
                            for (int k2 = 1; k2 < i.gapX; k2++) {
                                if ((r + k2) < lines.items.size()) {
                                    co1 += lines.getLine(r + k2).height;
                                }
                            }
                            i.setMaxWidth(CssLength.ofPixels(co1));
                        } else {
                            i.setMaxWidth(ls);
                        }
                    }
                }
            }
        }
        if (getStyle().isModified()) {
            state.endStyle(getStyle());
        }
        // The inner box is laid out after the grid, at the full outer width rather than
        // targetWidth.
        innerSize = 0;
        if (inner.getChildren().size() > 0) {
            inner.setWidthSpec(CssLength.ofPixels(width));
            innerSize = inner.layoutItem(width, state);
        }
        // The trailing-spacing minimum acts as a floor on the table height.
        int vertical = Math.max(maxWidth, addVertical(lines.measureHeight(state)));
        // In break mode the width is taken from the widest line actually laid out; otherwise the
        // width chosen by the column solve is kept in the low bits.
        if (state.isBreak) {
            packedSize = ((vertical << 16)
                    | Math.max(width, addHorizontal(lines.maxLineWidth())));
        } else {
            packedSize = ((vertical << 16) | packedSize);
        }
        finish(state);
        state.restoreState();
        // The inner box's height is added to the returned height but not to packedSize, so
        // packedSize >> 16 is the grid height alone.
        return (((vertical + (innerSize >> 16)) << 16)
                | Math.min(width, packedSize & 65535));
    }

    /**
     * Each translate is undone right after painting, so the caller's graphics origin is unchanged
     * on return.
     */
    public final int paint(int yrect, PaintContext context, int x, int y, int width) {
        int a = 0;
        int ih = innerSize >> 16;
        // Inner box on top: the grid is shifted down by the inner box's height.
        if (innerSize > 0 && layoutMode == 0) {
            inner.paint(yrect, context, x, y, width);
            context.graphics.translate(0, ih);
            a = super.paint(yrect, context, x, y, width);
            context.graphics.translate(0, -ih);
        } else if (innerSize > 0 && layoutMode == 1) {
            a = super.paint(yrect, context, x, y, width);
            int hd = packedSize >> 16;
            context.graphics.translate(0, hd);
            inner.paint(yrect, context, x, y, width);
            context.graphics.translate(0, -hd);
        } else {
            a = super.paint(yrect, context, x, y, width);
        }
        return Math.max(a, yrect);

    }
}
