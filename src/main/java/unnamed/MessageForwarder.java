package unnamed;

import com.melreno.bramble.monitor.api.messages.OneWay;

final class MessageForwarder implements ResultListener {

    private final IpcChannel owner;
    
    MessageForwarder(IpcChannel owner) {
        this.owner = owner;
    }
    
    /**
     * Completions without a "message" property are ignored; nothing is dispatched for them.
     */
    public void handleResult(Completion result) {
        OneWay message = (OneWay)result.getProperty("message");
        if( message != null) {
            IpcChannel.dispatch(owner, message);
        }
    }

}
