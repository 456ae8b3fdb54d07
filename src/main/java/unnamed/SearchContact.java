/*
 * One directory hit as listed in search results, with its entry.
 */
package unnamed;

public final class SearchContact
{
    public String displayName;
    public Address address;
    public DirectoryEntry contact;
}
