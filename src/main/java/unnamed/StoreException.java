package unnamed;

/**
 * Subtype of StoreException3, so catch blocks for StoreException3 also catch it.
 */
public class StoreException extends StoreException3 {
	public StoreException()	{
		super();
	}

	public StoreException(String s)	{
		super(s);
	}
}
