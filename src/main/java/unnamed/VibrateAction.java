package unnamed;

final class VibrateAction
    implements TaskHandler {

    public final void handle( SettingsStore info ) {
        AppController.getDisplay().vibrate( 500 );

        // reschedule the vibrate to finish
        int left = info.getInt( "numberToPerform" );

        // numberToPerform counts the vibrations left. A value of 3 vibrates now and queues two
        // more. The count in the key keeps each queued entry distinct.
        if( left > 1 ) {
            left--;

            info.setInt( "numberToPerform", left );

            //schedule the next vibrate one second on.
            TaskQueue.getInstance().enqueue( "Controller.vibrate" + left, this, info, -500 * 2, 50 );
        }
    }
}
