/*
 * Styled box for heading levels, clamped to 1–6, that switches to a bold font sized by level while
 * its content is handled. The previous font is restored in finish.
 */
package unnamed;

import javax.microedition.lcdui.Font;

final class HeadingBox extends StyledBox
{
    private int level;
    
    
    public HeadingBox(int hLevel)
    {
        this.level = Math.max(1, Math.min(hLevel, 6));
    }
    
    protected final void prepare(RenderState state)
    {
        super.prepare(state);
        // Levels 1–2 get the large size, 3–4 medium and 5–6 small.
        int fontSize;
        if (level < 3)
        {
            fontSize = Font.SIZE_LARGE;
        }
        else
        {
            fontSize = (level < 5 ? Font.SIZE_MEDIUM : Font.SIZE_SMALL);
        }
        FontStyleChange fontStyle = new FontStyleChange();
        fontStyle.fontStyle = Font.STYLE_BOLD;
        fontStyle.fontSize = fontSize;
        fontStyle.paint(state);
    }
    
    protected final void finish(RenderState state)
    {
        // Pops the font pushed in prepare, so each prepare needs a matching finish.
        FontRestore.getInstance().paint(state);
    }
    
}
