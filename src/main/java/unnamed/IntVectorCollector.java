/*
 * Collects each int passed to accept by appending it, boxed as an Integer, to the Vector given at
 * construction.
 */
package unnamed;

import java.util.Vector;

final class IntVectorCollector implements IntSink {
    private Vector collected;

    public IntVectorCollector(Vector collected) {
        this.collected = collected;
    }

    public final void accept(int value) {
        this.collected.addElement(new Integer(value));
    }
}
