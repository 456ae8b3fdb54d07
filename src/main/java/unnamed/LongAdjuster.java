/*
 * Single-method callback that maps a long value to an adjusted long.
 */
package unnamed;

public interface LongAdjuster {
    long adjust(long value);
}
