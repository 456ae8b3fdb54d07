package unnamed;

import javax.microedition.pim.PIMItem;

/**
 * Compares two PIM fields against each other.
 */
public final class FieldComparator implements Comparator {
   private int field;
   
   /**
    * Creates a <code>FieldComparator</code>.
    * @param field field for comparator
    */
   public FieldComparator(final int field) {
      this.field = field;
   }
   
   /**
    * Compares the first string value of the field of a PIM item with another.
    * @param p1 The first PIM item to compare.
    * @param p2 The second PIM item to compare.
    * @return int The first parameter is less than, equal to, or greater than the second, respectively (-1, 0, 1).
    */
   public final int compare (final Object p1, final Object p2) {
      // Uses value index 0 of the field, so both items must hold a string there. The order is
      // String.compareTo, which is case-sensitive, normalized to -1, 0 or 1.
      final PIMItem i1 = (PIMItem) p1;
      final PIMItem i2 = (PIMItem) p2;
      final int v1 = i1.getString( this.field, 0 ).compareTo( i2.getString( this.field, 0 ) );
      
      if (v1 == 0) {
         return 0;
      } else if (v1 < 0) {         
         return -1;
      }
      
      return 1;
   }
}
