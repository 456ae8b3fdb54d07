package unnamed;

import java.util.Vector;

/**
 * Vector that gives direct typed access to its elements.
 */
public final class ComponentList extends Vector {

	/**
	 * Gets the specified component of this list.
	 * 
	 * @param index the index of the requested component.
	 * @return the requested component.
	 */
	public final LayoutElement getComponent(final int index) {
		// Reads the backing array directly, so index must stay below size().
		return (LayoutElement) this.elementData[index];
	}

}
