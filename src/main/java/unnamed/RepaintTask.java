/*
 * Refills the server configuration screen from the account settings and repaints it; the only
 * constructor fixes fullRefresh to true.
 */
package unnamed;

final class RepaintTask implements Runnable {
    private final AccountSettings account;
    private final boolean        fullRefresh;
    private final ServerConfigScreen  screen;

    RepaintTask(ServerConfigScreen serverConfigScreen, AccountSettings accountSettings) {
        this.screen = serverConfigScreen;
        this.account = accountSettings;
        this.fullRefresh = true;
    }

    public final void run() {
        screen.populateForm(account, fullRefresh);
        screen.repaint();
    }
}
