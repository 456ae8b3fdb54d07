package unnamed;

import com.melreno.bramble.monitor.api.interfaces.INotificationManager;
import com.melreno.bramble.monitor.api.interfaces.IObservable;

/**
 * Observable base with a changeable id and a fixed name, registered through its notifier.
 */
public abstract class ObservableItem implements IObservable {
    private Integer id;

    private String name;

    private INotificationManager notifier;

    public ObservableItem(Integer id, String name, INotificationManager notifier) {
        this.id = id;
        this.name = name;
        this.notifier = notifier;
    }

    public final Integer getId() {
        return id;
    }

    public final String getName() {
        return name;
    }

    public final void setId(Integer id) {
        this.id = id;
    }

    /**
     * Makes the item known through its notifier; returns the id it got, or null.
     */
    public final Integer register() {
        return notifier.registerSource(this);
    }
}
