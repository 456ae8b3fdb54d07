/*
 * Singleton render step that runs the inherited FontRestore paint and then pops one color off the
 * render state.
 */
package unnamed;

public final class LineBreak extends FontRestore {
    private static LineBreak instance3 = new LineBreak();

    protected LineBreak() {
    }

    public final void paint(RenderState state) {
        super.paint(state);
        state.popColor();
    }

    public static FontRestore getInstance() {
        return instance3;
    }
}
