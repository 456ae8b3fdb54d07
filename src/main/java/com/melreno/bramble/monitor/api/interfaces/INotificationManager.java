package com.melreno.bramble.monitor.api.interfaces;

/**
 * Where a source makes itself known so that others can connect to it.
 */
public interface INotificationManager {
    /**
     * Registers the source, giving it an id first when it has none; returns the id, or null when
     * the source could not be registered.
     */
    Integer registerSource(IObservable source);
}
