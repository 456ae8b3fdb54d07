/*
 * Buffers input into four-byte blocks and hands each full block to a subclass through
 * processBlock, while counting the bytes fed in. finish marks the end of the input with a 0x80
 * byte, pads with zeros to a block boundary, passes the bit length to processLength and then lets
 * the subclass complete the digest.
 */
package unnamed;

/**
 * A base class for block digests working on blocks of four bytes.
 */
public abstract class BlockDigest {
	private byte[] block;
	private int blockOffset;
	private long byteCount;
	
	protected BlockDigest() {
		this.block = new byte[4];
		this.blockOffset = 0;
	}
	
	private void processByte(byte input) {
		this.block[this.blockOffset++] = input;
		if (this.blockOffset == this.block.length) {
			processBlock(this.block, 0);
			this.blockOffset = 0;
		}
		this.byteCount++;
	}
	
	public final void update(byte[] input, int offset, int modLength) {
		while (this.blockOffset != 0 && modLength > 0) {
			processByte(input[offset++]);
			modLength--;
		}
		while(modLength > this.block.length) {
			processBlock(input, offset);
			offset += this.block.length;
			modLength -= this.block.length;
			this.byteCount += this.block.length;
		}
		while (modLength > 0) {
			processByte(input[offset++]);
			modLength--;
		}
	}
	
	public final void finish() {
		// The length is taken before padding, so the 0x80 and zero bytes are not counted; for
		// example, 5 input bytes give 40 bits.
		final long bitCount = byteCount << 3;
		
		processByte((byte) 0x80);
		while (blockOffset != 0) {
			processByte((byte) 0);
		}
		processLength(bitCount);
		completeDigest();
	}
	
	public void reset() {
		this.byteCount = 0;
		this.blockOffset = 0;
		for (int i = 0; i < this.block.length;) {
			this.block[i++] = 0;
		}
	}
	abstract protected void processBlock(byte[] input, int offset);
	abstract protected void processLength(long length);
	abstract protected void completeDigest();
}
