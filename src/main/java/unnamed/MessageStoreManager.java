package unnamed;

/**
 * MailStoreFactory as the drafts screen and the cleanup task name it (borrowStore, returnStore,
 * cleanupUnusedStores).
 */
public final class MessageStoreManager extends MailStoreFactory {
}
