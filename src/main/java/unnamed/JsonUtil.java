package unnamed;

/**
 * Escapes text for a JSON string literal.
 */
public final class JsonUtil {

	private JsonUtil() {
	}

	/**
	 * Appends s to out with quotes, backslashes and control characters escaped; a null s
	 * appends nothing.
	 */
	public static void appendEscaped(String s, StringBuffer out) {
		if (s == null) {
			return;
		}
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '"':
					out.append("\\\"");
					break;
				case '\\':
					out.append("\\\\");
					break;
				case '\n':
					out.append("\\n");
					break;
				case '\r':
					out.append("\\r");
					break;
				case '\t':
					out.append("\\t");
					break;
				case '\b':
					out.append("\\b");
					break;
				case '\f':
					out.append("\\f");
					break;
				default:
					if (c < 0x20) {
						String hex = Integer.toHexString(c);
						out.append("\\u");
						for (int j = hex.length(); j < 4; j++) {
							out.append('0');
						}
						out.append(hex);
					} else {
						out.append(c);
					}
			}
		}
	}
}
