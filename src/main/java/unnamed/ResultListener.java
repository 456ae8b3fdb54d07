package unnamed;

/**
 * Callback that receives a Completion.
 */
public interface ResultListener {
   void handleResult(Completion completion);
}
