package unnamed;

/**
 * A LayoutElement that can be laid out in a container.
 */
public interface Layoutable extends LayoutElement {

   boolean isVisible();

   boolean isSplittable();

   boolean isFloating();

   int getPreferredWidth(RenderState state);

   void onLayoutStart();

   void onLayoutEnd();

   /**
    * LayoutBox packs height and width into the result and returns a negative code when it does not
    * fit.
    */
   int layoutItem(int offset, RenderState state)
         throws RenderCancelledException;

   int paint(
         int offset,
         PaintContext ctx,
         int units,
         int y,
         int c);
}
