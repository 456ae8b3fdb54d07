package unnamed;

/**
 * Listener for log messages.
 */
public abstract class LogSink
{

  /**
   * The log message.
   *
   * @param message the message to log
   */
  public abstract void logMessage(String message);

  /**
   * When an exception occurs.
   */
  public abstract void logException(String message, Throwable throwableObject, int level);

  /**
   * Debug output is ignored unless a subclass overrides this.
   */
  public void logDebug(String message)
  {
  }

  /**
   * Clears the log
   */
  public abstract void clearLog();

  /**
   * Logs a message at the given level; same as logException.
   */
  public void logMessage(String message, Throwable throwableObject, int level)
  {
    logException(message, throwableObject, level);
  }

  /**
   * Stops the sink. A sink that runs nothing of its own has nothing to stop.
   */
  public void stop()
  {
  }


}
