package unnamed;

/**
 * Receives the account settings after they change.
 */
public interface ModelListener2 {
    void settingsChanged(AccountSettings accountSettings);
}
