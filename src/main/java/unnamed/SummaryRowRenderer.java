package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Renders a row with a label and an open/closed indicator.
 */
public final class SummaryRowRenderer extends Renderer
{
    // The shared instance
    public static final Renderer INSTANCE = new SummaryRowRenderer();

    // Preferred size: fixed width, font height plus padding.
    public final void measure( final AbstractFont f, Component row )
    {
        row.setPreferredSize( 100, f.getHeight() + 4 );
    }

    public final void paint( Graphics g, final AbstractFont f, Component row )
    {
        final FolderRow r = (FolderRow)row;
        final int h = row.getHeight();
        final int w = row.getWidth();

        final String label = r.getLabel();

        // Determine size of icon, kept even
        int step = Math.min( 12, h - 6 );
        if ( (step & 1) != 0 ) {
            step += 1;
        }

        // Determine text region
        int textW, textX;
        int iconX;

        // A padY of 8 puts the icon at the right with the text before it; otherwise the icon sits
        // at the left.
        if ( r.getPadY() == 8 ) {
            iconX = w - step - 2;
            textX = 2;
            textW = iconX - 2;
        } else {
            iconX = 2;
            textX = iconX + step + 2;
            textW = w - 2;
        }

        // The baseline is the row centre plus half the font height. The getPadX bits are ORed into
        // the alignment flags.
        f.drawAlignedText(
            g, label, textX, textW, h/2 + f.getHeight()/2,
            0x20 | r.getPadX() );

        // Paint +/- graphic
        ThemeRenderer.drawPlusMinus( g, iconX, h/2 - step/2, step, r.isOpen() );
        return;
    }


    /**
     * This renderer is stateless, therefore no releasable resources.
     */
    public final void release( Component row ) { return; }
}
