package com.melreno.bramble.monitor.api.interfaces;

import com.melreno.bramble.monitor.api.messages.UpdateBoolean;
import com.melreno.bramble.monitor.api.messages.UpdateInt;
import com.melreno.bramble.monitor.api.messages.UpdateString;

/**
 * Receiver of typed updates; each callback returns a boolean result to the caller.
 */
public interface IObserver {
    String getName();
    Integer getId();
    /**
     * Ids are settable after creation; ProxyObserver equality compares ids only.
     */
    void setId(Integer id);
    boolean equals(Object o);
    String toString();

    /** Callback for incoming Integer updates. */
    boolean onIntUpdate(UpdateInt u);

    /** Callback for incoming Boolean updates. */
    boolean onBooleanUpdate(UpdateBoolean u);

    /** Callback for incoming String updates. */
    boolean onStringUpdate(UpdateString u);
}
