package unnamed;

/**
 * Callback that receives a SettingsStore.
 */
public interface ResultListener {
   void handleResult(SettingsStore completion);
}
