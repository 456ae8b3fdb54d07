package unnamed;

/**
 * Limits a value by a timeout measured against a clock's idle time and by a
 * maximum age.
 */
final class TimeoutLimit implements LongAdjuster {

    TimeoutLimit(SecurityManager clock, long period, long requestedSize) {
        this.clock = clock;
        this.timeoutMillis = period;
        this.maxAgeMillis = requestedSize;
    }

    
    /**
     * Tells how much time is left before the timeout.
     * 
     * @param reportedSize A timestamp in milliseconds; values above zero that
     * are older than the maximum age (if one is set) expire the limit.
     * 
     * @return The time left before the timeout, or 0 if it has passed.
     */
    public final long adjust(long reportedSize) {
        long availableTimeMillis = this.timeoutMillis 
            - this.clock.getIdleTime();
        if (availableTimeMillis <= 0) {
            // the timeout has passed
            return 0;
        }
        // max age exceeded
        if ((this.maxAgeMillis != 0)
                && (reportedSize > 0)
                && (System.currentTimeMillis() - reportedSize
                    > this.maxAgeMillis)) {
            return 0;
        }
        return availableTimeMillis;
    }

    private final SecurityManager clock;
    
    private final long timeoutMillis;
    
    private final long maxAgeMillis;
    
}
