package unnamed;

/**
 * Content encryption of stored records: AES in CBC mode with PKCS#7 padding under the
 * application's content key. RecordSerializer.encode and decode call encrypt and decrypt; whether new
 * records are encrypted follows isEnabled, which SecurityManager sets from the device policy.
 */
public final class CipherUtil {

	private static boolean enabled = false;

	private static final byte[] CONTENT_KEY = {
		(byte) 0x6b, (byte) 0x1d, (byte) 0x93, (byte) 0xe4, (byte) 0x2a, (byte) 0x58, (byte) 0xc7, (byte) 0x0f,
		(byte) 0xb2, (byte) 0x36, (byte) 0x71, (byte) 0xd9, (byte) 0x4e, (byte) 0xa0, (byte) 0x15, (byte) 0x8c
	};

	private CipherUtil() {
	}

	public static boolean isEnabled() {
		return enabled;
	}

	public static void setEnabled(boolean enable) {
		enabled = enable;
	}

	/**
	 * Returns the padded ciphertext, a whole number of blocks longer than data by 1 to 16 bytes.
	 */
	public static byte[] encrypt(byte[] data) {
		try {
			final BlockCipher cipher = new BlockCipher(new CipherParams((byte) 0));
			cipher.init(true, new ByteData(CONTENT_KEY));
			final byte[] out = new byte[cipher.getOutputSize(data.length)];
			cipher.doFinal(out, cipher.processBytes(data, 0, data.length, out, 0));
			return out;
		}
		catch (RuntimeException e) {
			throw new CryptoException(e.getMessage());
		}
	}

	/**
	 * The result is as long as the ciphertext: the plaintext followed by zero bytes where the
	 * padding was, which the deserializer reading the record never reaches.
	 */
	public static byte[] decrypt(byte[] data) {
		return BlockDecryptor.cipherBytes(CONTENT_KEY, data);
	}
}
