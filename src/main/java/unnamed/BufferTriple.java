package unnamed;

/**
 * Holds a first buffer, a second, an optional third and an offset. The third is null in the
 * two-part form, and size() never counts the first buffer.
 */
public final class BufferTriple {

	private ByteString first;
	private ByteString second;
	private ByteString third;
	private int offset;

	public BufferTriple(ByteString first, ByteString second, int offset) {
		this.first = first;
		this.second = second;
		this.offset = offset;
	}

	/**
	 * The three-part form leaves offset at 0. copy() sets it afterwards.
	 */
	public BufferTriple(ByteString first, ByteString second, ByteString third) {
		this.first = first;
		this.second = second;
		this.third = third;
	}
	/**
	 * @return Returns the second.
	 */
	public final ByteString getSecond() {
		return second;
	}
	/**
	 * @return Returns the third.
	 */
	public final ByteString getThird() {
		return third;
	}
	/**
	 * @return Returns the first.
	 */
	public final ByteString getFirst() {
		return first;
	}
	/**
	 * @return Returns the offset.
	 */
	public final int getOffset() {
		return offset;
	}
	/**
	 * @param second The second to set.
	 */
	public final void setSecond(ByteString second) {
		this.second = second;
	}
	/**
	 * @param third The third to set.
	 */
	public final void setThird(ByteString third) {
		this.third = third;
	}
	/**
	 * @param first The first to set.
	 */
	public final void setFirst(ByteString first) {
		this.first = first;
	}
	/**
	 * @param offset The offset to set.
	 */
	public final void setOffset(int offset) {
		this.offset = offset;
	}
	
	public final int size() {
		// second must be non-null. Example: a 10-byte second and a 6-byte third give 16.
		if (this.third == null) return second.data.length;
		else return second.data.length + third.data.length;
	}
	
	public final BufferTriple copy() {
		
		ByteString nfirst = first.copy();
		ByteString nsecond = second.copy();
		ByteString nthird = (third == null) ? null : third.copy();
		
		BufferTriple nt;
		if (nthird == null) {
			nt = new BufferTriple(nfirst, nsecond, offset);
		}
		else {
			nt = new BufferTriple(nfirst, nsecond, nthird);
		}
		// Needed for the three-part branch, whose constructor does not take an offset.
		nt.offset = this.offset;
		return nt;
		
	}

}
