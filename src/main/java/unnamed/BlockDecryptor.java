package unnamed;

/**
 * Helper that runs the block cipher over a byte array.
 * 
 */
public final class BlockDecryptor {

	/**
	 * Runs the block cipher over the data with the given key and returns the
	 * output bytes.
	 * 
	 * @param key
	 * @param data
	 * @return
	 */
	public final static byte[] cipherBytes(final byte[] key, final byte[] data) throws CryptoException {
		// Every exception, including runtime ones, becomes a CryptoException that carries only
		// the message.
		try {
			// storage array
			byte[] cipherBytes = null;
			
			final ByteData cipherKey = new ByteData(key);
			final CipherParams params = new CipherParams((byte)0);
			new CipherPadding();
			final BlockCipher cipher = new BlockCipher(params);
			// doFinal writes at the offset returned by processBytes, so both calls fill one buffer
			// sized by getOutputSize.
			cipher.init(false, cipherKey);
			
			// initialize output array
			cipherBytes = new byte[cipher.getOutputSize(data.length)];
			// process input to output array
			cipher.doFinal(cipherBytes, cipher.processBytes(data, 0, data.length, cipherBytes, 0));
			
			return cipherBytes;
		}
		catch (Exception uEx) {
			throw new CryptoException(uEx.getMessage());
		}
		
	}
}
