/*
 * Tracks a four-state input sequence driven by integer events and offers each transition to the
 * listeners until one claims it. From any state event 14 returns to state 0; otherwise state 0
 * goes to 1 on event 10, 1 goes to 2 on 11, 2 goes to 3 on 12 or back to 1 on 13, and 3 goes to 2
 * on 11. An event 11 arriving in state 1 within doubleTapWindow ms of the last event 10 is
 * dropped.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public class InputStateMachine {

	protected int state = 0;

	private Hashtable listeners = null;

	// Related to double tap
	private long lastTapTime = 0;
	private int doubleTapWindow = 100;

	public InputStateMachine() {
	}

	public final void addListener(ItemActionListener listener) {

		if (listeners == null) {
			listeners = new Hashtable();
		}
		listeners.put(listener, listener);
	}

	public final void setWindow(int window) {

		state = 0;
		lastTapTime = 0;
		if (window > 0) {
			doubleTapWindow = window;
		}
	}

	protected boolean dispatchEvent(int event) {

		boolean handled = false;
		long time = System.currentTimeMillis();

		// Remember when event 10 arrived
		if (event == 10) {
			lastTapTime = System.currentTimeMillis();
		}

		// Ignore event 11 in state 1 while still inside the window
		if (state == 1 && event == 11) {

			// Example: with a window of 100, event 10 at 1000 ms and event 11 at 1050 ms returns
			// false and stays in state 1; the same event 11 at 1150 ms moves to state 2.
			if (time - lastTapTime < doubleTapWindow) {
				return false;
			}
		}

		int nextState = -1;
		switch (state) {

		case 0:
			switch (event) {
			case 10:
				nextState = 1;
				break;
			case 14:
				nextState = 0;
				break;
			}
			break;
			
		case 1:
			switch (event) {
			case 11:
				nextState = 2;
				break;
			case 14:
				nextState = 0;
				break;
			}
			break;
			
		case 2:
			switch (event) {
			case 12:
				nextState = 3;
				break;
			case 13:
				nextState = 1;
				break;
			case 14:
				nextState = 0;
				break;
			}
			break;
			
		case 3:
			switch (event) {
			case 11:
				nextState = 2;
				break;
			case 14:
				nextState = 0;
				break;
			}
			break;
		}

		// Notify the listeners until one of them handles the event
		if (listeners != null) {

			Enumeration e = listeners.elements();

			while (e.hasMoreElements() && !handled) {

				ItemActionListener listener = (ItemActionListener)e.nextElement();
				// The target state picks which listener check runs; an event with no transition
				// leaves nextState at -1, so no listener is asked and the state stays as it was.
				switch (nextState) {

				case 0:
					if (listener.canOpenMessage()) {
						handled = true;
					}
					break;

				case 1:
					if (listener.canShowMenu()) {
						handled = true;
					}
					break;

				case 2:
					if (listener.canRefresh()) {
						handled = true;
					}
					break;

				case 3:
					if (listener.handleButtonPress(null)) {
						handled = true;
					}
					break;
				}
			}
		}

		// Change state to execute next time something
		// is passed in from the implementing controls
		if (nextState != -1) {
			state = nextState;
		}

		return handled;
	}
}
