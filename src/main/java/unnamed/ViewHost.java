package unnamed;

/**
 * Holds the view that a ViewRefreshTask resizes and repaints on the display thread.
 */
final class ViewHost {

	private final Component view;

	ViewHost(Component view) {
		this.view = view;
	}

	static Component getView(ViewHost host) {
		return host.view;
	}
}
