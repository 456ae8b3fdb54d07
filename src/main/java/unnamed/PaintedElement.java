/*
 * LayoutElement subtype that adds no methods of its own.
 */
package unnamed;

public interface PaintedElement extends LayoutElement {
}
