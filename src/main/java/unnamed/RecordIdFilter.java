package unnamed;

/**
 * Orders record ids ascending, so queued IPC records are handled in the order they were added.
 */
final class RecordIdFilter implements Comparator {
    public final int compare(Object a, Object b) {
        int x = ((Integer) a).intValue();
        int y = ((Integer) b).intValue();
        return x < y ? -1 : (x == y ? 0 : 1);
    }
}
