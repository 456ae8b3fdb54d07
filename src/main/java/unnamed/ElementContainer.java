/*
 * A layout element that owns a ComponentList of children and accepts new ones.
 */
package unnamed;

public interface ElementContainer extends LayoutElement
{
	ComponentList getChildren();
	void addChild(LayoutElement child);
	void endContainer();
}
