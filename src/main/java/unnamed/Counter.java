/*
 * Mutable integer holder starting at zero; callers change its count field directly.
 */
package unnamed;

public final class Counter
{
	public int count;

	public Counter()
	{
		this.count = 0;
	}
}
