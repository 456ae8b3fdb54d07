/*
 * Represents a numbered, named observable item that reports its own changes straight to its
 * IObserver. Setting an int value, enabling or disabling each build an update message carrying
 * this item's id and pass it to the observer at once. The notifier only goes to the superclass
 * constructor.
 */
package unnamed;

import com.melreno.bramble.monitor.api.interfaces.INotificationManager;
import com.melreno.bramble.monitor.api.interfaces.IObserver;
import com.melreno.bramble.monitor.api.messages.UpdateBoolean;
import com.melreno.bramble.monitor.api.messages.UpdateInt;

public final class ObservedProperty extends ObservableItem {
    private IObserver m_observer;

    public ObservedProperty(String name, Integer id, INotificationManager notifier, IObserver observer) {
        super(id, name, notifier);
        m_observer = observer;
    }

    public void setIntValue(int value) {
        UpdateInt message = MessageFactory.createUpdateInt(this.getId(), 0x1, value);
        m_observer.onIntUpdate(message);
    }

    public void enable() {
        // enable() and disable() differ only in the boolean they send, so the observer sees true
        // or false for the same id and flag.
        UpdateBoolean message = MessageFactory.createUpdateBoolean(this.getId(), 0x1, true);
        m_observer.onBooleanUpdate(message);
    }

    public void disable() {
        UpdateBoolean message = MessageFactory.createUpdateBoolean(this.getId(), 0x1, false);
        m_observer.onBooleanUpdate(message);
    }
}
