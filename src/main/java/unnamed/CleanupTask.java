package unnamed;

/**
 * The params are ignored; every event triggers a sweep of unused stores.
 */
final class CleanupTask implements MessageHandler2 {
    public final void handle(SettingsStore params) {
        MessageStoreManager.cleanupUnusedStores();
    }
}
