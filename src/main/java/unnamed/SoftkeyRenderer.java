/*
 * Sizes the softkey bar to a fixed width and one text line, then paints a filled background, a
 * gradient and a top line before drawing up to three command labels.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/** Renders the softkey bar with the labels of its left, right and menu commands.
 */
public final class SoftkeyRenderer extends CommandRenderer {
	/** The single instance of this class.
	 */
	public static final CommandRenderer INSTANCE = new SoftkeyRenderer(); 
	
	public final void release(Component item) {
	}
	
	public final void measure(AbstractFont font, Component item) {
		// Width is fixed at 100 whatever the labels are; height is the font height plus 4 pixels.
		int x = 100;
		int y = font.getHeight() + 4;
		item.setPreferredSize(x, y);
	}

	public final void paint(Graphics g, AbstractFont font, Component item) {
		int w = item.getWidth();
		int h = item.getHeight();
		SelectScreen softkeyItem = (SelectScreen) item;
		Command leftActionCommand = softkeyItem.getLeftCommand();
		Command rightActionCommand = softkeyItem.getRightCommand();
		Command convenienceCommand = softkeyItem.getMenuCommand();
		
		{
			int gray = 0xA9DFF1;
			int black = 0x000000;

			g.setColor(gray);
			g.fillRect(0, 0, w, h);

			GraphicsHelper.fillGradient(g, 0, w, 0, h / 2 - 1,
					0xffffff,
					0xC4E8F4
					);
			int top = 0x1C5180;
			g.setColor(top);
			g.drawLine(0, 0, w, 0);

			g.setColor(black);
		}
		// Labels use ThemeRenderer.boldFont rather than the font passed in, and each is anchored
		// at its bottom 2 pixels above the bar's lower edge; a null command leaves its slot empty.
		if (leftActionCommand != null) {
			ThemeRenderer.boldFont.drawText(g,
					leftActionCommand.getLabel(),
					2, h - 2,
					Graphics.LEFT | Graphics.BOTTOM);
		}
		// Right and centre labels are placed by the screen width, not by the item width w.
		if (rightActionCommand != null)	{
			ThemeRenderer.boldFont.drawText(g,
					rightActionCommand.getLabel(),
					GameCanvasHost.screenWidth - 2, h - 2,
					Graphics.RIGHT | Graphics.BOTTOM);
		}
		if (convenienceCommand != null)	{
			ThemeRenderer.boldFont.drawText(g,
					convenienceCommand.getLabel(),
					GameCanvasHost.screenWidth / 2, h - 2,
					Graphics.HCENTER | Graphics.BOTTOM);
		}
	}
}
