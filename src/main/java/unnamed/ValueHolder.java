package unnamed;

/** Mutable holder of an int value.
 */
public final class ValueHolder {
	/**
	 * Read and written directly by callers; this class does no synchronization.
	 */
	public int value;
}
