package unnamed;

/**
 * A common interface for data transformations.
 */
public interface Codec {

  /**
   * Sets the <code>Codec</code> up for either encryption or decryption.
   * @param encrypt <CODE>true</CODE> if the <CODE>Codec</CODE> should perform
   *  encryption, or <CODE>false</CODE> if it should perform decryption.
   * @param salted byte source used for the setup.
   */
  void setup(boolean encrypt, ByteSource salted);

  /**
   * Gets the <CODE>Codec</CODE>'s buffer size.
   * @return the size of the <CODE>Codec</CODE>'s buffer.
   */
  int getBufferSize();

  /**
   * Uses the <CODE>Codec</CODE> to transform the supplied data.
   * @param input the input.
   * @param inputOffset the start in the input data.
   * @param output the output data.
   * @param outputOffset the start in the output data.
   * @return the number of bytes written into <CODE>output</CODE>.
   */
  int transform(byte[] input, int inputOffset, byte[] output, int outputOffset);

  /**
   * Resets the <CODE>Codec</CODE>.
   */
  void reset();
}
