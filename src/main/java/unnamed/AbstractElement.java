package unnamed;

/**
 * Partially implements a basic layout element.
 */
public abstract class AbstractElement implements LayoutElement
{
	/** Helper flag to detect whether the last rendered box was a space. */
	protected boolean lastWasSpace = false;

	public abstract Style getStyle();

	/**
	 * The default is empty, so subclasses that do not override it leave the box unchanged.
	 */
	public void apply(ElementContainer box) {}

}
