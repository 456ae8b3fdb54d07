package unnamed;

// command that hides the lookup popup and cancels the address lookup rebuild
final class LockInactivityCommand extends HighlightButton {
    private final PopupDialog lockScreen;

    LockInactivityCommand(String lbl, PopupDialog lockScreen) {
        super(lbl);
        this.lockScreen = lockScreen;
    }

    // fire event.  hide the popup, drop its command listener, cancel the rebuild
    // and return to the current state.
    protected final void fireAction() {
        lockScreen.hide();
        PopupDialog.resetScroll();

        // the popup no longer takes the commands
        AppController.getCanvas().removePopUpCommandListener();
        // cancel the address lookup rebuild
        AirSyncService service = AppController.getSyncService();
        service.getSyncRequest().cancelCurrentRebuild();

        // reset the state
        DeviceInfo.setIgnoreDeviceActive(false);
        AppController.transitionTo(AppController.currentState);
    } // end fireAction

} // end class LockInactivityCommand
