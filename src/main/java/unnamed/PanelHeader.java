package unnamed;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Image;

/**
 * A header component showing a title, a counter and the current time.
 */
public final class PanelHeader extends Component {

    private static Image headerIcon = null;
    private static int headerHeight = 21;
    /**
     * Static, so every header shares one format, and each constructor replaces it.
     */
    private static String timeFormat = "HH:mm";

    private int counter = 0;

    private String title = null;
    private String timeText = null;

    private Boolean mIsUpdating = new Boolean(false);
    private TaskHandler timeUpdater = null;

    public PanelHeader(String title, String timeFormat) {
        super(new DockLayout());

        this.title = title;
        Date now = new Date();
        timeText = DateUtil.format(now, timeFormat);

        PanelHeader.timeFormat = timeFormat;

        setColor(7, 0x316BC6);
        setColor(6, 0xFFFFFF);
        setFocusable(false);
        setBackground(new BadgeItem(this));
        
        headerIcon = IconCache.instance2.getImage(
                MessageItem.ID_UNREAD);

        timeUpdater = new TitleRefreshListener(this);
    }

    /**
     * Sets the format of the time displayed in the header and refreshes it.
     */
    public final void setTimeFormat(String format) {
        synchronized (format) {
            timeFormat = format;
        }
        //Initalize with the correct time value
        updateTime();
    }

    /**
     * Starts refreshing the displayed time every minute.
     */
    public final void startUpdating() {
        // updateTime refreshes only while the flag is set, so the flag is set before updateTime
        // runs. The delay it returns schedules the first task.
        synchronized (mIsUpdating) {
            if (!mIsUpdating.booleanValue()) {
                mIsUpdating = new Boolean(true);
                TaskQueue.getInstance().enqueue("PanelHeader.startUpdatingTime",
                        timeUpdater, null, updateTime(), 0);
            }
        }
    }

    public final void stopUpdating() {
        synchronized (mIsUpdating) {
            mIsUpdating = new Boolean(false);
        }
    }

    private long updateTime() {
        Calendar cal = Calendar.getInstance();
        // Once updating has stopped, nothing is refreshed or rescheduled, which ends the recurring
        // task.
        if (mIsUpdating.booleanValue()) {
            boolean didUpdate = false;
            synchronized (timeFormat) {
                timeText = DateUtil.format(cal.getTime(), timeFormat);
                AppController.getDisplay().callSerially(new HeaderRepaintTask(this));
                didUpdate = true;
            }

            if (didUpdate) {
                //Auto set the task to recur every minute adjusting for the current seconds
                TaskQueue.getInstance().enqueue("PanelHeader.updateTime",
                        timeUpdater, null, ((60 - cal.get(Calendar.SECOND)) * -1) * 1000,
                        0);
            }
        }
        // Worked example: at 45 seconds past the minute this is (60 - 45) * -1 * 1000 = -15000.
        return ((60 - cal.get(Calendar.SECOND)) * -1) * 1000;
    }

    /** Set the counter displayed in the heading. */
    public final void setCounter(int counter) {
        this.counter = counter;
        // The background may be unset, so the badge is refreshed only when present.
        if (background != null) {
            ((BadgeItem) background).refresh();
        }
    }

    /** Access the counter displayed in the heading */
    public final int getCounter() {
        return counter;
    }

    /** Increment the counter of the heading by one */
    public final void incrementCounter() {
        counter++;
        if (background != null) {
            ((BadgeItem) background).refresh();
        }
    }

    /** Decrement the counter for the heading by one */
    public final void decrementCounter() {
        // There is no lower bound, so the counter can go negative.
        counter--;
        if (background != null) {
            ((BadgeItem) background).refresh();
        }
    }

    public final void setUnreadCount(int count) {
        setCounter(count);
    }

    public final int getUnreadCount() {
        return getCounter();
    }

    public final void incrementUnread() {
        incrementCounter();
    }

    public final void decrementUnread() {
        decrementCounter();
    }

    /** Set the title for the heading */
    public final void setTitle(String title) {
        this.title = title;
        if (background != null) {
            ((BadgeItem) background).refresh();
        }
    }

    public final void invalidateBorder() {
        if (background != null) {
            ((BadgeItem) background).refresh();
        }
        super.invalidateBorder();
    }

    public final void setColor(int index, int newColor) {
        // Indices 0 and 2 are always forced to 0x316BC6, and 1 and 3 to white, so callers cannot
        // change them. Other indices pass through.
        if (index == 2 || index == 0) {
            newColor = 0x316BC6;
        }
        if (index == 3 || index == 1) {
            newColor = 0xffffff;
        }
        super.setColor(index, newColor);
    }

    static Image getHeaderIcon() {
        return headerIcon;
    }

    static void setHeaderIcon(Image icon) {
        headerIcon = icon;
    }

    static int getHeaderHeight() {
        return headerHeight;
    }

    static void setHeaderHeight(int height) {
        headerHeight = height;
    }

    static String getTimeText(PanelHeader header) {
        return header.timeText;
    }

    static int getCounterOf(PanelHeader header) {
        return header.counter;
    }

    static String getTitleOf(PanelHeader header) {
        return header.title;
    }

    static Renderer getContent(PanelHeader header) {
        return header.background;
    }

    /**
     * Refreshes the time now and schedules the next refresh.
     */
    static long getUpdateDelay(PanelHeader header) {
        return header.updateTime();
    }

    public static void loadIcons() {
        // The '*' is left in both paths as the size pattern for registerAllSizes.
        IconCache.instance2.registerAllSizes(new SizedResource(
                MessageItem.ID_UNREAD, "/msg_" + "*" + "_unread.png",
                ImageCache.imageBaseUrl +
                "/msg_" + "*" + "_unread.png", 0));
    }

}
