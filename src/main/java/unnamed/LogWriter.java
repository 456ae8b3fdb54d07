package unnamed;

/**
 * A log sink that writes a trace: debug output is written as raw events, plain messages as trace
 * entries and levelled messages with their level.
 */
public abstract class LogWriter extends LogSink {

	/** Writes an event that is already in the trace format. */
	public abstract void writeEvent(String msg);

	/** Writes a plain message as a trace entry. */
	public abstract void traceMessage(String msg);

	public abstract void logMessage(String msg, Throwable e, int level);

	public abstract void stop();

	public void logDebug(String msg) {
		writeEvent(msg);
	}

	public void logMessage(String msg) {
		traceMessage(msg);
	}

	public void logException(String msg, Throwable e, int level) {
		logMessage(msg, e, level);
	}

	/**
	 * What is written belongs to the trace and is not taken back.
	 */
	public void clearLog() {
	}
}
