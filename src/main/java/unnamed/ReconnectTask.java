package unnamed;

/**
 * Scheduled after a lost or failed connection: reconnects the session unless it was closed
 * meanwhile.
 */
final class ReconnectTask implements ResultListener {
    private final IpcSession session;

    ReconnectTask(IpcSession session) {
        this.session = session;
    }

    public final void handleResult(SettingsStore completion) {
        if (!IpcSession.isClosed(session)) {
            IpcSession.reconnect(session);
        }
    }
}
