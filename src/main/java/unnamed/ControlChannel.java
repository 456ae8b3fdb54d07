package unnamed;

import com.melreno.bramble.monitor.api.messages.Authenticate;
import com.melreno.bramble.monitor.api.messages.Message;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The IPC server's command channel: a record store the server creates under its host name, into
 * which a client posts its credentials and its channel requests.
 */
public final class ControlChannel extends RecordChannel {
    public ControlChannel(String host) {
        super(host, false);
    }

    /**
     * Connects to the server's command channel, which must exist (error type 8 otherwise), and
     * posts the credentials.
     */
    public final void authenticate(String user, String password) throws SyncErrorException {
        try {
            super.store = RecordStore.openRecordStore(super.recordStoreName, super.durable);
        } catch (RecordStoreException e) {
            throw new SyncErrorException(8);
        }
        transmit(new Authenticate(super.recordStoreName, user, password.getBytes()));
    }

    /**
     * Posts the message stamped with the given sequence number.
     */
    public final void send(Message m, int sequence) throws SyncErrorException {
        setSequence(sequence);
        transmit(m);
    }
}
