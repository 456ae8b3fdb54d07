package unnamed;

/** Base renderer for command bars.
 */
public abstract class CommandRenderer extends Renderer {
}
