/*
 * A block box that lays out and paints its content in a plain monospace font of the current size.
 * It pushes that font on the render state or paint context around the superclass call. It pops the
 * font afterwards, so the surrounding font applies again for later siblings.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public class MonospaceBox extends BlockBox {
	public final int getAlign() {
		return 131073;
	}

	public final int layoutItem(int availableHeight, RenderState state) {
		state.pushFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, state.getFont().getSize()));
		int height = super.layoutItem(availableHeight, state);
		state.popFont();
		return height;
	}

	public final int paint(int defectivePixels, PaintContext context, int startX, int startY, int extraHeight) {
		context.pushFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, context.getFont().getSize()));
		int defects = super.paint(defectivePixels, context, startX, startY, extraHeight);
		context.popFont();
		return defects;
	}
}
