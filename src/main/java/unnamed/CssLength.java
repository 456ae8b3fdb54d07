/*
 * Holds a length in pixels or in percent and resolves it to pixels against a reference size. parse
 * accepts "50%", "12px" or a bare number. When the number part doesn't parse, the value becomes 0.
 * parse returns null only for null input.
 */
package unnamed;

final public class CssLength
{
    //
    // layout unit: 0 for pixels, 1 for percent
    //
    private byte unit;
    
    /**
     * Layout value (absolute unit or percent of reference dimension).
     */
    public int value;
    
    private CssLength(byte unit, int value)
    {
        this.unit = unit;
        this.value = value;
    }
    
    public final boolean isPercent()
    {
        return unit == 1;
    }
    
    
    /**
     * Pixel values ignore max. Percent values scale max with integer division, so 33% of 200 gives
     * 66. Exactly 100% returns max without multiplying.
     */
    public final int resolve(int max)
    {
        int pixels = value;
        
        if (unit == 1)
        {
            if (value == 100)
            {
                pixels = max;
            }
            else
            {
                pixels = (max * value) / 100;
            }
        }
        
        return pixels;
    }
    
    
    public final String toString()
    {
        String s;
        
        if (unit == 1)
            s = "%";
        else
            s = "px";
        
        return value +s;
    }
    
    
    static public CssLength ofPixels(int pixels)
    {
        return new CssLength((byte) 0, pixels);
    }
    
    public static CssLength parse(String s)
    {
        CssLength length = null;
        if (s == null)
        {
            return length;
        }
        
        s = s.trim().toLowerCase();
        // Only the text before the first '%' is the number, so anything after it is dropped.
        int pos = s.indexOf('%');
        
        if (pos != -1)
        {
            // The number part is trimmed because StyleUtil.parseInt does not trim, so "50 %" still
            // parses as 50.
            String val = s.substring(0, pos).trim();
            length = new CssLength((byte) 1, StyleUtil.parseInt(val, 0));
        }
        else if (s.endsWith("px"))
        {
            String val = s.substring(0, s.length() - 2).trim();
            length = new CssLength((byte) 0, StyleUtil.parseInt(val, 0));
        }
        else
        {
            length = new CssLength((byte) 0, StyleUtil.parseInt(s, 0));
        }
        
        return length;
    }
    
    public static CssLength ZERO = CssLength.ofPixels(0);
    public static CssLength FULL = new CssLength((byte) 1, 100);
    
}
