/*
 * StyledBox that reports itself as visible and splittable.
 */
package unnamed;

public class LineBreak2 extends StyledBox {
    public final boolean isVisible() {
        return true;
    }

    public final boolean isSplittable() {
        return true;
    }
}
