package com.melreno.bramble.monitor.api.interfaces;

/**
 * Source of typed updates, the counterpart of IObserver; known to the other side by id and name.
 */
public interface IObservable {
    Integer getId();
    String getName();
    /**
     * Ids are handed out when the source is registered, so they are settable after creation.
     */
    void setId(Integer id);
}
