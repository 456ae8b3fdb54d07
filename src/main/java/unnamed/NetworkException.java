/*
 * Carries a network failure as an unchecked exception that either wraps an I/O error or reports a
 * server status code. Status-code failures are counted in a static counter that callers can read
 * and reset.
 */
package unnamed;

import java.io.IOException;

/**
 * Used to throw low level network problems up to the application logic.
 */
public final class NetworkException extends RuntimeException {
	    
    public NetworkException(IOException ex)
    {
    	super(ex.toString());
    	this.isIoFailure = true;
    	this.ioException = ex;
    }
    
    public NetworkException(String message, int statusCode) {
    	// message must not be null, since toString is called on it; only this constructor
    	// increments the error count.
    	super(message.toString());
    	this.isIoFailure = false;
    	this.ioException = null;
    	this.statusCode = statusCode;
    	NetworkException.errorCount++;
    }

    public final boolean isIoFailure() {
    	return this.isIoFailure;
    }
    
    public final IOException getIoException()
    {
        return this.ioException;
    }
    
    public final int getStatusCode() {
    	return this.statusCode;
    }
    
    // Members
	private boolean isIoFailure;
    private IOException ioException;
    /**
     * Stays -1 for I/O failures, which never set a code.
     */
    private int statusCode = -1;
    
    private static int errorCount = 0;
        
    public static int getErrorCount() {
    	return NetworkException.errorCount;
    }
    
	public static void resetErrorCount() {
		NetworkException.errorCount = 0;
	}
}
