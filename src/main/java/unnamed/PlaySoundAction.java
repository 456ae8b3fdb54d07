/*
 * Plays the new-message alert sound. If a player exists and a custom tone path is set and enabled,
 * the player gets the configured volume and loop count and starts. Otherwise the system info sound
 * plays, and the handler requeues itself until the settings' numberToPerform count runs down.
 */
package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.media.Controllable;
import javax.microedition.media.MediaException;
import javax.microedition.media.control.VolumeControl;

final class PlaySoundAction
    implements TaskHandler {

    public final void handle( SettingsStore settings ) {
        // Try to get the prepared media player first
        if( AppController.getPlayer() != null && !StringUtil.isEmpty( AppController.getAppData().config.alertTonePath )
            && AppController.getAppData().config.useCustomAlertTone ) {
            try {
                // The player is realized first because controls can only be fetched from a
                // realized player; a MediaException at any step is only logged.
                AppController.getPlayer().realize();

                // Levels 1 to 6 map to 10, 20, 40, 60, 80 and 100; any other value keeps 40.
                int volume = 40; // by default this is medium, and if
                // something is screwey we will end up
                // here also...
                switch( AppController.getAppData().config.alertVolume ) {
                    case 1: {
                        volume = 10;
                        break;
                    }
                    case 2: {
                        volume = 20;
                        break;
                    }
                    case 3: {
                        volume = 40;
                        break;
                    }
                    case 4: {
                        volume = 60;
                        break;
                    }
                    case 5: {
                        volume = 80;
                        break;
                    }
                    case 6: {
                        volume = 100;
                        break;
                    }
                    default:
                        break;
                }

                // The volume control may be absent, and then the player keeps its own volume.
                VolumeControl volumeC = ( VolumeControl )( ( Controllable )AppController.getPlayer() ).getControl( "VolumeControl" );
                if( volumeC != null ) {
                    volumeC.setLevel( volume );
                }

                AppController.getPlayer().setLoopCount( AppController.getAppData().config.audioCount );

                AppController.getPlayer().prefetch();
                AppController.getPlayer().start();
            } catch( MediaException me ) {
                AppLog.logError( "Invalid media type "+me );
            }
        } else {
            AlertType.INFO.playSound( AppController.getDisplay() );
            // reschedule the sound to finish
            int left = settings.getInt( "numberToPerform" );

            // Each pass lowers the count and requeues the same settings, so a count of 3 plays
            // three sounds and a count of 1 or less plays one.
            if( left > 1 ) {
                left--;

                settings.setInt( "numberToPerform", left );

                //schedule the next sound one second on.
                TaskQueue.getInstance().enqueue( "Controller.playSound" + left, this, settings, -500 * 2, 50 );
            }
        }
    }
}
