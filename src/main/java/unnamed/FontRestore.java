/*
 * A shared painter that pops the render state's current font when painted. It undoes a font push
 * such as the one FontStyleChange makes.
 */
package unnamed;

public class FontRestore extends AbstractPainter {

	private static FontRestore instance = new FontRestore();

	protected FontRestore() { }

	public final Style getStyle() { return NoMarker.getInstance(); }

	public void paint(RenderState state) {
		state.popFont();
	}

	public static FontRestore getInstance() {
		return instance;
	}
}
