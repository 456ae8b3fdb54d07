package unnamed;

/**
 * Callback of the directory address picker: an entry chosen for To (opened), Cc (selected) or
 * Bcc (dismissed), and the end of the picker (list changed).
 */
public interface ScreenListener {

    void onEntryOpened(Address address);

    void onEntrySelected(Address address);

    void onEntryDismissed(Address address);

    void onListChanged();
}
