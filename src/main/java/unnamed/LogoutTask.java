/*
 * Defines a Runnable that switches the application to screen 11 when run.
 */
package unnamed;

final class LogoutTask implements Runnable {
    public final void run() {
        AppController.showScreen(11);
    }
}
