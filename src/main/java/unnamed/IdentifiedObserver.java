/*
 * Base for observers of integer, boolean and string updates. Each observer carries a mutable
 * numeric id and a fixed name, and subclasses supply the three update handlers, each returning a
 * boolean.
 */
package unnamed;

import com.melreno.bramble.monitor.api.interfaces.IObserver;
import com.melreno.bramble.monitor.api.messages.UpdateBoolean;
import com.melreno.bramble.monitor.api.messages.UpdateInt;
import com.melreno.bramble.monitor.api.messages.UpdateString;

import java.util.Vector;

public abstract class IdentifiedObserver implements IObserver {
    private Integer observerId;

    private String name;

    public IdentifiedObserver(Integer id, String name) {
        observerId = id;
        this.name = name;

        Vector links = new Vector();
    }

    public boolean equals( Object obj )
    {
        // Equality looks only at the id's int value. Any IObserver with the same number counts as
        // equal, whatever its class or name, and a non-IObserver or null argument gives false.
        if (obj instanceof IObserver) {
            if ( ((IObserver) obj).getId().intValue() == this.observerId
                    .intValue() ) return true;

            return false;
        }
        return false;
    }

    /**
     * Changing the id also changes which observers this one equals.
     */
    public final void setId( Integer id )
    {
        observerId = id;
    }

    public final Integer getId()
    {
        return observerId;
    }

    public final String getName()
    {
        return name;
    }

    public abstract boolean onIntUpdate(UpdateInt update);

    public abstract boolean onBooleanUpdate(UpdateBoolean update);

    public abstract boolean onStringUpdate(UpdateString update);
}
