package unnamed;

// command that hides the lock screen and resets session, sync request and state
final class LockInactivityCommand extends HighlightButton {
    private final PopupDialog lockScreen;

    LockInactivityCommand(String lbl, PopupDialog lockScreen) {
        super(lbl);
        this.lockScreen = lockScreen;
    }

    // fire event.  hide the lock screen, clear the session, cancel the sync request
    // and return to the current state.
    protected final void fireAction() {
        lockScreen.hide();
        PopupDialog.resetScroll();

        // get rid of the authenticated session
        AppController.getCanvas().removePopUpCommandListener();
        // cancel the sync request of the active account
        AirSyncService service = AppController.getSyncService();
        service.getSyncRequest().cancelCurrentRebuild();

        // reset the state
        DeviceInfo.setIgnoreDeviceActive(false);
        AppController.transitionTo(AppController.currentState);
    } // end fireAction

} // end class LockInactivityCommand
