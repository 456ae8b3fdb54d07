/*
 * Produces numbered item labels: each createText or createNamedScope call takes the next value
 * from the ListCounter built in the constructor, adds a dot, and appends it as a TextBlock child.
 */
package unnamed;

/// ///////////////////////////////////////////////////////////////
//
// A block element whose items get a numbered prefix from a
// ListCounter.
//
// /////////////////////////////////////////////////////////////////

public class PrefixedElement
       extends ContainerBox
{
   private ListCounter namer;

   public PrefixedElement( String elname , String prefix )
   {
      super(elname);
      this.namer = ListCounter.of(elname, prefix);
   }

   /**
    * The character data is ignored; the label comes only from the counter.
    */
   public final MarkedBlock createText( String charData )
   {return createNamedScope(null);}

   public final MarkedBlock createNamedScope( String tag )
   {
      String prefix = namer.next(tag)+".";
      TextBlock textle = new TextBlock(prefix);
      children.addElement(textle);
      return(textle);
   }
}
