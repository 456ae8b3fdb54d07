package com.melreno.bramble.monitor.api.interfaces;

import java.util.Date;
import java.util.Vector;

/**
 * Callbacks of an IPC session: the answers to its requests arrive here as messages come in.
 */
public interface INotificationManagerListener {
    /** The server shut down or stopped answering; the session reconnects later. */
    void disconnected();

    /** Ids of the sources registered at the server. */
    void sourcesRetrieved(Vector ids);

    /** Ids of the sinks registered at the server. */
    void sinksRetrieved(Vector ids);

    /** The server cannot tell the changes since the given time. */
    void changesSinceNotAvailable(int count, Date timestamp);

    /** Change records (IChangeRecord) of an answer; count is the answer's total. */
    void changesSinceRetrieved(Vector records, int count);

    /** An answer of count records starts; timestamp is the time it was taken at. */
    void changesAvailableFrom(int count, Date timestamp);
}
