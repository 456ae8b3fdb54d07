package unnamed;

final class ExitThread extends Thread {
    ExitThread(String name) {
        super(name);
    }

    public final void run() {
        // Holds the controller lock for the whole shutdown. The exit flag is set, the runner
        // stopped and resources closed before the MIDlet is destroyed.
        synchronized (AppController.getLock()) {
            AppController.setExitFlag(true);
            AppController.getRunner(AppController.getInstance()).stop();
            AppController.closeResources(AppController.getInstance());
            AppController.getMidlet(AppController.getInstance()).notifyDestroyed();
        }
    }
}
