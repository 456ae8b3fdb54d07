package unnamed;

final class DeviceIdleAction
    implements TaskHandler {

    private final DeviceInfo deviceManager;

    DeviceIdleAction( DeviceInfo manager ) {
        this.deviceManager = manager;
    }

    /**
     * Reschedules itself on every run under the same key. It waits 300000 ms while the idle
     * listener is still pending. Otherwise it updates idle state from isBusy and checks again
     * after 5000 ms.
     */
    public final void handle( SettingsStore info ) {
        //check to make sure that the last task ran... and it didnt get caught
        if( DeviceInfo.getIdleListener() != null && DeviceInfo.getIdleListener().isPending() ) {
            //if not, wait five more minutes and see if it ran then
            TaskQueue.getInstance().enqueue( "DeviceInfo.startLocalDeviceIdle", this, info, ( - 1000 * 60 * 5 ), 50 );
        } else {
            deviceManager.setIdle( deviceManager.isBusy() );
            //wait 5 seconds for the start of the next one.
            TaskQueue.getInstance().enqueue( "DeviceInfo.startLocalDeviceIdle", this, info, ( - 1000 * 5 ), 50 );
        }
    }
}
