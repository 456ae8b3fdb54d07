package unnamed;

/**
 * Shared style instance.
 */
public final class NoMarker extends Style {
	/**
	 * The only instance of this style.
	 */
	private static NoMarker INSTANCE = new NoMarker();

	/**
	 * Hides the default constructor of this singleton class.
	 */
	private NoMarker() {
		super();
	}

	/**
	 * Returns the publicly available instance of this <code>Style</code>.
	 * 
	 * @return the only instance.
	 */
	public static NoMarker getInstance() {
		// Every caller gets the same object, so a change to its fields shows wherever it is used.
		return INSTANCE;
	}
}
