/*
 * Static helpers that turn attribute text into style values: alignment codes, integers with a
 * default, colors from hex or sixteen names, splitting on a delimiter, trimming leading spaces,
 * and spreading an image over a page-sized image. The number and color parsers return the supplied
 * default rather than throwing on null or malformed text.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StyleUtil
{
    private StyleUtil()
    {
    }
    
    
    /** Returns 1 for left, 2 for center, 4 for right, 0 otherwise. */
    public static int parseHAlign(String value)
    {
        int hAlign = 0;
        // Comparison ignores case and surrounding spaces, so " Right " gives 4.
        value = (value != null ? value.toLowerCase().trim() : null);
        if (value != null)
        {
            if (value.equals("center"))
            {
                hAlign = 2;
            }
            else if (value.equals("left"))
            {
                hAlign = 1;
            }
            else if (value.equals("right"))
            {
                hAlign = 4;
            }
        }
        return hAlign;
    }
    
    
    /** Returns 1 for top, 2 for middle/center, 4 for bottom, 0 otherwise. */
    public static int parseVAlign(String value)
    {
        int vAlign = 0;
        // Same normalisation as parseHAlign; both "middle" and "center" give 2.
        value = (value != null ? value.toLowerCase().trim() : null);
        if (value != null)
        {
            if (value.equals("middle") || value.equals("center"))
            {
                vAlign = 2;
            }
            else if (value.equals("top"))
            {
                vAlign = 1;
            }
            else if (value.equals("bottom"))
            {
                vAlign = 4;
            }
        }
        return vAlign;
    }
    
    
    
    public static int parseInt(String value, int defValue)
    {
        int result = defValue;
        try
        {
            if (value == null)
            {
                return defValue;
            }
            // Surrounding spaces are not trimmed here, so " 12" returns defValue; callers such as
            // CssLength.parse trim first.
            result = Integer.parseInt(value);
        }
        catch (NumberFormatException e)
        {
            // ignore exception - invalid attribute value
        }
        return result;
    }
    
    
    public static int parseObjectInt(Object value, int defValue)
    {
        int result = defValue;
        try
        {
            if (value == null)
            {
                return defValue;
            }
            
            // Catches every Exception, so a failure in toString also falls back to defValue.
            result = Integer.parseInt(value.toString());
        }
        catch (Exception e)
        {
            // ignore exception - invalid attribute value
        }
        return result;
    }
    
    
    public static String trimLeading(String s)
    {
        String result = s;
        // The length check stops at one remaining character, so "   " becomes " " rather than an
        // empty string.
        while ((result != null) && (result.length() > 1) && (result.charAt(0) == ' '))
        {
            result = result.substring(1);
        }
        return result;
    }
    
    
    public static int parseColorValue(String value, int defaultColor)
    {
        return parseColor(value, defaultColor);
    }
    
    public static int parseColor(String textColor, int defaultColor)
    {
        int colorValue = defaultColor;
        if (textColor == null)
        {
            return colorValue;
        }
        
        try
        {
            // 'consume' any hash characters
            colorValue = Integer.parseInt(textColor.replace('#', ' ').trim(), 0x10);
            return colorValue;
        }
        catch (NumberFormatException e)
        {
            // continue on to color match name
        }
        
        
        // Names are matched without regard to case or outer spaces, and an unknown name returns
        // defaultColor.
        String key = textColor.toLowerCase().trim();
        if (key.equals("black"))
        {
            colorValue = 0x000000;
        }
        else if (key.equals("silver"))
        {
            colorValue = 0xC0C0C0;
        }
        else if (key.equals("gray") || key.equals("grey"))
        {
            colorValue = 0x808080;
        }
        else if (key.equals("white"))
        {
            colorValue = 0xFFFFFF;
        }
        else if (key.equals("maroon"))
        {
            colorValue = 0x800000;
        }
        else if (key.equals("red"))
        {
            colorValue = 0xFF0000;
        }
        else if (key.equals("purple"))
        {
            colorValue = 0x800080;
        }
        else if (key.equals("fuchsia"))
        {
            colorValue = 0xFF00FF;
        }
        else if (key.equals("green"))
        {
            colorValue = 0x008000;
        }
        else if (key.equals("lime"))
        {
            colorValue = 0x00FF00;
        }
        else if (key.equals("olive"))
        {
            colorValue = 0x808000;
        }
        else if (key.equals("yellow"))
        {
            colorValue = 0xFFFF00;
        }
        else if (key.equals("navy"))
        {
            colorValue = 0x000080;
        }
        else if (key.equals("blue"))
        {
            colorValue = 0x0000FF;
        }
        else if (key.equals("teal"))
        {
            colorValue = 0x008080;
        }
        else if (key.equals("aqua"))
        {
            colorValue = 0x00FFFF;
        }
        
        return colorValue;
    }
    
    public static String[] split(String s, char delimiter, boolean keepDelimiter)
    {
        String[] parts;
        
        if (s != null)
        {
            Vector list = new Vector();
            char[] chars = s.toCharArray();
            int lastDelimiter = -1;
            int end = chars.length;
            
            // Scans from the end and inserts each piece at the front, so the pieces come out in
            // order. For example, "a,b,c" gives [a, b, c], or [a,, b,, c] with keepDelimiter.
            for (int i = (end - 1); i >= 0; i--)
            {
                if (chars[i] == delimiter)
                {
                    boolean isTrailing = (i == (end - 1));
                    // A delimiter at the very end of s starts no piece, so "a,b," gives [a, b].
                    // Adjacent delimiters further in give an empty piece, so "a,,b" gives [a, "",
                    // b].
                    if (!isTrailing || (end != chars.length))
                    {
                        String part = s.substring(i + 1, end);
                        if (keepDelimiter)
                        {
                            // The first piece found, which is the last in s, checks its own final
                            // character; that is a delimiter only when s ends with one. Every
                            // later piece checks the delimiter that closed it.
                            int pos = (lastDelimiter != -1 ? end : end - 1);
                            if (chars[pos] == delimiter)
                            {
                                part = part + delimiter;
                            }
                        }
                        list.insertElementAt(part, 0);
                    }
                    lastDelimiter = i;
                    end = i;
                }
                else if (i == 0)
                {
                    // handle last token
                    if (lastDelimiter != -1)
                    {
                        String part = s.substring(0, end);
                        if (keepDelimiter)
                        {
                            part = part + delimiter;
                        }
                        list.insertElementAt(part, 0);
                    }
                }
            }
            
            // No piece means nothing was split, as with "abc" or a lone ",", and the whole string
            // comes back as the only element.
            if (list.size() == 0)
            {
                parts = new String[]{s};
            }
            else
            {
                parts = new String[list.size()];
                for (int i = 0; i < list.size(); i++)
                {
                    parts[i] = (String) list.elementAt(i);
                }
            }
        }
        else
        {
            parts = null;
        }
        
        return parts;
    }
    
    
    public static Image tileImage(Image bgImage, int pageWidth, int pageHeight)
    {
        if (bgImage == null)
            return null;
        
        // source-to-target size ratio in percent
        int repeatX = (bgImage.getWidth() * 100) / pageWidth;
        // A page width or height of 0 makes these divisions throw ArithmeticException.
        int repeatY = (bgImage.getHeight() * 100) / pageHeight;
        
        Image image = Image.createImage(pageWidth, pageHeight);
        Graphics g = image.getGraphics();
        
        // Draws the source once per target pixel through a 1 by 1 clip, offset so that pixel px
        // shows source column px * repeatX / 100. For example, a 50-wide image on a 200-wide page
        // gives repeatX 25. Pixel 100 draws the image at 75, so column 25 lands there, and the 50
        // columns are stretched over the 200-pixel width.
        for (int py = 0, y = pageHeight; y > 0; y--, py++)
        {
            for (int px = 0, x = pageWidth; x > 0; x--, px++)
            {
                g.setClip(px, py, 1, 1);
                g.drawImage(bgImage, px - ((px * repeatX) / 100), py - ((py * repeatY) / 100), Graphics.TOP | Graphics.LEFT);
            }
        }
        
        return image;
    }
    
}
