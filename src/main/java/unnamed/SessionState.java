package unnamed;

import java.util.Hashtable;

/**
 * Holds the state of a session: its entries, token and whether it is closed.
 */
public final class SessionState {

    /**
     * The entries of the session.
     */
    private Hashtable entries = new Hashtable();
    /**
     * The session token.
     */
    private String token;
    /**
     * Whether the session is closed.
     */
    private boolean closed;

    /**
     * Gets the entries.
     * @return the entries
     */
    public final Hashtable getEntries() {
        // This returns the live table rather than a copy, so changes made by callers alter the
        // session itself.
        return this.entries;
    }
    /**
     * Gets the token.
     * @return the token
     */
    public final String getToken() {
        return this.token;
    }
    /**
     * Sets the token.
     * @param _token the value to set
     */
    public final void setToken(String _token) {
        this.token = _token;
    }
    /**
     * Gets whether the session is closed.
     * @return whether the session is closed
     */
    public final boolean isClosed() {
        return this.closed;
    }
    /**
     * Marks the session as closed.
     */
    public final void close() {
        // Closing is one-way, since nothing here sets closed back to false.
        this.closed = true;
    }
}
