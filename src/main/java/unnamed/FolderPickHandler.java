/*
 * Handles a folder choice for a MessageViewer. A non-null folder other than the message's own
 * becomes the inbox target and fires the viewer's previous command. Closing shows screen 14.
 */
package unnamed;

final class FolderPickHandler implements EventListener {
	
	private final MessageViewer screen;
	
	FolderPickHandler(MessageViewer screen) {
		this.screen = screen;
	}
	public final void onEvent(IdentifiedRecord record) {
		
		if (record != null && !record.equals(MessageViewer.getMessage(screen).getFolder())) {
			
			AppController.getInboxScreen().setTargetFolder(record);
			screen.commandAction(MessageViewer.getPreviousCommand(screen), null);
			
		}
		
	}
	public final void onClosed() {
		AppController.showScreen(14);
	}
}
