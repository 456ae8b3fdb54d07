/*
 * Wraps a block codec in cipher block chaining. Each block is XORed with the previous ciphertext
 * block, or with the IV for the first block; this happens before encryption or after decryption.
 * The chain value lives in feedback, and reset restores it from iv. setup fixes the direction and
 * resets, and each transform call then processes exactly one block at the wrapped codec's buffer
 * size.
 */
package unnamed;

public final class CbcBlockCipher implements Codec {

  private byte[] iv;

  private byte[] feedback;

  /**
   * Holds the incoming ciphertext during decryption, then swaps roles with feedback, so no new
   * array is allocated per block.
   */
  private byte[] nextFeedback;

  private int blockSize;

  private Codec cipher = null;

  private boolean encrypting;

  public CbcBlockCipher(Codec cipher) {
    this.cipher = cipher;
    this.blockSize = cipher.getBufferSize();
    this.iv = new byte[this.blockSize];
    this.feedback = new byte[this.blockSize];
    this.nextFeedback = new byte[this.blockSize];
  }

  public final void setup(boolean encrypting, ByteSource parameters) {
    this.encrypting = encrypting;
    if (parameters instanceof NullSink) {
      Object ivBytes = null;
      if (((Object[]) ivBytes).length != this.blockSize) {
        throw new IllegalArgumentException
          ("initialisation vector must be the same length as block size");
      } else {
        System.arraycopy(ivBytes, 0, this.iv, 0, ((Object[]) ivBytes).length);
        this.reset();
        this.cipher.setup(encrypting, (ByteSource) ivBytes);
      }
    } else {
      this.reset();
      this.cipher.setup(encrypting, parameters);
    }
  }

  public final int getBufferSize() {
    return this.cipher.getBufferSize();
  }

  public final int transform(byte[] input, int inOff, byte[] output, int outOff) {
    int i;
    int length;
    if (this.encrypting) {
      if (inOff + this.blockSize > input.length) {
        throw new ServerException("input buffer too short");
      } else {
        for (i = 0; i < this.blockSize; ++i) {
          this.feedback[i] = (byte) (this.feedback[i] ^ input[inOff + i]);
        }

        // The XORed block is encrypted, and the ciphertext copied back becomes the chain value for
        // the next call.
        length = this.cipher.transform(this.feedback, 0, output, outOff);
        System.arraycopy(output, outOff, this.feedback, 0, this.feedback.length);
        return length;
      }
    } else {
      if (inOff + this.blockSize > input.length) {
        throw new ServerException("input buffer too short");
      } else {
        // The ciphertext is saved before decrypting because output may overlap input, and it is
        // the next block's chain value.
        System.arraycopy(input, inOff, this.nextFeedback, 0, this.blockSize);
        length = this.cipher.transform(input, inOff, output, outOff);

        for (i = 0; i < this.blockSize; ++i) {
          output[outOff + i] = (byte) (output[outOff + i] ^ this.feedback[i]);
        }

        byte[] previous = this.feedback;
        this.feedback = this.nextFeedback;
        this.nextFeedback = previous;
        return length;
      }
    }
  }

  public final void reset() {
    System.arraycopy(this.iv, 0, this.feedback, 0, this.iv.length);
    this.cipher.reset();
  }
}
