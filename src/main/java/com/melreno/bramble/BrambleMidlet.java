package com.melreno.bramble;

import javax.microedition.midlet.MIDlet;

import unnamed.AirSyncService;
import unnamed.AppController;
import unnamed.ConfigStore;

/**
 * The MIDlet the JAD names. The first start hands the stored configuration and the sync service
 * to the controller; later starts resume it, and destroyApp goes through the controller's exit.
 */
public class BrambleMidlet extends MIDlet {

    private boolean started;

    protected void startApp() {
        if (started) {
            AppController.resume();
            return;
        }
        started = true;
        AppController.init(this, new AirSyncService(), new ConfigStore());
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        AppController.exit();
    }
}
