/*
 * Exception carrying a message, passing false as the second SyncException argument.
 */
package unnamed;

/**
 * Application specific exceptions.
 * 
 */
public final class TextEntry extends SyncException
{

	public TextEntry(String s)
	{
		super(s, false);
	}
}
