/*
 * Callback for a named event and its source object; BrowserView forwards events to these.
 */
package unnamed;

public interface PageEventListener {
    void onEvent(String event, Object source);
}
