package unnamed;

/**
 * One queued meeting response of EmailSyncCollection: the response mail to
 * send once the server has taken the response, the meeting request's
 * server id and collection id, and the message class that says how the
 * user answered.
 */
public final class AddressEntry
{
    /** the response mail */
    public final OutgoingMessage account;

    /** collection id of the folder holding the request */
    public final String comment;

    /** server id of the meeting request */
    public final String address;

    /** message class of the response */
    public final short flags;

    public AddressEntry(OutgoingMessage msg, String serverId, String collectionId, short messageClass)
    {
        this.account = msg;
        this.comment = collectionId;
        this.address = serverId;
        this.flags = messageClass;
    }

    /**
     * Equal when all four parts are equal, so the same response is queued once.
     */
    public final boolean equals(Object o)
    {
        if (!(o instanceof AddressEntry))
        {
            return false;
        }
        AddressEntry other = (AddressEntry)o;
        return flags == other.flags
                && same(account, other.account)
                && same(comment, other.comment)
                && same(address, other.address);
    }

    public final int hashCode()
    {
        int h = flags;
        h = h * 31 + (account == null ? 0 : account.hashCode());
        h = h * 31 + (comment == null ? 0 : comment.hashCode());
        h = h * 31 + (address == null ? 0 : address.hashCode());
        return h;
    }

    private static boolean same(Object a, Object b)
    {
        return a == null ? b == null : a.equals(b);
    }
}
