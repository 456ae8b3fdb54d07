package unnamed;

/**
 * A flag that starts open or closed.
 */
final class Latch {
    private boolean set;

    Latch(boolean set) {
        this.set = set;
    }
}
