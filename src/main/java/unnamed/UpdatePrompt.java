package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Builds a confirmation dialog registered with the main canvas and fills it with a version
 * message. On any command it returns to the previous screen, and it opens the stored download link
 * only when the yes command was chosen.
 */
public final class UpdatePrompt implements CommandListener {
	private String downloadUrl;
	private ConfirmDialog updateForm;
	
	public final ConfirmDialog getUpdateForm() {
		return this.updateForm;
	}
	
	public UpdatePrompt() { 
		this.updateForm = new ConfirmDialog(AppController.getMainCanvas(), "MailBridge Update");
		((GameCanvasHost)AppController.getMainCanvas()).addPanel(this.updateForm, 12);
	}
	
	public final void showUpdatePrompt(String newVersion, String downloadUrl) {			
		StringBuffer s = new StringBuffer();
		s.append("Version ");
		s.append(newVersion);
		s.append(" of MailBridge is available.\n");
		s.append("Download now?");
		this.updateForm.setMessage(s.toString());
		// Stored for commandAction, so this must run before the user answers.
		this.downloadUrl = downloadUrl;
	}
	
	public final void commandAction(Command c, Displayable s) {
		AppController.transitionToPrevious();
		
		if( c == ConfirmDialog.yesCommand ) {
			AppController.openUrl(downloadUrl);		
		}		
	}
}
