/*
 * Plain mutable record of width, height, depth, a span defaulting to 1, and an owner.
 */
package unnamed;

final class LayoutMetrics
{
	public int width;
	public int height;
	public int depth;
	public int span = 1;
	BlockBox2 owner;

	LayoutMetrics() { }
}
