/*
 * Reports progress for a PimDeleteThread working through one PIMList: cancellation is read from
 * the owner's controller through OptionsController.isConfirmed, and progress lines and messages
 * replace the text of the owner's dialog.
 */
package unnamed;

import javax.microedition.pim.PIMList;

final class DeleteProgressListener implements ProgressListener {

	private final PimDeleteThread owner;
	private final PIMList pimList;

	DeleteProgressListener(PimDeleteThread poThis, PIMList poPimList) {
		owner = poThis;
		pimList = poPimList;
	}

	public boolean isCancelled() {
		return OptionsController.isConfirmed(PimDeleteThread.getController(owner));
	}

	public void updateProgress(int piCurrent, int piTotal) {
		PimDeleteThread.getDialog(owner).setText("Deleting item " + piCurrent + " of " + piTotal + " from " + pimList.getName() + "\nPlease do not close the application.");
	}

	public void showMessage(String s) {
		PimDeleteThread.getDialog(owner).setText(s);
	}
}
