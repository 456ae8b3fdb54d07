package unnamed;

/**
 * Factory for constructing text fields.
 *
 */
public interface ConnectionFactory {
	/**
	 * Constructs a text field
	 * @param address
	 * @param mode
	 * @return
	 */
	public TextFieldBase createConnection(final String address, final int mode);
}
