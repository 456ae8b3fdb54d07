/*
 * Routes commands chosen on a file attachment item. "Save" sets up the shared folder browser in
 * mode 1, makes the controller's message viewer its pick listener and shows view 40, so the
 * download starts once a folder is picked. "Open" starts a download straight to the configured
 * download path. Showing or hiding the list both return to view 14.
 */
package unnamed;

import javax.microedition.lcdui.Command;

final class AttachmentCommandListener implements ItemListListener 
{
	private final AppController controller;

	AttachmentCommandListener(AppController controller) 
	{
		this.controller = controller;
	}

	public final void onCommand(Object source, Command cmd) 
	{
		FileAttachment attachment = (FileAttachment) source;

		// Commands are matched by label text, so a label that is neither "Save" nor "Open" does
		// nothing.
		if (cmd.getLabel().equals("Save")) 
		{
			FolderBrowser browser = AppController.getFolderBrowser();
			browser.setMode(1);
			browser.setTitle("Download Attachment");
			// The message viewer must be a PathPickListener, or this cast throws
			// ClassCastException.
			browser.setPickListener((PathPickListener) AppController.messageViewerOf(controller));
			AppController.showView(40);
		}
		else 
		{
			if (cmd.getLabel().equals("Open")) 
			{
				AppController.messageViewerOf(controller).startAttachmentDownload(AppController.getAppData().config.downloadPath, true, attachment);
			}
		}
	}

	public final void onShow() 
	{
		AppController.showView(14);
	}

	public final void onHide() 
	{
		AppController.showView(14);
	}
}
