package unnamed;

/**
 * One queued attachment download of EmailSyncCollection: the attachment,
 * the folder and file name to save it under, and the listener told of the
 * saved file's path or of the failure.
 */
public final class FolderEntry
{
    /** the attachment to fetch */
    public final FileAttachment account;

    /** destination folder, in URL form and ending with a separator */
    public final String path;

    /** file name to save under */
    public final String label;

    /** told of the outcome */
    public final ValueListener store;

    /** passed back to the listener */
    public final SettingsStore settings;

    public FolderEntry(FileAttachment attachment, String destFolder, String filename,
            ValueListener listener, SettingsStore settings)
    {
        this.account = attachment;
        this.path = destFolder;
        this.label = filename;
        this.store = listener;
        this.settings = settings;
    }

    /**
     * Equal when the same attachment is to be saved under the same name in
     * the same folder, so a repeated request is queued once.
     */
    public final boolean equals(Object o)
    {
        if (!(o instanceof FolderEntry))
        {
            return false;
        }
        FolderEntry other = (FolderEntry)o;
        return same(account, other.account) && same(path, other.path) && same(label, other.label);
    }

    public final int hashCode()
    {
        int h = account == null ? 0 : account.hashCode();
        h = h * 31 + (path == null ? 0 : path.hashCode());
        h = h * 31 + (label == null ? 0 : label.hashCode());
        return h;
    }

    private static boolean same(Object a, Object b)
    {
        return a == null ? b == null : a.equals(b);
    }
}
