package unnamed;

/**
 * Implemented by handlers that act on a SettingsStore supplied by the caller.
 */
public interface MessageHandler2 {
    void handle(SettingsStore settingsStore);
}
