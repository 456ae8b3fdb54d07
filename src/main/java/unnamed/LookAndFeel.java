package unnamed;

import javax.microedition.midlet.MIDlet;

/** Resource provider. */
public abstract class LookAndFeel {
	private ConnectionFactory platform;

	/**
	 * These defaults return null, which components treat as having no background renderer.
	 */
	public Renderer getTitleBackground() {
		return null;
	}

	public Renderer getMenuBackground() {
		return null;
	}

	public Renderer getFocusBackground() {
		return null;
	}

	public Renderer getSelectionBackground() {
		return null;
	}

	public Renderer getBorderBackground() {
		return null;
	}

	public Renderer getScrollBackground() {
		return null;
	}

	public Renderer getTextBackground() {
		return null;
	}

	public Renderer getDisabledBackground() {
		return null;
	}

	public Renderer getPressedBackground() {
		return null;
	}

	public Renderer getHighlightBackground() {
		return null;
	}

	public CommandRenderer getPalette() {
		return null;
	}

	/**
	 * Must run before loadResource, which otherwise dereferences a null platform.
	 */
	public final void initialize(final MIDlet host) {
		platform = new MainMenuFactory(host);
	}

	/**
	 * Loads a resource.
	 *
	 * @param path path to resource
	 * @param type resource type
	 * @return the connection
	 */
	public final TextFieldBase loadResource(final String path, final int type) {
		return platform.createConnection(path, type);
	}

	/**
	 * Gets the default colors.
	 *
	 * @return colors
	 */
	public abstract int[] getColors();

	public abstract AbstractFont getFont();

	/**
	 * Sets the current (system) font.
	 *
	 * @param font the font to set
	 */
	public abstract void setFont(AbstractFont font);
}
