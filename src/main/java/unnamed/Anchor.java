/*
 * Declares a selectable layout element with a name, link target, position and point hit test.
 */
package unnamed;

public interface Anchor extends Selectable, LayoutElement
{
    String getName();
    
    String getHref();
    
    int getX();
    
    int getY();
    
    boolean contains(int x, int y);
}
