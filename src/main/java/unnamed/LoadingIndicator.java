/*
 * Paints a BrowserView's page with a centered status line on top and sizes its parent from the
 * page content. Both measure and paint read the owner's page and status inside owner.pending_lock.
 * Before locking, paint stores the clip height and clip top on the owner, and those values feed
 * the page render. While the status is "Loading", each paint that comes at least 500 ms after the
 * last advance adds one more trailing dot. That paint also schedules a LoadingRepaintTask 500 ms
 * later, so the dots keep cycling.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class LoadingIndicator extends Renderer
{
    private final BrowserView owner;
    public int dotCount;
    private long lastTick;
    
    
    LoadingIndicator(BrowserView owner)
    {
        this.owner = owner;
        dotCount = 0;
        lastTick = 0;
    }
    
    /**
     * Reads the page under owner.pending_lock. With no page or no body children, the height is
     * three lines if a status is set, and 0 otherwise. When the body has children, the page content
     * height is used. The result never goes below BrowserView.getScale(owner).
     */
    public final void measure(AbstractFont metrics, Component parent)
    {
        int minHeight = 0;
        synchronized (owner.pending_lock)
        {
            if (owner.page == null || owner.page.getBody().getChildren().size() <= 0)
            {
                if (owner.status != null)
                {
                    minHeight = metrics.getHeight() * 3;
                }
            }
            else
            {
                minHeight = owner.page.getContentHeight();
            }
        }
        
        // Only the preferred height changes; the current preferred width is passed back unchanged.
        parent.setPreferredSize(parent.getPreferredWidth(), Math.max(minHeight, BrowserView.getScale(owner)));
    }
    
    static BrowserView getOwner(LoadingIndicator indicator)
    {
        return indicator.owner;
    }
    
    public final void release(Component parent)
    {
    }
    
    public final void paint(Graphics g, AbstractFont metrics, Component parent)
    {
        int width = g.getClipWidth();
        // The clip height and clip top are stored on the owner and then passed to render as the
        // clip height and offset.
        owner.contentLength = g.getClipHeight();
        owner.scrollOffset = g.getClipY();
        
        int height = parent.getHeight();
        
        synchronized (owner.pending_lock)
        {
            // paint canvas
            if (owner.page != null)
            {
                // When queued, the page renders at the current origin. Otherwise the origin moves
                // right by the full clip width for the render and is moved back afterwards.
                if (owner.queued)
                {
                    owner.page.render(g, this.owner.scrollOffset, this.owner.contentLength, height);
                }
                else
                {
                    g.translate(width, 0);
                    owner.page.render(g, this.owner.scrollOffset, this.owner.contentLength, height);
                    g.translate(-width, 0);
                }
                g.translate(0, 0);
                // Resets the clip to the parent's full size before the status text is drawn.
                g.setClip(0, 0, width, height);
            }
            else
            {
                g.setColor(0x00FFFFFF);
                g.fillRect(0, 0, width, height);
            }
            
            // paint status overlay
            Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
            int statusHeight = 0;
            // A status that is only spaces gets no height, so nothing is drawn, and the else
            // branch below resets dotCount.
            if (owner.status != null && owner.status.trim().length() > 0)
            {
                statusHeight = font.getHeight() + 2;
            }
            
            if (statusHeight > 0 && owner.status != null)
            {
                // animate trailing dots while loading
                String status = owner.status;
                int statusWidth = 0;
                // Advances the animation. For example, with dotCount 2 the status shows
                // "Loading.." and dotCount becomes 3. After 4 it wraps back to 0, so the drawn
                // dots run 0, 1, 2, 3 and then 0 again.
                if (owner.status.equals("Loading") && System.currentTimeMillis() - 500 > lastTick)
                {
                    // Centering always uses the width of "Loading...", so the start of the text
                    // stays put as dots come and go. This width comes from metrics, not from the
                    // bold font set below.
                    statusWidth = metrics.stringWidth("Loading...");
                    
                    if (dotCount > 3)
                    {
                        dotCount = 0;
                    }
                    
                    for (int i = 0; i < dotCount; i++)
                    {
                        status += ".";
                    }
                    dotCount++;
                    lastTick = System.currentTimeMillis();
                    owner.timer.schedule(new LoadingRepaintTask(this), 500);
                }
                else if (owner.status.equals("Loading"))
                {
                    statusWidth = metrics.stringWidth("Loading...");
                    
                    // Between ticks the drawing repeats the dots of the last advance: dotCount was
                    // already incremented there, so dotCount - 1 dots are drawn.
                    for (int i = 0; i < dotCount - 1; i++)
                    {
                        status += ".";
                    }
                }
                else
                {
                    statusWidth = metrics.stringWidth(status);
                }
                
                g.translate(0, 0);
                g.setFont(font);
                
                // draw text
                g.setColor(0);
                // Horizontal centering uses the clip width, and vertical centering uses the clip
                // height stored in contentLength.
                g.drawString(status, width / 2 - statusWidth / 2, owner.contentLength / 2 - statusHeight / 2, Graphics.LEFT | Graphics.TOP);
            }
            else
            {
                dotCount = 0;
            }
        }
    }
}
