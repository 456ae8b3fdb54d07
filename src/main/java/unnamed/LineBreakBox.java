package unnamed;

/**
 * Implements a forced line break.
 */
public final class LineBreakBox extends StyledBox {
	public LineBreakBox() {
		// 131074 is 0x20002, which puts 2 in both halves. Compare the default wrapFlags of 131073.
		setAlign(131074);
	}

	public final boolean isVisible() {
		return true;
	}

	public final boolean isSplittable() {
		return true;
	}
}
