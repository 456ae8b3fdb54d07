/*
 * A FlowContainer subclass that adds nothing beyond a no-argument constructor.
 */
package unnamed;

public class DefaultBox extends FlowContainer {

	public DefaultBox() { }
	
}
