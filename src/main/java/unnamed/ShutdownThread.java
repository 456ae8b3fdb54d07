package unnamed;

final class ShutdownThread extends Thread {

    ShutdownThread() {
    }


    /**
     * Order: ignore device activity, invalidate the license, then sync, whose licence check asks
     * the server again and tells the listeners the version.
     */
    public final void run() {
        DeviceInfo.setIgnoreDeviceActive(true); 

        LicenseManager.invalidateLicense(); 

        AppController.syncCollections(false); 
    } 
}
