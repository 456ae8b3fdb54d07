/*
 * A block box that is always visible and splittable, and whose constructor sets left and top
 * margins to 4.
 */
package unnamed;

public class BlockBox extends StyledBox {
    public BlockBox() {
		style.leftMargin = 4;
		style.topMargin = 4;
	}

	public final boolean isVisible() {
		return true;
	}

	public final boolean isSplittable() {
		return true;
	}
}
