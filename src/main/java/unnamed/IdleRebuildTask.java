/*
 * Task-queue handler that runs a lookup rebuild with the stored force flag and always passes false
 * as the idle-rebuild request.
 */
package unnamed;

final class IdleRebuildTask implements TaskHandler {
    private final boolean                 force;
    private final ContactAddressLookup addressLookup;

    IdleRebuildTask(ContactAddressLookup contactAddressLookup, boolean b) {
        this.addressLookup = contactAddressLookup;
        this.force = b;
    }

    public final void handle(SettingsStore parameters) {
        addressLookup.rebuild(force, false);
    }
}
