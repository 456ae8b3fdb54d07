package unnamed;

final class InboxRefreshTask
    implements Runnable {

    private final AppController controller;

    private final boolean notifyUser;

    private final IdentifiedRecord folderToUpdate;

    InboxRefreshTask( AppController controller, boolean shouldNotify, IdentifiedRecord folder ) {
        this.controller = controller;
        this.notifyUser = shouldNotify;
        this.folderToUpdate = folder;
    }

    /**
     * The folder view and message list are updated only when present.
     */
    public void run() {
        if( AppController.folderViewOf( controller ) != null ) {
            IdentifiedRecord inboxFolderId = null;
            try {
                // Store errors are logged and end the run early. The message list and status are
                // then not updated either.
                inboxFolderId = AppController.syncManagerOf( controller ).getStore().getFolderTree().findInbox( 2 ); 
            } catch( StoreException2 ite ) {
                //This shouldent ever happen, but if it does, it exits
                AppLog.logError( "Error getting folder id for inbox from folder tree. " + ite.toString() );
                return;
            } catch( SerializationException2 re ) {
                //This shouldent ever happen, but if it does, it exits
                AppLog.logError( "Error getting folder id for inbox from folder tree. " + re.toString() );
                return;
            }
            // The new-mail alert needs all of these: idle listener not pending, notifyUser set,
            // alerts allowed and enabled, and the updated folder being the inbox. Otherwise only a
            // folder update is sent. callSerially runs the alert task on the UI event thread.
            if( !DeviceInfo.getIdleListener().isPending() && notifyUser && AppController.isAlertAllowed() && 
                AppController.getConfig().settings.alertOnNewMail &&
                inboxFolderId.equals( folderToUpdate ) ) {
                // just update the checker and alert the user
                AppController.folderViewOf( controller ).newMailArrived( folderToUpdate );
                ( ( GameCanvasHost )AppController.getCanvasHost() ).getDisplay().callSerially( new NewMessagesTask() );
            } else {
                AppController.folderViewOf( controller ).folderUpdated( folderToUpdate );
            }
        }
        if( AppController.messageListOf( controller ) != null ) {
            AppController.messageListOf( controller ).folderUpdated( folderToUpdate );
        }
        // Without notifyUser, the status refresh below is skipped.
        if( !notifyUser ) {
            // No longer active so just exit;
            return;
        }
        // The status is refreshed unless currentState is 10.
        if( AppController.currentState != 10 ) {
            AppController.updateStatus();
        }
    }
}
