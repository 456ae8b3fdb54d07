package unnamed;

/**
 * Defines an interface for classes listening for property value changes.
 */
public interface ValueListener {
    /**
     * Each callback receives the store that changed, so one listener can watch several stores.
     */
    void onTextChanged (SettingsStore config, String key);
    void onValueChanged (SettingsStore config, Object key);
    void onRemoved (SettingsStore config);
}
