/*
 * Handles the reply to a ComposeView confirmation: the dialog's yes command clears the draft flag,
 * sets app state 6 and removes the draft, and any other command sets state 13 and marks the view
 * dirty.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Command listener for the ComposeView.
 */
final class DeleteCommandListener
  implements CommandListener
{
  private final ComposeView owner;

  DeleteCommandListener(ComposeView owner)
  {
    this.owner = owner;
  }

  public final void commandAction(Command command, Displayable displayable)
  {
    if (command == ConfirmDialog.yesCommand) {
      ComposeView.clearDraftFlag(owner);
      AppController.setState(6);

      // The draft is removed from the drafts screen and the message is cleared under the view's
      // lock, so other code holding that lock never sees one step without the other.
      synchronized (ComposeView.lockOf(owner)) {
        AppController.getDraftsScreen().remove(ComposeView.messageOf(owner).getId());
        ComposeView.clearMessage(owner);
      }

    } else {
      AppController.setState(13);
      ComposeView.markDirty(owner);
    }
  }
}
