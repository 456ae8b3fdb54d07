package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Renders a panel header with an unread message count, the header icon,
 * the title and the time text.
 */
final class BadgeItem extends Renderer {

	/**
	 * The model for this item
	 */
	private final PanelHeader model;
	
	/**
	 * Denotes that we need to do a full paint.
	 */
	private boolean dirty = true;
	
	/**
	 * The string counter value that we have built for painting
	 */
	private String counterString = "";
	
	/**
	 * The calculated width of the counter string
	 */
	private int counterWidth = 0;
	
	/**
	 * The x-position of the header icon
	 */
	private int headerIconX = 0;
	
	/**
	 * The y-position of the header icon
	 */
	private int headerIconY = 0;
	
	/**
	 * The width of the image the header icon shows
	 */
	private int imageWidth = 0;
	
	/**
	 * The height of the image that the header icon shows
	 */
	private int imageHeight = 0;
	
	/**
	 * The maximum width we can paint the header in
	 */
	private int headerMaxWidth = 0;
	
	/**
	 * The right side x cord, commonly used item
	 */
	private int rightPos = 0;
	
	/**
	 * The calculated width of the position string
	 */
	private int posWidth = 0;
	
	/**
	 * The truncated header text that gets painted
	 */
	private String headerStringResolved = "";
	
	/**
	 * The y cord for the header text
	 */
	private int headerY = 0;
	
	
	/**
	 * Makes the next paint rebuild its cached layout.
	 */
	public final void refresh() {
		dirty = true;
	}

	static void refresh( BadgeItem item ) {
		item.refresh();
	}

	BadgeItem( PanelHeader model ) {
		super();
		this.model = model;
	}

	/**
	 * Re-reads the image size from the shared header icon. If there is no icon, the last known
	 * size is kept.
	 */
	public void release( Component unused ) {
		if( PanelHeader.getHeaderIcon() != null ) {
			imageWidth = PanelHeader.getHeaderIcon().getWidth();
			imageHeight = PanelHeader.getHeaderIcon().getHeight();
		}
	}

	public void measure(AbstractFont font, Component component) {
        int preferredWidth = component.getWidth();
		// Height is the font height plus 2 above and 1 below, so a 24 pixel font gives 27.
		final int preferredHeight = font.getHeight() + 2 + 1;
		// The size class and icon are reloaded only when this height differs from the shared
		// header height. Repeated measures at the same height skip that work.
		if( PanelHeader.getHeaderHeight() != preferredHeight ) {
			PanelHeader.setHeaderHeight( preferredHeight );
			
            // Size class is 0 below 26 pixels, 1 for 26 to 29 and 2 from 30 up. A height of 27
            // gives 1.
            int l = 0;
            if( preferredHeight >= 30 )
            {
                l = 2;
            }
            else if( preferredHeight >= 26 && preferredHeight < 30 )
            {
                l = 1;
            }
            IconCache.setSize( l );
			// If the icon can't be fetched or read, layout falls back to a 19 by 12 image size.
			try {
				PanelHeader.setHeaderIcon( IconCache.instance2.getImage( MessageItem.ID_UNREAD) );
				imageWidth = PanelHeader.getHeaderIcon().getWidth();
				imageHeight = PanelHeader.getHeaderIcon().getHeight();
			}
			catch( Exception e ){
				//on error, just use some defaults
				imageWidth = 19;
				imageHeight = 12;
			}
			
		}
		
		component.setPreferredSize( preferredWidth, preferredHeight );
		// Makes the next paint rebuild its cached layout.
		dirty = true;
	}

	public void paint( Graphics g, AbstractFont l, Component c) {
        int w = c.getWidth();
        int h = c.getHeight();
        
		// Positions, widths and the truncated title are cached until the next measure. Only the
		// counter check and the time text are read again on every paint.
		if( dirty ) {
			// Centres the text in the height left after the 3 pixel margin. For h=27 and a 24
			// pixel font: 24/2 - 12 + 2 = 2.
			headerY = ( h	- 2 - 1 )/2 - l.getHeight()/2 + 2;
            posWidth = l.stringWidth( PanelHeader.getTimeText( model ) );
            
            if( PanelHeader.getCounterOf( model ) > 0 ) {
                counterString = String.valueOf( PanelHeader.getCounterOf( model ) );
                counterWidth = l.stringWidth( counterString );
            
                //Tend to always leave a 5 pixel padding around components
                headerIconX = 10 + counterWidth + 5; //left, counter, padding
                headerIconY = ( h	- 2 - 1 )/2 - imageHeight/2 + 2;            
			
                // Example: w=240, counter 12 wide, image 19 wide, time 40 wide. Then headerIconX =
                // 27 and headerMaxWidth = 240 - 51 - 55 = 134.
                headerMaxWidth = w - ( headerIconX + imageWidth + 5 ) - ( posWidth + 10 + 5 ); //image, padding on left, pos, padding on right
            } else {   
                counterString = "";
                counterWidth = 0;
                // The time width is reserved on both sides so the centred title stays symmetric.
                // With w=240 and a time 40 wide this gives 240 - 110 = 130.
                headerMaxWidth = w - ( posWidth + 10 + 5 ) * 2; //pos, padding on left, padding on right, needed for symetry
            }
            rightPos = w - 10;
			headerStringResolved = StringUtil.truncate( PanelHeader.getTitleOf( model ), l, headerMaxWidth );

			dirty = false;
		}

        if( PanelHeader.getCounterOf( model ) > 0 )
        {
            l.drawAlignedText( g, counterString, 10, 10, headerY, Graphics.TOP | Graphics.LEFT );
		
            if( PanelHeader.getHeaderIcon() != null) {
                g.drawImage( PanelHeader.getHeaderIcon(), headerIconX, headerIconY, Graphics.TOP | Graphics.LEFT );
            }
        }

        // The title is centred across the full width, whether or not a counter is shown.
        l.drawAlignedText( g, headerStringResolved, 0, w, headerY, Graphics.TOP | Graphics.HCENTER );

        // Right-aligned 10 pixels from the right edge.
        l.drawAlignedText( g, PanelHeader.getTimeText( model ), rightPos, rightPos, headerY, Graphics.TOP | Graphics.RIGHT );
		
		return;
	}

}
