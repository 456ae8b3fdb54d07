/*
 * Unchecked exception that carries the URL a resource moved to, with a message saying whether the
 * move is permanent.
 */
package unnamed;

public final class ResourceMovedException extends RuntimeException {
    public String url;

    public ResourceMovedException(String url, boolean permanent) {
        super("Resource moved " + (permanent ? " permanently " : "") + " to " + url);
        this.url = url;
    }
}
