package com.melreno.bramble.monitor.api;

import com.melreno.bramble.monitor.api.interfaces.IObserver;
import com.melreno.bramble.monitor.api.messages.UpdateBoolean;
import com.melreno.bramble.monitor.api.messages.UpdateInt;
import com.melreno.bramble.monitor.api.messages.UpdateString;
import com.melreno.bramble.monitor.api.storage.MSerializable;

/**
 * Observer whose update callbacks accept every update and do nothing; equality rests on the
 * numeric id alone.
 */
public class ProxyObserver extends Proxy implements IObserver, MSerializable {
    /** Equal to any IObserver with the same id. */
    public boolean equals(Object o) {
        if (o instanceof IObserver) {
            // Compares int values, so distinct Integer objects holding the same id match; both ids
            // must be non-null.
            if ( ((IObserver)o).getId().intValue()==getId().intValue() ) {
                return true;
            }
            return false;
        }
        return false;
    }

    /** Allow ProxyObserver to set its own Id. */
    public final void setId(Integer id) {
        this.id = id;
    }

    /** Callback for incoming Integer updates; always returns true. */
    public final boolean onIntUpdate(UpdateInt u) { return true; }

    /** Callback for incoming Boolean updates; always returns true. */
    public final boolean onBooleanUpdate(UpdateBoolean u) { return true; }

    /** Callback for incoming String updates; always returns true. */
    public final boolean onStringUpdate(UpdateString u) { return true; }
}
