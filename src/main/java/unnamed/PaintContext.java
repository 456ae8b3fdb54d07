/*
 * Adds a graphics target, a color and a first-pass flag to the render state. Its byte snapshot
 * extends the parent's with the color stored in bytes 17 to 20 of a 21-byte array.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class PaintContext extends RenderState
{
    public Graphics graphics;
    public int color;
    public boolean firstPass;
    
    
    public PaintContext(Font initialFont, int wrapFlags)
    {
        super(initialFont, wrapFlags);
        color = 0;
        firstPass = false;
    }
    
    
    protected final byte[] snapshot()
    {
        byte[] state = new byte[21];
        writeTo(state);
        return state;
    }
    
    protected final void writeTo(byte[] state)
    {
        super.writeTo(state);
        
        // The color is stored big-endian, so 0x11223344 becomes 0x11, 0x22, 0x33, 0x44.
        state[17] = (byte) (color >> 24);
        state[18] = (byte) (color << 8 >> 24);
        state[19] = (byte) (color << 16 >> 24);
        state[20] = (byte) color;
    }
    
    
    protected final void readFrom(byte[] state)
    {
        super.readFrom(state);
        
        // Masking with 0xFF stops sign extension in the lower three bytes. The top byte needs no
        // mask because shifting it by 24 drops the extended bits.
        color =  (state[17] << 24) | ((state[18] & 0xFF) << 16) | ((state[19] & 0xFF) << 8) | (state[20] & 0xFF);
    }
    
    
}
