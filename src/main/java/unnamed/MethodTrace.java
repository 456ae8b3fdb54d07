/*
 * Sends JSON-shaped remote log messages that mark a method's entry and exit, optionally with
 * timing and a boolean result. The constructor reads the debug flags once: zero makes every
 * logging method return at once, bit 2 records a start time and bit 8 makes isVerbose true.
 * Callers construct it, call logEntry, and then call exit or exitWithResult; durations count from
 * construction, not from logEntry.
 */
package unnamed;

import java.util.Date;
import java.util.Vector;

public final class MethodTrace
{
    private int traceFlags;
    private String className;
    private String method;

    /**
     * Stays 0 when timing is off, and the logging methods treat 0 as meaning there is no start
     * time.
     */
    private long startTime;

    public MethodTrace(String className, String method)
    {
        traceFlags = AppLog.getDebugEnabled();
        if (traceFlags == 0) {
            return;
        }

        this.className = className;
        this.method = method;
        Thread.currentThread().getName();

        // Record the start time when flag 2 is set
        if ((traceFlags & 2) == 2) {
            Date startDate = new Date();
            startTime = startDate.getTime();
        }
    }

    public final void logEntry()
    {
        if (traceFlags == 0) {
            return;
        }

        if (startTime == 0) {
            AppLog.sendRemoteMessage("{\">\":\"" + className + "::" + method + "\"}");
        } else {
            // jst carries the start time as milliseconds since the epoch.
            AppLog.sendRemoteMessage("{\">\":\"" + className + "::" + method + "\",\"jst\":" + String.valueOf(startTime)+"}");
        }
    }

    public final void exit()
    {
        if (traceFlags == 0) {
            return;
        }

        long endTime = 0;
        long duration = 0;
        if (startTime == 0) {
            AppLog.sendRemoteMessage("{\"<\":\"" + className + ":" + method + "\"}");

            return;
        }

        Date endDate = new Date();
        endTime = endDate.getTime();
        // Duration is in milliseconds; for example, a start of 1000 and an end of 1250 give
        // "d":250.
        duration = endTime - startTime;

        AppLog.sendRemoteMessage("{\"<\":\"" + className + ":" + method + "\",\"d\":" + String.valueOf(duration)+"}");
    }

    public final void exitWithResult(boolean result)
    {
        if (traceFlags == 0) {
            return;
        }

        StringBuffer sb = new StringBuffer();
        sb.append("{\"<\":\"" + className + ":" + method + "\"");

        long endTime = 0;
        long duration = 0;
        if (startTime != 0) {
            Date endDate = new Date();
            endTime = endDate.getTime();
            duration = endTime - startTime;
            sb.append(",\"d\":" + String.valueOf(duration));
        }

        if (result) {
            sb.append(",\"r\":true}");
        } else {
            sb.append(",\"r\":false}");
        }

        AppLog.sendRemoteMessage(sb.toString());
    }

    public final boolean isVerbose()
    {
        if ((traceFlags & 8) == 8) {
            return true;
        }
        return false;
    }

    public final void logProperties(String[] props)
    {
        if (traceFlags == 0) {
            return;
        }

        StringBuffer sb = new StringBuffer();
        sb.append("{\"a\":{");

        // Walks the array as key/value pairs and skips an odd trailing element. For example,
        // {"k","v","x"} emits the single pair "k":"v" inside {"a":{...}}.
        for (int i=0; i+1 < props.length; i+=2) {
            String key = props[i];
            String val = props[i+1];

            // The first pair gets a space where later pairs get a comma, so the separators line up
            // after the CRLF and tabs.
            if (i == 0) {
                sb.append("\r\n\t\t\t\t \"");
            } else {
                sb.append("\r\n\t\t\t\t,\"");
            }
            JsonUtil.appendEscaped(key, sb);
            sb.append("\":\"");
            JsonUtil.appendEscaped(val, sb);
            sb.append("\"");
        }

        sb.append("}}");

        AppLog.sendRemoteMessage(sb.toString());
    }

    public final void logPropertyList(Vector v)
    {
        String [] props = new String[v.size()];

        for (int i=0; i < props.length; ++i) {
            // Each element must be a String, or a ClassCastException is thrown; the vector is then
            // logged as alternating keys and values.
            props[i] = (String)v.elementAt(i);
        }

        logProperties(props);
    }
}
