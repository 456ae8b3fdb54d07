/*
 * Command listener for an OptionsController screen. The owner's close command marks it confirmed
 * and switches the app to screen 2, while its cancel command only marks it confirmed. Commands are
 * matched by identity, so any other command is ignored.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

final class PimDeleteCommandHandler implements CommandListener {
   private final OptionsController owner;

   PimDeleteCommandHandler(OptionsController owner) {
      this.owner = owner;
   }

   public final void commandAction(Command command, Displayable displayable) {
      if(command == OptionsController.getCloseCommand(this.owner)) {
         OptionsController.setConfirmed(this.owner, true);
         AppController.showScreen(2);
      } else if(command == OptionsController.getCancelCommand(this.owner)) {
         OptionsController.setConfirmed(this.owner, true);
      }

   }
}
