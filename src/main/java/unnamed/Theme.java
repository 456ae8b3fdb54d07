package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * <code>Theme</code> is a facade for <code>LookAndFeel</code>.
 */
public final class Theme {
	/**
	 * This is null until install runs, and Component construction throws until then.
	 */
	private static LookAndFeel current;

	/**
	 * Installs the look and feel. You can use {@link #getLookAndFeel()} to get the current look and feel.
	 *
	 * @param midlet the midlet running the application
	 */
	public static void install(final MIDlet midlet) {
		// current is assigned only after initialize returns.
		final LookAndFeel lookAndFeel = new ThemeRenderer();

		lookAndFeel.initialize(midlet);
		current = lookAndFeel;
	}

	/**
	 * Gets the current look and feel.
	 *
	 * @return theme
	 */
	public static LookAndFeel getLookAndFeel() {
		return current;
	}
}
