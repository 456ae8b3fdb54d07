package unnamed;

import java.util.Enumeration;

import javax.microedition.midlet.MIDlet;

final class NotifyingTask extends ValidatedTextField {

    NotifyingTask(MIDlet owner, String icon) {
        super(owner, icon, 0, true, 10);
    }

    /**
     * Calls onSelectionChanged on each registered ComponentListener; with no listener collection, nothing
     * happens.
     */
    protected final void fireHide() {
        /* Notify component listeners. */
        if (((Component) this).componentListeners != null) {
            Enumeration e = ((Component) this).componentListeners.elements();
            while (e.hasMoreElements()) {
                ComponentListener cl = (ComponentListener) e.nextElement();
                cl.onSelectionChanged(this);
            }
        } 
    }
}
