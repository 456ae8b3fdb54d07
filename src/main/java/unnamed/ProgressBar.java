package unnamed;

import java.util.Timer;

import javax.microedition.lcdui.Graphics;

/**
 * The ProgressBar class presents a simple progress bar component.
 */
public final class ProgressBar extends Component {

    /* Track for actual progress display. */
    private Component track = null;

    /* Width of progress bar. */
    private int barWidth;

    /* Type of progress bar to display. */
    protected int type = 0;

    /* Style for progress bar display. */
    public static int STYLE_ANIMATED = 1;

    /* X-offset for dark row highlight in STYLE_ANIMATED mode. */
    protected int shimmerOffset = 0;

    /* Timer of an animated bar, null while the bar is off the screen. */
    private Timer timer;

    /**
     * Creates a ProgressBar with the specified width and type.
     *
     * @param bar_width
     * @param bar_type
     */
    public ProgressBar(int bar_width, int bar_type) {
        /* Save dimensions. */
        barWidth = bar_width;
        // Animated bars are 20 high. init reads height for the track size, so height must be set
        // before init runs.
        height = 20; 

        /* Save type. */
        type = bar_type; 

        /* Initialize UI. */
        init(); 

        /* Initialize color scheme for animated look. */
        if (bar_type == STYLE_ANIMATED) {
            /* Set correct colors for animated display. */
            setColors(0xB1DDFF, 0x316BC6); 

            /* Set preferred width of track component for animation. */
            track.setPreferredSize(20, track.getPreferredHeight()); 

            /* Set layout as needed for animated look. */
            setLayout(new ToolbarLayout(this)); 

            /* Register for regular refresh calls. */
            (timer = new Timer()).scheduleAtFixedRate(new PollTask(this), 500L, 100L);
        } 
    }

    /**
     * Creates a ProgressBar with the specified width.
     *
     * @param bar_width
     */
    public ProgressBar(int bar_width) {
        /* Save dimensions. */
        barWidth = bar_width;
        // Plain bars are 15 high, also set before init for the track size.
        height = 15; 

        /* Initialize UI. */
        init(); 
    }

    /**
     * Initializes the UI.
     */
    private void init() {
        /* Set layout. */
        setLayout(new FlowLayout()); 

        /* Create track. */
        track = new Component();
        // The track starts at full bar width, and setProgress later narrows it.
        track.setPreferredSize(barWidth, height);
        add(track); 

        /* Set color scheme. */
        setColors(0x316BC6, 0xB1DDFF); 
    } 

    /**
     * Sets the current progress, between 0 and maximum (inclusive).
     *
     * @param progress
     * @param maximum
     */
    public final void setProgress(int progress, int maximum) {
        /* Validate parameters. */
        if (maximum > 0 && progress <= maximum) {
            /* Compute new width. */
            int w = (int) Math.ceil(barWidth / (double) maximum * progress);

            /* Adjust width of track. */
            track.setPreferredSize(w, height);

            /* Request relayout. */
            relayout();
        } 
    } 

    /* Animation hook. */
    public final void advance() {
        /* Get current panel. */
        LayerPanel cp = ((GameCanvasHost) AppController.getCanvas()).getCurrentPanel();

        /* Check to see if component is on the current screen. */
        Component p = getParent();
        // fl records whether the current panel was found among the ancestors.
        boolean fl = false;
        // Walks the full ancestor chain up to the root.
        while (p != null) {
            if (p == cp) {
                /* We've made it to the top, component should be visible. */
                /* Advance heuristic 0.5% of the bar width, at least one pixel. */
                int adv = Math.max(1, (int) Math.floor(barWidth * 0.005));
                // Wraps to 0 before the last 20 pixels, the width given to the animated track. For
                // example, barWidth 200 gives adv 1, so the offset runs 0 to 180 and then resets.
                if (shimmerOffset + adv > barWidth - 20) {
                    /* Overflow, reset and come back through on the next pass. */
                    shimmerOffset = 0; 
                } else {
                    /* No overflow, advance as usual. */
                    shimmerOffset += adv; 
                } 

                /* Remember that the component is visible. */
                fl = true; 

                /* Trigger relayout and repaint. */
                relayout();
                repaint();
            } 
            p = p.getParent(); 
        } 

        /* If not on the current panel, reset highlight offset. */
        if (!fl && shimmerOffset != 0) {
            // Off screen, the highlight is parked at 0 so it restarts from the left when shown
            // again. Relayout happens only when the offset actually changes.
            shimmerOffset = 0;
            relayout();
        } 
    }

    /**
     * A bar taken off the screen (its popup hidden or replaced) stops its timer and parks the
     * highlight at 0; painted again, it animates again.
     */
    protected final void onRemoved() {
        if (timer != null) {
            timer.cancel();
            timer = null;
            shimmerOffset = 0;
        }
    }

    protected final void paintContent(Graphics g) {
        if (type == STYLE_ANIMATED && timer == null) {
            (timer = new Timer()).scheduleAtFixedRate(new PollTask(this), 500L, 100L);
        }
        super.paintContent(g);
    }

    /**
     * Sets the color of this component. Intentionally empty.
     *
     * @param index
     * @param color
     */
    public final void setColor(int index, int color) {
    }

    /**
     * Intentionally empty.
     *
     * @param index
     * @param color
     */
    public final void setColorRecursive(int index, int color) {
    }

    /**
     * Set current color combination in terms of background and
     * foreground components.
     *
     * @param foreColor
     * @param backColor
     */
    public final void setColors(int foreColor, int backColor) {
        /* Background colors. */
        colors[2] = foreColor;
        // setColor is empty here, so colors are written straight into the array. Indices 0, 2 and
        // 4 take the fore color, and the back color goes to the track's index 7.
        colors[0] = foreColor;
        colors[4] = foreColor; 

        /* Track colors. */
        track.setColor(7, backColor); 
    }

    static Component getTrack(ProgressBar bar) {
        return bar.track;
    }

    /**
     * The number of children the layout stacks: the track.
     */
    static int getBarCount(ProgressBar bar) {
        return bar.childCount;
    }

    /**
     * Empty so that layout keeps the sizes set by the constructors and setProgress.
     */
    protected final void computePreferredSize() {
        /* Preferred sizes are set explicitly. */
    }
}
