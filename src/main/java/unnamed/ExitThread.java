/*
 * Shuts the application down on its own thread: under the controller lock it sets the exit flag,
 * stops sync, closes everything and destroys the MIDlet.
 */
package unnamed;

final class ExitThread extends Thread {
    ExitThread(String name) {
        super(name);
    }

    public final void run() {
        synchronized (AppController.getLock()) {
            AppController.setExitFlag(true);
            AppController.syncServiceOf(AppController.getInstance()).stop();
            AppController.closeAll(AppController.getInstance());
            AppController.midletOf(AppController.getInstance()).notifyDestroyed();
        }
    }
}
