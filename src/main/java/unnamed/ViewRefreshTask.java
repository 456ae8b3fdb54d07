/*
 * A Runnable that makes the owner's view recompute its preferred size, then repaint.
 */
package unnamed;

final class ViewRefreshTask implements Runnable {

	private final ViewHost owner;

	ViewRefreshTask(ViewHost owner) {
		this.owner = owner;
	}

	public final void run() {
		ViewHost.getView(owner).requestPreferredSize();
		ViewHost.getView(owner).repaint();
	}

}
