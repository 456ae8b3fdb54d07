/*
 * Task callback that asks its ContactAddressLookup to schedule an idle rebuild with false,
 * ignoring the settings store passed in.
 */
package unnamed;

final class ShowListener implements TaskHandler
{
    ShowListener( ContactAddressLookup f )
    {
        folder = f;
    }

    public final void handle( SettingsStore settingsStore )
    {
        folder.scheduleIdleRebuild( false );
    }

    private final ContactAddressLookup folder;
}
