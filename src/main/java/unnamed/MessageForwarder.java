/*
 * Takes a result store, reads its "message" entry as a OneWay message and, if present, hands it to
 * MonitorClient.dispatch with the owning client.
 */
package unnamed;

import com.melreno.bramble.monitor.api.messages.OneWay;

final class MessageForwarder implements ResultListener {

    private final MonitorClient owner;
    
    MessageForwarder(MonitorClient owner) {
        this.owner = owner;
    }
    
    public void handleResult(SettingsStore result) {
        OneWay message = (OneWay)result.getObject("message", null);
        if( message != null) {
            MonitorClient.dispatch(owner, message);
        }
    }

}
