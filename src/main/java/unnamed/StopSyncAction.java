package unnamed;

final class StopSyncAction
    implements TaskHandler {

    public final void handle( SettingsStore info ) {
        // Does nothing when no idle listener is registered.
        if( DeviceInfo.getIdleListener() != null ) //make sure that there is an idle listener to stop
        {
            DeviceInfo.getIdleListener().stop();
        }
    }
}
