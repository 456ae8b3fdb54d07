package unnamed;

import com.melreno.bramble.monitor.api.messages.Request;

/**
 * Forwards the request attached to a result to the
 * given channel.
 */
final class RequestHandler
  implements ResultListener
{
  private final MonitorClient target;

  RequestHandler(MonitorClient channel)
  {
    this.target = channel;
  }

  public final void handleResult(SettingsStore result)
  {
    // A value under this key that is not a Request throws ClassCastException.
    Request request = (Request) result.getObject("request", null);

    // Results with no request are ignored.
    if (request != null) {
      MonitorClient.dispatch(target, request);
    }
  }
}
