package unnamed;

/**
 * Exception carrying the parameters of a request.
 */
public final class RequestException extends RuntimeException {
  /**
   * The parameters of the request
   */
  public Object[] payload = null;

  /**
   * Construct a request exception
   */
  public RequestException(Object[] payload) {
    // Exception gets no message, so the request is available only through payload.
    this.payload = payload;
  }
}
