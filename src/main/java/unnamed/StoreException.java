package unnamed;

/**
 * Subtype of StorageException, so catch blocks for StorageException also catch it.
 */
public class StoreException extends StorageException {
	public StoreException()	{
		super();
	}

	public StoreException(String s)	{
		super(s);
	}
}
