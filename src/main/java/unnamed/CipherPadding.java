package unnamed;

/**
 * PKCS#7 block padding: n bytes of value n fill the last block, and a whole block of padding is
 * added when the data already ends on a block boundary.
 */
public final class CipherPadding {

  public CipherPadding() {
  }

  /**
   * Pads block from inOff to its end and returns the number of bytes added.
   */
  public final int addPadding(byte[] block, int inOff) {
    int count = block.length - inOff;
    for (int i = inOff; i < block.length; i++) {
      block[i] = (byte) count;
    }
    return count;
  }

  /**
   * Returns the number of padding bytes at the end of the decrypted last block.
   */
  public final int padCount(byte[] block) {
    int count = block[block.length - 1] & 0xff;
    if (count < 1 || count > block.length) {
      throw new IllegalArgumentException("pad block corrupted");
    }
    for (int i = block.length - count; i < block.length; i++) {
      if ((block[i] & 0xff) != count) {
        throw new IllegalArgumentException("pad block corrupted");
      }
    }
    return count;
  }
}
