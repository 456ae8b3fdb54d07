package unnamed;

final class ThreadInterruptTask implements TaskHandler {

    public final void handle(SettingsStore settings) {
        
        // Look up the flag, then interrupt the stored thread
        settings.getObject("Flag", null);        
        // Requires a Thread under "Thread"; otherwise the cast or interrupt throws.
        Thread thread = (Thread)settings.getObject("Thread", null);

        thread.interrupt();
    }
}
