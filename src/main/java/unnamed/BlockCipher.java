package unnamed;

/**
 * Buffered, padded CBC cipher over a block engine: processBytes handles whole blocks as they
 * fill, doFinal pads (encrypting) or strips the padding (decrypting) of the last block. While
 * decrypting the last full block is held back until doFinal, since it carries the padding.
 */
public final class BlockCipher {

  private Codec cipher;

  private CipherPadding padding;

  private byte[] buf;

  private int bufOff;

  private boolean encrypting;

  public BlockCipher(Codec engine) {
    this.cipher = new CbcBlockCipher(engine);
    this.padding = new CipherPadding();
    this.buf = new byte[engine.getBufferSize()];
  }

  public final void init(boolean encrypt, ByteSource key) {
    this.encrypting = encrypt;
    this.cipher.setup(encrypt, key);
    this.bufOff = 0;
  }

  /**
   * Room needed for the output of processBytes and doFinal together after len more input bytes.
   */
  public final int getOutputSize(int len) {
    int total = bufOff + len;
    int rest = total % buf.length;
    if (encrypting) {
      return total - rest + buf.length;
    }
    return total - rest;
  }

  public final int processBytes(byte[] in, int inOff, int len, byte[] out, int outOff) {
    int written = 0;
    while (len > 0) {
      // A full buffer is run through the cipher only when more input follows, so that the last
      // block stays for doFinal.
      if (bufOff == buf.length) {
        written += cipher.transform(buf, 0, out, outOff + written);
        bufOff = 0;
      }
      int n = buf.length - bufOff;
      if (n > len) {
        n = len;
      }
      System.arraycopy(in, inOff, buf, bufOff, n);
      bufOff += n;
      inOff += n;
      len -= n;
    }
    if (encrypting && bufOff == buf.length) {
      written += cipher.transform(buf, 0, out, outOff + written);
      bufOff = 0;
    }
    return written;
  }

  public final int doFinal(byte[] out, int outOff) {
    int written;
    if (encrypting) {
      padding.addPadding(buf, bufOff);
      written = cipher.transform(buf, 0, out, outOff);
    } else {
      if (bufOff != buf.length) {
        throw new IllegalArgumentException("last block incomplete in decryption");
      }
      cipher.transform(buf, 0, buf, 0);
      written = buf.length - padding.padCount(buf);
      System.arraycopy(buf, 0, out, outOff, written);
    }
    bufOff = 0;
    cipher.reset();
    return written;
  }
}
