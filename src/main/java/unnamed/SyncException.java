package unnamed;

/**
 * Unchecked, like the other command failures: the commands pass it up through calls that
 * don't declare it.
 */
public class SyncException extends RuntimeException 
{
	private boolean retryable;
	private int errorCode;
	
	/**
	 * @param reason
	 * @param retryable Whether a retry of the sync might solve the problem.
	 * @param errorCode
	 */
	public SyncException(String reason, boolean retryable, int errorCode) 
	{
		// The code set here stays 0 when the two-argument constructor is used.
		super(reason);
		this.retryable = retryable;
		this.errorCode = errorCode;
	}
	

	/**
	 * @param reason
	 * @param retryable Whether a retry of the sync might solve the problem.
	 */
	public SyncException(String reason, boolean retryable) 
	{
		super(reason);
		// errorCode is left at 0 here.
		this.retryable = retryable;
	}


	public final boolean isRetryable() 
	{
		return retryable;
	}

	public final int getErrorCode() 
	{
		return errorCode;
	}
}
