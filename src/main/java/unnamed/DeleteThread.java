package unnamed;

import javax.microedition.pim.PIMList;

/**
 * Deletes every item of one PIM list for a DeleteItemsAction, then resets that action's
 * collection so it syncs again from the server, and finally hides the progress dialog.
 */
final class DeleteThread extends Thread {
	private final DeleteItemsAction action;
	private final PIMList pimList;
	private final PopupDialog dialog;

	DeleteThread(DeleteItemsAction action, PIMList pimList, PopupDialog dialog) {
		this.action = action;
		this.pimList = pimList;
		this.dialog = dialog;
	}

	public final void run() {
		try {
			PimUtil.deleteItems(pimList, null);
			AppController.resetCollection(DeleteItemsAction.getSettings(action));
		} catch (Exception e) {
			AppLog.logErrorWithThrowable("Exception deleting existing PIM items", e);
		} finally {
			dialog.hide();
		}
	}
}
