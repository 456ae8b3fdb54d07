package unnamed;

/**
 * One result of a company-directory (GAL) search. Fields for tags the server did not send stay
 * null.
 */
public final class DirectoryEntry {
    public String displayName;
    public String title;
    public String department;
    public String office;
    public String phone;
    public String mobile;
    public String email;
    public String company;
    public String address;
    public String location;

    public DirectoryEntry() {
    }
}
