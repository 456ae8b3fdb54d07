/*
 * Base for PIM-backed collections. It keeps the changesSince time persisted as a millisecond
 * string in the "ChangesSince" key store, holds the current change fetcher, and forwards pause,
 * resume and device-state changes to that fetcher when one exists.
 */
package unnamed;

import java.util.Date;

public abstract class SyncCollectionBase extends AbstractSyncCollection 
    {
    
    protected Date changesSince;
    protected GenericKeyStore2 changesSinceStore = new GenericKeyStore2("ChangesSince");
    protected PIMListStore changeFetcher = null;
    protected boolean restricted = false;    
    
    
    public SyncCollectionBase(SyncCollection collection, AirSyncService server)
        {
        super(collection, server);
        
        // An empty stored value means no time was saved yet, so the current time is stored. Every
        // subclass reads the same "ChangesSince" store.
        String changesSinceDateTicks = this.changesSinceStore.getKey();
        if (changesSinceDateTicks.equals(""))
            {
            this.changesSince = new Date();
            this.changesSinceStore.setKey(String.valueOf(this.changesSince.getTime()));
            }
        else
            {
            this.changesSince = new Date(Long.parseLong(changesSinceDateTicks));
            }
        }
    
    
    public final void pause()
        {
        super.pause();
        
    
        if (this.changeFetcher != null)
            this.changeFetcher.pause();
        }
    
    public void resume()
        {
        super.resume();
        
        if (this.changeFetcher != null)
            this.changeFetcher.resume();
        }
    
    public final void onStateChange(boolean safetyLock)
        {
        this.restricted = safetyLock;
        if (this.changeFetcher != null)
            this.changeFetcher.setDeviceActive(safetyLock);
        }
    }
