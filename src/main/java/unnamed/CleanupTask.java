package unnamed;

/**
 * The params are ignored; every event triggers a sweep of unused stores.
 */
final class CleanupTask implements EventHandler {
    public final void handle(ActionParams params) {
        MessageStoreManager.cleanupUnusedStores();
    }
}
