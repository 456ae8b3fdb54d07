package com.melreno.bramble.monitor.api.interfaces;

import java.util.Date;
import java.util.Vector;

/**
 * Requests a client can make of the IPC server. Answers arrive later, through the session's
 * INotificationManagerListener.
 */
public interface IIPC {
    boolean isConnected();
    void disconnect();
    void sendConnect(IObservable observable, IObserver observer);
    Vector getSinks();
    Vector getSources();
    Integer registerSource(IObservable source);
    Vector changesSince(int soId, Date sinceDate);
}
