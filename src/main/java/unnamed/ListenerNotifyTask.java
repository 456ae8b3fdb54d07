/*
 * A Runnable that, when run, reports to one browser's pick listener the parent of the path built
 * from another browser and a component, as a status update.
 */
package unnamed;

/**
 * A private convenience class to do the processing for us
 */
final class ListenerNotifyTask implements Runnable {
    
    private final FolderBrowser listener;
    
    private final Component owner; 
    
    private final FolderBrowser source;
    
    ListenerNotifyTask( FolderBrowser source, FolderBrowser listener, Component owner ) {
        this.source = source;
        this.listener = listener;
        this.owner = owner;
    }
    
    public void run()
    {
        FolderBrowser.getPickListener( listener ).onStatusUpdate( FolderBrowser.parentPath( FolderBrowser.buildPathFor( source, owner ) ) );
    }
    
}
