package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A border drawn as nested rectangles, with a fill color
 * for the unfocused state.
 */
public final class RoundBorder extends BorderedBox {

    /* Fill color for Box. */
    private int fillColor;

    /* Internal flag to help determine opacity for proper render. */
    private boolean dirty = false;


    /**
     * The two-color form defaults the fill to white.
     */
    public RoundBorder(int color1, int color2){
        this(color1, color2, 0xffffff);
    }

    private RoundBorder(int color1, int color2, int color3) {
        super(3, color1, color2); 
        
        /*set up fill color */
        fillColor = color3;
        
        /* Opaque when the two colors differ. */
        if (color2 != color1) {
            // Reports opaque only when the two border colors differ.
            dirty = true; 
        } 
    } 
    
    /**
     * Returns whether the border is opaque.
     */
    public final boolean isOpaque() {
        return dirty;
    } 


    public final void paintSelf(Graphics g, boolean focused, int w, int h) {        
        /* Draw the border. */
        
        if(focused){
            
            /* Set border color. */
            g.setColor(focusColor);
            // Changed only for this call and reset to the full width at the end, so each paint
            // starts from the full width.
            borderWidth = inset;
        }
        else
        {
            g.setColor(fillColor);
            // The fill color first covers every ring, wiping any earlier focus outline.
            for (int c = borderWidth - 1; c >= inset - borderWidth;--c)
                g.drawRect(c, c, w - (c << 1) - 1, h - (c << 1) - 2);
    
            g.setColor(unfocusColor);
            // For full width 3, ceil(1.5) is 2, so only ring 1 is drawn; the focused state draws
            // rings 2, 1 and 0.
            borderWidth = (int) Math.ceil(inset / 2.0);
        }

        /* Save and reset stroke style for selected rendering. */
        int saveStroke = g.getStrokeStyle();
        // Forces solid lines, then restores the caller's stroke afterwards.
        g.setStrokeStyle(Graphics.SOLID);

        /* Render. */
        for (int c = borderWidth - 1; c >= inset - borderWidth;
            --c)
            g.drawRect(c, c, w - (c << 1) - 1, h - (c << 1) - 2);

        /* Reset stroke style. */
        g.setStrokeStyle(saveStroke);

        /* Reset transient settings. */
        borderWidth = inset; 

    } 
}
