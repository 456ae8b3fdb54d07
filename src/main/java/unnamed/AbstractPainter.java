/*
 * Base class for elements that draw themselves; subclasses implement paint(RenderState).
 */
package unnamed;

public abstract class AbstractPainter extends AbstractElement implements PaintedElement {
	public abstract void paint(RenderState p0);
}
