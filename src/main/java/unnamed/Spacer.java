package unnamed;

/**
 * Sets a layout flag on the render state when painted.
 */
public final class Spacer extends AbstractPainter {

    private int mode = 2;
    private boolean stretch;

    public Spacer(boolean stretch) {
        this.stretch = stretch;
    }

    public final Style getStyle() {
        return NoMarker.getInstance();
    }

    /**
     * Sets flag 2 to the stretch value given at construction.
     */
    public final void paint(RenderState state) {
        state.setFlag(mode, stretch);
    }
}
