/*
 * Callback interface that receives the HighlightButton whose action fired.
 */
package unnamed;

public interface ActionListener
{
	void actionPerformed(final HighlightButton p0);
}
