/*
 * Checked exception signalling cancelled HTML rendering, with a fixed message.
 */
package unnamed;

public final class RenderCancelledException extends Exception {

	public RenderCancelledException() {
		super("HTML rendering cancelled");
	}
}
