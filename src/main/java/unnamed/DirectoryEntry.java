package unnamed;

/**
 * One result of a company-directory (GAL) search. Fields for elements the server did not send
 * stay null. The field names do not all match their content; each comment names the GAL element
 * GalSearchRequest stores in it.
 */
public final class DirectoryEntry {
    /** DisplayName */
    public String displayName;
    /** Phone (office phone number) */
    public String title;
    /** Office */
    public String department;
    /** Title */
    public String office;
    /** Company */
    public String phone;
    /** FirstName */
    public String mobile;
    /** LastName */
    public String email;
    /** HomePhone */
    public String company;
    /** MobilePhone */
    public String address;
    /** EmailAddress */
    public String location;

    public DirectoryEntry() {
    }
}
