/*
 * Block with a marker column beside a content column. The marker box is added first and the
 * content box second, and addChild sends every later child into the content box, which is why the
 * constructor uses super.addChild. The marker's content comes from createContent on the first
 * layout.
 */
package unnamed;

public abstract class MarkedBlock extends StyledBox {
    private StyledBox contentBox;
    private StyledBox markerBox;
    private boolean prepared;

    public MarkedBlock() {
        setAlign(65537);
        contentBox = new StyledBox();
        contentBox.setAlign(131073);
        markerBox = new StyledBox();
        markerBox.setAlign(131076);
        markerBox.getStyle().rightMargin = 5;
        super.addChild(markerBox);
        super.addChild(contentBox);
    }

    protected abstract Layoutable createContent();

    public final int layoutItem(int width, RenderState ctx) {
        if (markerBox.getChildren().size() == 0) {
            // Filled lazily; later layouts find the marker box already holding its content.
            markerBox.addChild(createContent());
        }
        return super.layoutItem(width, ctx);
    }

    public final int paint(int width, PaintContext ctx, int x, int y, int markerWidth) {
        // The first paint after onLayoutStart queries both first-line heights and clears the
        // marker's left margin.
        if (!prepared) {
            contentBox.getFirstLineHeight();
            markerBox.getFirstLineHeight();
            markerBox.getStyle().leftMargin = 0;
            prepared = true;
        }
        return super.paint(width, ctx, x, y, markerWidth);
    }

    public final void addChild(LayoutElement t) {
        contentBox.addChild(t);
    }

    public final boolean isVisible() {
        return true;
    }

    public final boolean isSplittable() {
        return true;
    }

    public final int getMarkerWidth() {
        return markerBox.getFirstLineWidth();
    }

    public final void setIndent(int indent) {
        // Marker width is the indent plus 5 pixels: an indent of 20 gives 25.
        CssLength css = CssLength.ofPixels(indent + 5);
        markerBox.setWidthSpec(css);
    }

    public final void onLayoutStart() {
        super.onLayoutStart();
        prepared = false;
    }
}
