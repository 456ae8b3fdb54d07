package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

final class LogoutCommandListener implements CommandListener
{
    private final Command logoutCommand;
    private final PopupDialog popup;
    
    LogoutCommandListener(final Command c, final PopupDialog s) {
        this.logoutCommand = c;
        this.popup = s;
    }
    
    /**
     * Only the cancel command cancels the lookup rebuild. Every command still hides the popup,
     * resets scrolling, drops the popup's command listener, clears the device-active ignore flag
     * and re-enters the current state.
     */
    public final void commandAction(final Command c, final Displayable s) {
        if (c == this.logoutCommand) {
            AppController.getSyncService().getSyncRequest().cancelCurrentRebuild();
        }
        this.popup.hide();
        PopupDialog.resetScroll();
        AppController.getCanvas().removePopUpCommandListener();
        DeviceInfo.setIgnoreDeviceActive(false);
        AppController.setState(AppController.currentState);
    }
}
