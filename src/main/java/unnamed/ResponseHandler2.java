package unnamed;

import com.melreno.bramble.monitor.api.messages.Response;

final class ResponseHandler2 implements ResultListener
{
    private final IpcChannel owner;

    ResponseHandler2(IpcChannel owner)
    {
        this.owner = owner;
    }

    public final void handleResult(Completion reply)
    {
        Response response;
        // Replies without a "response" value are ignored. Otherwise the response goes to the
        // owning channel.
        if ((response = (Response) reply.getValue("response")) != null)
        {
            IpcChannel.dispatch(this.owner, response);
        }

    }
}
