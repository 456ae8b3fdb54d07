/*
 * Takes the "response" object from a reply store and, when it is present, passes it with the
 * owning client to MonitorClient.dispatch; a missing response is ignored.
 */
package unnamed;

import com.melreno.bramble.monitor.api.messages.Response;

final class MonitorResponseHandler implements ResultListener
{
    private final MonitorClient owner;

    MonitorResponseHandler(MonitorClient owner)
    {
        this.owner = owner;
    }

    public final void handleResult(SettingsStore reply)
    {
        Response response;
        if ((response = (Response) reply.getObject("response", null)) != null)
        {
            MonitorClient.dispatch(this.owner, response);
        }

    }
}
