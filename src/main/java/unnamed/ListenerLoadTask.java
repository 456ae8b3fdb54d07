/*
 * A Runnable that, when run, hands one folder browser's pick listener the path built from another
 * browser and a component, as a status update.
 */
package unnamed;

/**
 * A private class to do the processing for us
 */
final class ListenerLoadTask implements Runnable {
    
    private final FolderBrowser listener;
    
    private final Component owner; 
    
    private final FolderBrowser source;
    
    ListenerLoadTask( FolderBrowser source, FolderBrowser listener, Component owner ) {
        this.source = source;
        this.listener = listener;
        this.owner = owner;
    }
    
    public void run()
    {
        FolderBrowser.getPickListener( listener ).onStatusUpdate( FolderBrowser.buildPathFor( source, owner ) );
    }
    
}
