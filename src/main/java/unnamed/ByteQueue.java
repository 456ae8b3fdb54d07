package unnamed;

/**
 * Queue of set of bytes not requiring an upfront capacity.
 * Wraps a <code>ByteStack</code>.
 *
 */
public final class ByteQueue {

	/** Stack of bytes used as our backing stream */
	private ByteStack bytes = null;

	/** Starting size of the queue */
	private int initialSize = -1;

	/**
	 * Creates a new queue of unspecified size.
	 */
	public ByteQueue() {
		this.bytes = new ByteStack();
	}

	/**
	 * Queue a byte
	 *
	 * @param b
	 */
	public final void writeByte(byte b) {

		bytes.push(b);
	}

	/**
	 * Pop a byte
	 *
	 * @return b The byte
	 */
	public final byte readByte() {

		// Returns whatever ByteStack.pop yields, so read order follows that stack rather than
		// necessarily write order.
		return bytes.pop();
	}

	/**
	 * Answers the number of items currently in the list.
	 *
	 * @return number of items
	 */
	public final int size() {

		return bytes.size();
	}

	/**
	 * Flushes all items from internal storage.
	 */
	public final void clear() {

		// initialSize stays -1 unless changed, so the default-sized stack is used.
		if (initialSize != -1) {
			bytes = new ByteStack(initialSize);
		} else {
			bytes = new ByteStack();
		}
	}
}
