package unnamed;

import com.melreno.bramble.monitor.api.messages.Request;

/**
 * Forwards the request attached to a result to the
 * given channel.
 */
final class RequestHandler
  implements ResultListener
{
  private final IpcChannel target;

  RequestHandler(IpcChannel channel)
  {
    this.target = channel;
  }

  public final void handleResult(Completion result)
  {
    // A value under this key that is not a Request throws ClassCastException.
    Request request = (Request) result.ch("request");

    // Results with no request are ignored.
    if (request != null) {
      IpcChannel.dispatch(target, request);
    }
  }
}
