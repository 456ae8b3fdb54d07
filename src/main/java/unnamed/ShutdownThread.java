package unnamed;

final class ShutdownThread extends Thread {

    ShutdownThread() {
    }


    /**
     * Order: ignore device activity, invalidate the license, then terminate the application.
     */
    public final void run() {
        DeviceInfo.setIgnoreDeviceActive(true); 

        LicenseManager.invalidateLicense(); 

        AppController.syncCollections(false); 
    } 
}
