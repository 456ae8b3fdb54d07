package unnamed;

/**
 * An item the file browser has open: its path and the root it was opened under.
 */
final class OpenItem {
    final String path;
    final String root;

    OpenItem(String path, String root) {
        this.path = path;
        this.root = root;
    }
}
