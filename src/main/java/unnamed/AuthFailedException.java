package unnamed;

/**
 * An exception thrown when the client fails to authenticate with the server.
 */
public final class AuthFailedException extends SyncException {
  public AuthFailedException() {
    // Always reports HTTP 401 with a fixed message asking the user to check login details.
    super("Failed to authenticate with server, please check login details.",
        false, ErrorCodes.CODE_HTTP_401.intValue());
  }
}
