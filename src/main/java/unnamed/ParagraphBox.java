/*
 * A block box with margins of 3 on the left, right and top, and 10 below.
 */
package unnamed;

public class ParagraphBox extends BlockBox {
	
	public ParagraphBox() {
		style.leftMargin = 3;
		style.rightMargin = 3;
		style.topMargin = 3;
		style.bottomMargin = 10;
	}
	
}
