/*
 * Scroll pane in mode 2 that turns pointer presses, mapped by KeyCodeMapper, into paging: code 1
 * moves up one view height, 2 moves down one view height, 3 jumps to the top and 4 to the
 * content's end, each clamped by scrollTo.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class KeyScrollPane extends ScrollPane
{
    public KeyScrollPane(Component content, byte dimension)
    {
        // The dimension argument is ignored.
        this(content);
    }

    private KeyScrollPane(Component content)
    {
        super(content, 2);
    }

    protected final boolean handlePointerPressed(InputEvent event)
    {
        int keyCode = KeyCodeMapper.mapKeyToCode(event);
        
    	switch(keyCode)
    	{
    	case 1:
    		scrollTo(getScrollY() - getHeight(), Graphics.TOP);
    		break;
    	
    	case 2:
    		scrollTo(getScrollY() + getHeight(), Graphics.TOP);
    		// Only paging down consumes the event; the other codes still pass it to ScrollPane's
    		// handler.
    		return true;
    
    	case 3:
    		scrollTo(0, Graphics.TOP);
    		break;
    	
    	case 4:
    		scrollTo(content.getHeight(), Graphics.TOP);
        	break;
    	}
    	
        return super.handlePointerPressed(event);
    }
}
