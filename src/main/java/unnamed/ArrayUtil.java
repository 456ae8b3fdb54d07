/*
 * Tests two byte arrays for equal length and contents; either being null, even both, gives false.
 */
package unnamed;

public final class ArrayUtil {
	public static boolean equalBytes(final byte[] a1, final byte[] a2) {
		if (a1 == null) {
			return false;
		}
		if (a2 == null) {
			return false;
		}

		if (a1.length != a2.length) {
			return false;
		}

		for (int i = 0; i < a1.length; i++) {
			if (a1[i] != a2[i]) {
				return false;
			}
		}
		return true;
	}
}
