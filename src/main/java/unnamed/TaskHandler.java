/*
 * Declares one callback method that implementations use to act on a given SettingsStore.
 */
package unnamed;

public interface TaskHandler {
    void handle(SettingsStore settingsStore);
}
