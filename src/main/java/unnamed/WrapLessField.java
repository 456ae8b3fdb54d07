/*
 * A StyledBox reporting itself visible and splittable; setAlign keeps the upper 16 alignment bits
 * and forces the low ones to 2.
 */
package unnamed;

public class WrapLessField
extends StyledBox {

	public WrapLessField() {
		setAlign(131074);
	}

	public final void setAlign(int align) {
		super.setAlign(align & 0xffff0000 | 2);
	}

	public final boolean isVisible() {
		return true;
	}

	public final boolean isSplittable() {
		return true;
	}
}
