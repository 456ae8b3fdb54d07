/*
 * Compares two objects as Strings and reduces compareTo's result to -1, 0 or 1; for example, "a"
 * against "c" gives -2, which is returned as -1.
 */
package unnamed;

public final class StringComparator 
implements Comparator 
{
	// Comparator implementation ---------------------------------------------

	/* (non-Javadoc)
	 * @see unnamed.Comparator#compare(
	 * 		java.lang.Object,java.lang.Object)
	 */
	public final int compare(
		Object object1, 
		Object object2
	)
	{
		int result;

		int temp = ( (String) object1 ).compareTo( (String) object2 );

		if ( temp == 0 )
		{
			result = 0;
		}
		else if ( temp < 0 )
		{
			result = -1;
		}
		else
		{
			result = 1;
		}

		return result;
	}
}
