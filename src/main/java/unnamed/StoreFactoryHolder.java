package unnamed;

/**
 * MailStoreFactory as the mail sync handler names it (borrowStore, returnStore).
 */
public final class StoreFactoryHolder extends MailStoreFactory {
}
