/*
 * Holds one mutable pair of strings, a name and its value.
 */
package unnamed;

public final class NameValuePair {
    public String name = null;
    public String value = null;

    /**
     * Both fields stay null until assigned.
     */
    public NameValuePair() {}

    public NameValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    } // end constructor

} // end class NameValuePair
