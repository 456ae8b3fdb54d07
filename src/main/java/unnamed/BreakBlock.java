/*
 * StyledBox content element that reports itself as visible and splittable.
 */
package unnamed;

public class BreakBlock extends StyledBox implements ContentElement {
    public final boolean isVisible() {
        return true;
    }

    public final boolean isSplittable() {
        return true;
    }
}
