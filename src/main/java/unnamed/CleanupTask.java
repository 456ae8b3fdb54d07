/*
 * Runs store cleanup through MessageStoreManager and ignores the given parameters.
 */
package unnamed;

final class CleanupTask implements TaskHandler {
    public final void handle(SettingsStore params) {
        MessageStoreManager.cleanupUnusedStores();
    }
}
