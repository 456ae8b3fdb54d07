package unnamed;

/**
 * The log sink in use until another is set: prints every message to System.out.
 */
public class DefaultLogSink extends LogSink
{

  public void logMessage(String message)
  {
    System.out.println(message);
  }

  public void logException(String message, Throwable throwableObject, int level)
  {
    System.out.println("[" + AppLog.levelName(level) + "] " + message);
    if (throwableObject != null)
    {
      throwableObject.printStackTrace();
    }
  }

  /**
   * Printed lines cannot be taken back.
   */
  public void clearLog()
  {
  }

  public String toString()
  {
    return "DefaultLogSink";
  }
}
