package unnamed;

/**
 *
 * Special case for when we want holds to work with a time requirement.
 *
 */

final class TimedInputStateMachine extends InputStateMachine {

	private long lastTimedTapTime = 0;

	protected final boolean dispatchEvent(int event) {

		long time = System.currentTimeMillis();

		// Store the time of the latest event 11.
		if (event == 11) {
			lastTimedTapTime = System.currentTimeMillis();
		}

		// In state 2, drop event 12 when it arrives more than
		// 250 ms after the last event 11.
		if (state == 2 &&
			event == 12) {
			// For example, with event 11 at 1000 ms, event 12 at 1300 is dropped and the state
			// stays 2.
			if (time - lastTimedTapTime > 250) {
				return false;
			}
		}

		// Call the lower layers to process the event
		return super.dispatchEvent(event);
	}
}
