/*
 * Sizes and draws a LabelItem's text: measure reserves 2 pixels of margin on each side, and paint
 * draws inside that margin.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class LabelRenderer extends Renderer  {

	public static final Renderer INSTANCE = new LabelRenderer(); 
	
	public final void release(Component item) {
	}
	
	public void measure(AbstractFont font, Component item) {
		String label = ((LabelItem) item).getLabel();
		int x = font.stringWidth(label) + 4;
		int y = font.getHeight() + 4;
		item.setPreferredSize(x, y);
	}

	public void paint(Graphics g, AbstractFont font, Component item) {
		LabelItem appointmentRow = (LabelItem) item;
		// The y value is the item's vertical middle pushed down by half the font height.
		font.drawAlignedText(
				g, 
				appointmentRow.getLabel(),
				2,
				appointmentRow.getWidth() - 2,
				appointmentRow.getHeight() / 2 + (font.getHeight() / 2),
				appointmentRow.getLevel() | 0x20
				);		
	}
}
