/*
 * Defines a callback that receives the AccountSettings object after a settings change.
 */
package unnamed;

public interface SettingsChangeListener {
    void settingsChanged(AccountSettings accountSettings);
}
