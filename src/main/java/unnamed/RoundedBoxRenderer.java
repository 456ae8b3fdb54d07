/*
 * Draws a HighlightButton as a rounded box: a round rectangle filled with the given colour,
 * outlined in the button's highlight colour, with the label centered inside. The owner's
 * borderWidth sets the inset, the corner arc and the horizontal padding.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

final class RoundedBoxRenderer extends LabelRenderer
{
	private final HighlightButton owner;

	private RoundedBoxRenderer(final HighlightButton owner, final byte b)
	{
		this.owner = owner;
	}

	public final void paintBackground(final Graphics graphics, final int n, final Component component)
	{
		final int width = component.getWidth();
		final int height = component.getHeight();
		graphics.setColor(n);
		// Inset by half the border width on each side. The outline is one pixel smaller so its
		// right and bottom edges stay inside the component.
		graphics.fillRoundRect(this.owner.borderWidth / 2, this.owner.borderWidth / 2, width - this.owner.borderWidth, height - this.owner.borderWidth, this.owner.borderWidth, this.owner.borderWidth);
		graphics.setColor(((HighlightButton) component).highlightColor);
		graphics.drawRoundRect(this.owner.borderWidth / 2, this.owner.borderWidth / 2, width - 1 - this.owner.borderWidth, height - 1 - this.owner.borderWidth, this.owner.borderWidth, this.owner.borderWidth);
	}

	public final void paint(final Graphics graphics, final AbstractFont font2, final Component component)
	{
		final LabelItem labelItem = (LabelItem) component;
		font2.drawAlignedText(graphics, labelItem.getLabel(), this.owner.borderWidth / 2, labelItem.getPreferredWidth() - this.owner.borderWidth, labelItem.getPreferredHeight() / 2 + font2.getHeight() / 2, labelItem.getLevel() | 0x20);
	}

	public final void measure(final AbstractFont font2, final Component component)
	{
		// Example: a label 40 pixels wide, with borderWidth 6 and a 12-pixel font, measures 52 by
		// 42. That is the border on both sides plus 30 pixels of extra height.
		component.setPreferredSize(font2.stringWidth(((LabelItem) component).getLabel()) + (this.owner.borderWidth << 1),
				font2.getHeight() + 30);
	}

	RoundedBoxRenderer(final HighlightButton highlightButton)
	{
		this(highlightButton, (byte) 0);
	}
}
