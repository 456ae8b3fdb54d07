package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Draws a CheckBoxItem: a box one font height square (a radio button for type 1), then its label.
 * The padding of the item goes around both.
 */
public final class CheckBoxRenderer extends Renderer {

	public static final Renderer instance = new CheckBoxRenderer();

	public final void release(Component item) {
	}

	public final void measure(AbstractFont font, Component item) {
		CheckBoxItem box = (CheckBoxItem) item;
		int size = font.getHeight();
		item.setPreferredSize(box.getPadX() * 3 + size + font.stringWidth(box.getLabel()),
				box.getPadY() * 2 + size);
	}

	public final void paint(Graphics g, AbstractFont font, Component item) {
		CheckBoxItem box = (CheckBoxItem) item;
		int size = font.getHeight();
		int x = box.getPadX();
		int y = (item.getHeight() - size) / 2;
		if (box.getType() == 1) {
			ThemeRenderer.drawRadioButton(g, x, y, size - 1, box.isChecked());
		} else {
			g.setColor(0xFFFFFF);
			g.fillRect(x, y, size - 1, size - 1);
			g.setColor(0x1C5180);
			g.drawRect(x, y, size - 1, size - 1);
			if (box.isChecked()) {
				// A tick from the left middle down to the lower third, then up to the top right.
				int third = size / 3;
				for (int i = 0; i < 2; i++) {
					g.drawLine(x + 2, y + size / 2 + i, x + third + 1, y + size - 4 + i);
					g.drawLine(x + third + 1, y + size - 4 + i, x + size - 3, y + 2 + i);
				}
			}
		}
		g.setColor(item.isFocused() ? item.colors[1] : item.colors[3]);
		font.drawText(g, box.getLabel(), x * 2 + size, y, Graphics.LEFT | Graphics.TOP);
	}
}
