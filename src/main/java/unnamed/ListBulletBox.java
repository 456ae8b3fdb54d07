/*
 * Marked block whose marker content is a ListMarker drawn in the shape code given at construction.
 */
package unnamed;

public final class ListBulletBox extends MarkedBlock
{
    private ListMarker marker;
    
    
    public ListBulletBox(int shape)
    {
        marker = new ListMarker();
        marker.shape = shape;
    }
    
    
    protected final Layoutable createContent()
    {
        return marker;
    }
    
    
}
