/*
 * Mutable holder for three public ints, with no behaviour of its own.
 */
package unnamed;

public final class Triple
{
    public int first;
    
    public int second;
    
    public int third;
    
    public Triple()
    {

    }
}
