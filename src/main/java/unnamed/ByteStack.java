package unnamed;

/**
 * Stack of bytes on a growable array.
 */
public final class ByteStack {

	private byte[] data;

	private int count = 0;

	public ByteStack() {
		this(16);
	}

	public ByteStack(int initialSize) {
		data = new byte[initialSize > 0 ? initialSize : 1];
	}

	public final void push(byte b) {
		if (count == data.length) {
			byte[] bigger = new byte[data.length * 2];
			System.arraycopy(data, 0, bigger, 0, count);
			data = bigger;
		}
		data[count++] = b;
	}

	/**
	 * Removes and returns the byte pushed last; an empty stack throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public final byte pop() {
		if (count == 0) {
			throw new ArrayIndexOutOfBoundsException("ByteStack is empty");
		}
		return data[--count];
	}

	public final int size() {
		return count;
	}
}
