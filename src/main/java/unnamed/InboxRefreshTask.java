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
     * The inbox and the folder list are updated only when present.
     */
    public void run() {
        if( AppController.inboxOf( controller ) != null ) {
            IdentifiedRecord inboxFolderId = null;
            try {
                // Store errors are logged and end the run early. The message list and status are
                // then not updated either.
                inboxFolderId = AppController.syncServiceOf( controller ).getFolderCollection().getFolderStore().findInbox( 2 ); 
            } catch( DataStoreException ite ) {
                //This shouldent ever happen, but if it does, it exits
                AppLog.logError( "Error getting folder id for inbox from folder tree. " + ite.toString() );
                return;
            } catch( RecordSerializationException re ) {
                //This shouldent ever happen, but if it does, it exits
                AppLog.logError( "Error getting folder id for inbox from folder tree. " + re.toString() );
                return;
            }
            // The new-mail alert needs all of these: idle listener not pending, notifyUser set,
            // alerts left to this app (no monitor link up) and enabled, and the updated folder being
            // the inbox. Otherwise only a folder update is sent. callSerially runs the alert task on
            // the UI event thread.
            if( !DeviceInfo.getIdleListener().isPending() && notifyUser && !DeviceInfo.getIdleListener().isEnabled() && 
                ( AppController.getAppData().config.newMessageAlertMethod != 1 || AppController.getAppData().config.showInboxOnNewMessage ) &&
                inboxFolderId.equals( folderToUpdate ) ) {
                // just update the checker and alert the user
                AppController.inboxOf( controller ).onFolderUpdated( folderToUpdate );
                ( ( GameCanvasHost )AppController.getCanvasHost() ).getDisplay().callSerially( new NewMessagesTask() );
            } else {
                AppController.inboxOf( controller ).onFolderUpdated( folderToUpdate );
            }
        }
        if( AppController.contactScreenOf( controller ) != null ) {
            AppController.contactScreenOf( controller ).folderUpdated( folderToUpdate );
        }
        // Without notifyUser, the status refresh below is skipped.
        if( !notifyUser ) {
            // No longer active so just exit;
            return;
        }
        // The unread count is passed on to the monitor again unless currentState is 10.
        if( AppController.currentState != 10 && DeviceInfo.getIdleListener() != null ) {
            DeviceInfo.getIdleListener().refresh();
        }
    }
}
