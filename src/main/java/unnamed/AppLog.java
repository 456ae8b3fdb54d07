/*
 * A static logging front end that filters each message by severity and passes it to a replaceable
 * local sink and an optional remote sink. Every logging method funnels into logAt, which reads the
 * shared static level, debugEnabled and remoteLogger. Turning on remote debugging with a nonzero
 * debugEnabled and a set remote sink lets messages of every severity through. The sendRemote
 * methods bypass the local sink and go to the remote sink only while remote debugging is on.
 */
package unnamed;

public final class AppLog {
    /**
     * Minimum severity written while remote debugging is off. Severities run from 1 (DEBUG) to 4
     * (ERROR) as levelName maps them, so the default of 2 drops debug messages.
     */
    private static int level = 2;
    /**
     * Any nonzero value, together with a non-null remoteLogger, makes logAt and the is*Loggable
     * checks accept every severity.
     */
    private static int debugEnabled = 0;
    private static LogSink logger = new DefaultLogSink();
    private static LogSink remoteLogger;

    private AppLog() {
    }

    public static int getLevel() {
        return level;
    }

    public static void setLevel(int newLevel) {
        level = newLevel;
    }

    public static LogSink getLogger() {
        return logger;
    }

    /**
     * The old sink's text is captured only when it is a DefaultLogSink. It is then logged at
     * severity 2 through the new sink; for any other old sink the message passed is null.
     */
    public static void setLogger(LogSink sink) {
        String previousName = null;
        if (logger instanceof DefaultLogSink) {
            previousName = ((DefaultLogSink) logger).toString();
        }
        logger = sink;
        logAt(previousName, null, 2);
    }

    public static void setRemoteLogger(LogSink sink) {
        remoteLogger = sink;
    }

    public static LogSink getRemoteLogger() {
        return remoteLogger;
    }

    public static int getDebugEnabled() {
        return debugEnabled;
    }

    public static void setDebugEnabled(int enabled) {
        debugEnabled = enabled;
    }

    public static boolean isRemoteLogging() {
        if (debugEnabled == 0 || remoteLogger == null) {
            return false;
        }
        return true;
    }

    public static void sendRemoteMessage(String message) {
        if (debugEnabled != 0 && remoteLogger != null) {
            remoteLogger.logDebug(message);
        }
    }

    public static void sendRemoteSystemMessage(String message) {
        if (debugEnabled != 0 && remoteLogger != null) {
            remoteLogger.logMessage(message);
        }
    }

    public static void logDebug(String message) {
        logAt(message, null, 1);
    }

    public static void logDebugWithThrowable(String message, Throwable throwable) {
        logAt(message, throwable, 1);
    }

    public static boolean isDebugLoggable() {
        if ((debugEnabled != 0 && remoteLogger != null) || level <= 1) {
            return true;
        }
        return false;
    }

    public static void logInfo(String message) {
        logAt(message, null, 2);
    }

    public static boolean isInfoLoggable() {
        if ((debugEnabled != 0 && remoteLogger != null) || level <= 2) {
            return true;
        }
        return false;
    }

    public static void logWarn(String message) {
        logAt(message, null, 3);
    }

    public static void logWarnWithThrowable(String message, Throwable throwable) {
        logAt(message, throwable, 3);
    }

    public static void logError(String message) {
        logAt(message, null, 4);
    }

    public static void logErrorWithThrowable(String message, Throwable throwable) {
        logAt(message, throwable, 4);
    }

    /**
     * Worked example: with level 3 and remote debugging off, logInfo (severity 2) fails 3 <= 2 and
     * is dropped, while logWarn (3) passes. A passing message always goes to the local sink and
     * also to remoteLogger whenever one is set, even if debugEnabled is 0.
     */
    private static void logAt(String message, Throwable throwable, int severity) {
        if ((debugEnabled != 0 && remoteLogger != null) || level <= severity) {
            logger.logException(message, throwable, severity);
            if (remoteLogger != null) {
                remoteLogger.logException(message, throwable, severity);
            }
        }
    }

    /**
     * Returns null for any severity outside 1 to 4.
     */
    public static String levelName(int severity) {
        String name = null;
        switch (severity) {
            case 1:
                name = "DEBUG";
                break;
            case 2:
                name = "INFO";
                break;
            case 3:
                name = "WARN";
                break;
            case 4:
                name = "ERROR";
                break;
        }
        return name;
    }
}
