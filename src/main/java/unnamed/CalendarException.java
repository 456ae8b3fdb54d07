package unnamed;

/**
 * Checked exception for a failure reading the phone's calendar.
 */
public final class CalendarException extends Exception {

    public CalendarException(String message) {
        super(message);
    }
}
