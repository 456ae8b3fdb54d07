/*
 * Handles a task by calling AppController.transitionTo(6), without reading the SettingsStore
 * argument.
 */
package unnamed;

final class CodeListener implements TaskHandler
{
    public final void handle( final SettingsStore ss ) {
        AppController.transitionTo( 6 );
    }
}
