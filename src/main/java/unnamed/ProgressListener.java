/*
 * Callback contract for reporting progress counts and messages, and for checking cancellation.
 */
package unnamed;

public interface ProgressListener
{
  boolean isCancelled();

  void showMessage(String msg);

  void updateProgress(int done, int pending);
}
