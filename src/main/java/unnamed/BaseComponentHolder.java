package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A screen that keeps a list of listeners and signals them to start and
 * stop.
 */
public abstract class BaseComponentHolder
    extends TitleScreen {

    /**
     * Listeners are kept in registration order and started and stopped in that order.
     */
    private Vector components = new Vector();

    /**
     * Creates a new instance of the container. 
     * 
     * @param canvas The parent canvas
     */
    public BaseComponentHolder( GameCanvasHost canvas ) {
        super( canvas );
    }

    /**
     * Adds the given object to the components list. This list is all of the items that 
     * need a lifecycle of their own. All of these components must be a Listener.
     * 
     * @param c The component to add
     */
    public final void register( Listener c ) {
        // There is no duplicate check. A listener registered twice is started and stopped twice.
        components.addElement( c );
    }

    /**
     * Same effect as register.
     */
    public final void addListener( Listener c ) {
        components.addElement( c );
    }

    /**
     * Registers the controller for the lifecycle of this screen, like register.
     */
    public final void setController( Listener c ) {
        register( c );
    }

    /**
     * Drops one registration of the given listener.
     */
    public final void removeListener( Listener c ) {
        components.removeElement( c );
    }

    /**
     * Override to signal this class to perform some action as part of a layout
     * change.
     */
    public abstract void layoutContent();

    /**
     * Signals all listeners to start.
     */
    protected final void startComponents() {
        Object o = null;
        for( Enumeration e = components.elements(); e.hasMoreElements(); ) {
            o = e.nextElement();
            // Only Listeners can be added, so this test only skips null entries.
            if( o instanceof Listener ) {
                ( ( Listener )o ).onStart();
            }
        }
    }

    /**
     * Signals all listeners to stop.
     */
    protected final void stopComponents() {
        Object o = null;
        for( Enumeration e = components.elements(); e.hasMoreElements(); ) {
            o = e.nextElement();
            if( o instanceof Listener ) {
                ( ( Listener )o ).onStop();
            }
        }
    }
}
