package unnamed;

/**
 * Something that carries a handle: the sequence number a channel stamps on each message it sends.
 */
public interface Handled {
    void setHandle(int handle);
}
