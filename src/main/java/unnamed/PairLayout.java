/*
 * Places exactly two children of a TitleScreen side by side: the splash image at the left edge and
 * the logo 15 pixels to its right, both at the same top and given the same height. Every other
 * child keeps its bounds, and hit testing, focus movement and picking all return null.
 */
package unnamed;

/**
 * Layout for setup title screen
 */
final class PairLayout implements LayoutPolicy {
	private final TitleScreen owner;
	
	public PairLayout(final TitleScreen owner) {
		this.owner = owner;
	}
	
	public final Component hitTest(final Component manager, final int z, final int x, final int y) 
    {
		return null;
    }
    
    public final Component nextFocus(final Component currentFocused, final int forward) 
    {
        return null;
    }
    
    /**
     * Despite the names, x is the child count, y the left edge, z the top and x1 the height, and
     * forward is unused. With y = 0 and a 40-pixel-wide splash, the logo starts at x = 55. Null
     * slots are skipped.
     */
    public final void arrange(final Component[] manager, final int x, final int z, final int y, final int forward, final int x1) 
    {
    	int i = x;
    	Component item = null;
    	
    	while (--i >= 0) {
    		item = manager[i];
    		if (item != null) {    
    			if (item == TitleScreen.getLogoImage(owner)) {
	    			manager[i].setBounds(y + TitleScreen.getSplashImage(owner).getWidth() + 15, z, item.getPreferredWidth(), x1);	    	
    			} else if (item == TitleScreen.getSplashImage(owner)) {
	    			manager[i].setBounds(y, z, item.getPreferredWidth(), x1);
    			}
    		}
    	}
    }
    
    public final Component pick(final Component[] manager, final int prevIndex, final Component nextIndex, final int m) 
    {
        return null;
    }
}
