/*
 * Checks how AppLog routes messages: the level set through setLevel filters what reaches the local
 * sink, while the remote LogWriter gets events, traces and log lines only once debugging is
 * enabled. The After method puts AppLog's static settings back to no remote logger, debug off,
 * level 2 and a plain DefaultLogSink.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/** How AppLog hands messages to the local sink and to the remote diagnostics trace writer. */
public class AppLogTest {

    /**
     * Each list records calls as a level name or kind, a space, then the message.
     */
    private final List<String> local = new ArrayList<String>();
    private final List<String> remote = new ArrayList<String>();

    @After
    public void reset() {
        AppLog.setRemoteLogger(null);
        AppLog.setDebugEnabled(0);
        AppLog.setLevel(2);
        AppLog.setLogger(new DefaultLogSink());
    }

    @Test
    public void levelFiltersLocalSinkAndRemoteTraceGetsEverythingWhileDebugging() {
        AppLog.setLogger(new DefaultLogSink() {
            public void logException(String m, Throwable t, int level) {
                local.add(AppLog.levelName(level) + " " + m);
            }
        });
        local.clear();
        // At level 3, logInfo is dropped and logWarn reaches the sink.
        AppLog.setLevel(3);
        AppLog.logInfo("dropped");
        AppLog.logWarn("kept");
        assertEquals("[WARN kept]", local.toString());

        AppLog.setRemoteLogger(new LogWriter() {
            public void writeEvent(String m) { remote.add("event " + m); }
            public void traceMessage(String m) { remote.add("trace " + m); }
            public void logMessage(String m, Throwable e, int level) { remote.add(AppLog.levelName(level) + " " + m); }
            public void stop() { }
        });
        AppLog.sendRemoteMessage("{\">\":\"A::b\"}");
        // A remote logger alone is not enough: with debug off nothing reaches it.
        assertEquals(0, remote.size());

        AppLog.setDebugEnabled(1);
        AppLog.sendRemoteMessage("{\">\":\"A::b\"}");
        AppLog.sendRemoteSystemMessage("model");
        AppLog.logDebug("detail");
        assertEquals("[event {\">\":\"A::b\"}, trace model, DEBUG detail]", remote.toString());
        // With debugging on, logDebug reaches the local sink even though level 3 dropped INFO.
        assertEquals("[WARN kept, DEBUG detail]", local.toString());
    }
}
