/*
 * Wipes the application's data and exits: under the controller lock it stops sync, clears PIM
 * lists, closes everything, and deletes every record store except wipeInProgress. It then runs
 * AirSyncService.runTask with the given arguments, removes wipeInProgress and destroys the MIDlet.
 * With onlyActive set, the event list is cleared only if the type 2 collection exists and is
 * active, and the contact list only for type 1; otherwise both lists are cleared. Each step
 * swallows its own exception so the rest still run.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

final class WipeThread extends Thread {
    private final boolean  onlyActive;
    private final Object[] args;

    WipeThread(final String name, final boolean activeOnly, final Object[] results) {
        super(name);
        this.onlyActive = activeOnly;
        this.args = results;
    }

    public final void run() {
        synchronized (AppController.getLock()) {
            // Unlike ExitThread, the exit flag is set to false here.
            AppController.setExitFlag(false);
            AppController.syncServiceOf(AppController.getInstance()).stop();
            if (onlyActive) {
                if (AppController.getAppData().config.findCollectionByType(2) != null && AppController.getAppData().config.findCollectionByType(2).isActive()) {
                    try {
                        PimUtil.deleteItems(AppController.eventListOf(AppController.getInstance()), null);
                    } catch (Exception ignore) {
                        //  best effort
                    }
                }
                if (AppController.getAppData().config.findCollectionByType(1) != null && AppController.getAppData().config.findCollectionByType(1).isActive()) {
                    try {
                        PimUtil.deleteItems(AppController.contactListOf(AppController.getInstance()), null);
                    } catch (Exception ignore) {
                        //  best effort
                    }
                }
            } else {
                try {
                    PimUtil.deleteItems(AppController.eventListOf(AppController.getInstance()), null);
                } catch (Exception ignore) {
                    //  best effort
                }
                try {
                    PimUtil.deleteItems(AppController.contactListOf(AppController.getInstance()), null);
                } catch (Exception ignore) {
                    //  best effort
                }
            }

            AppController.closeAll(AppController.getInstance());

            // wipeInProgress is skipped in this loop and removed only after runTask, so it stays
            // in place while the wipe work runs.
            String stores[] = RecordStore.listRecordStores();
            for (int i=0; i<stores.length; i++) {
                if (!stores[i].equals("wipeInProgress")) {
                    try {
                        // Each store is closed before it is deleted; a failure in either step
                        // skips only that step for that store.
                        AppController.closeStoreFully(stores[i]);
                    } catch (Exception e) {
                        //  best effort
                    }
                    try {
                        RecordStore.deleteRecordStore(stores[i]);
                    } catch (Exception e) {
                        //  best effort
                    }
                }
            }

            AirSyncService.runTask(args);

            try {
                AppController.closeStoreFully("wipeInProgress");
            } catch (Exception e) {
                //  best effort
            }
            try {
                RecordStore.deleteRecordStore("wipeInProgress");
            } catch (Exception e) {
                //  best effort
            }
            // Reached even if some deletions failed, since every failure above is swallowed.
            AppController.midletOf(AppController.getInstance()).notifyDestroyed();
        }
    }
}
