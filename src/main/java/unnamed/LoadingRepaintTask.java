package unnamed;

import java.util.TimerTask;

/**
 * Timer task that repaints the owner of the given loading indicator each time the timer fires.
 */
final class LoadingRepaintTask extends TimerTask {
	/**
	 * The loading indicator whose owner is repainted.
	 */
	private final LoadingIndicator indicator;

	/**
	 * Creates a new instance.
	 * 
	 * @param aIndicator the loading indicator whose owner should be repainted.
	 */
	LoadingRepaintTask(final LoadingIndicator aIndicator) {
		super();
		this.indicator = aIndicator;
	}
	
	/**
	 * Repaints the owner of the loading indicator.
	 */
	public final void run() {
		LoadingIndicator.getOwner(this.indicator).repaint();
	}

}
