/*
 * Callback interface that takes int values one at a time through accept.
 */
package unnamed;

public interface IntSink {
    void accept(int value);
}
