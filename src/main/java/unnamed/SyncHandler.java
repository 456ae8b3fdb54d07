/*
 * Drives the sync of one collection and lets another thread pause and resume it. sync sends the
 * collection's name, sync key, id, filter type and pendingItems as a SyncRequest, registers this
 * handler as the request's ItemSink, and keeps the resulting SessionState. fetchEstimate asks the
 * server for an item count that feeds the progress reports. pause and resume only set a state
 * under stateLock. The worker applies that state when it calls canSync, saving pending items on a
 * pause and calling onResumed on a resume.
 */
package unnamed;

import java.util.Vector;

/**
 * Base class for syncing a single collection with the server.
 */
public abstract class SyncHandler implements ItemSink {
    SyncCollection collection;
    SyncClient transport;
    AbstractSyncCollection connection;
    /**
     * Returned by canSync when the handler is not paused.
     */
    boolean moreToSync = false;

    protected Vector pendingItems;
    protected SessionState result;
    
    BidirectionalStore lastSyncKey;

    private int progress = 0;
    /**
     * serverEstimate comes from fetchEstimate; together with pendingCount it gives the total shown
     * in progress reports.
     */
    int serverEstimate = 0;
    int pendingCount = 0;

    AccountSettings settings;

    private Object stateLock = new Object();
    // 0 = active, 1 = request to pause, 2 = paused, 3 = request to resume
    private int state = 0;

    /**
     * state sets the starting pause state and uses the same codes as the state field.
     */
    public SyncHandler(SyncCollection collection, SyncClient transport, AbstractSyncCollection connection, AccountSettings settings, int state) {
        this.collection = collection;
        this.connection = connection;
        this.transport = transport;
        this.settings = settings;
        this.lastSyncKey = collection.getStore();
        this.state = state;
    }

    public abstract void preProcessClientChanges() throws SyncException;

    public abstract int getNewClientChanges();

    public void sync() throws SyncException {
        MethodTrace mt = new MethodTrace("SyncHandler", "sync");
        mt.logEntry();
        try {
            SyncRequest syncRequest = new SyncRequest(this.collection.getName(), this.collection.getSyncKey(), this.collection.getCollectionId(), true, this.pendingItems, this.collection.getFilterType());
            syncRequest.setItemSink(this);

            result = this.transport.parseSyncResponse(syncRequest, this.collection);
        }
        finally {
            mt.exit();
        }
    }

    public abstract void onSyncStart();

    public abstract void releaseClientIds() throws SyncException;

    /**
     * Processes the pending item updates.
     */
    public abstract void applyChanges() throws SyncException;

    /**
     * Puts b's items in front of a's, keeping b's order, and returns a itself, modified, or a new
     * Vector when a is null; a=[x,y] with b=[p,q] becomes [q,x,y] and then [p,q,x,y].
     */
    public static Vector mergeVectors(Vector a, Vector b) {
        if (a == null) {
            a  = new Vector();
        }
        if (b != null) {
            // Insert the items of b at the head of a, keeping their order.
            for (int i = b.size() - 1; i >= 0; i--) {
                a.insertElementAt(b.elementAt(i), 0);
            }
        }
        return a;
    }

    public int fetchEstimate() throws SyncException {
        MethodTrace mt = new MethodTrace("SyncHandler", "getServerEstimate");
        mt.logEntry();
        try {
            GetItemEstimateCommand estimateCommand = new GetItemEstimateCommand(this.collection.getName(), this.collection.getCollectionId(), this.collection.getSyncKey(), this.collection.getFilterType());

            this.transport.runCommand(estimateCommand);

            int status = estimateCommand.getStatusCode();
            // Status 1 is success and the result is the item count; 2, 3 and 4 map to specific
            // collection exceptions, and any other value maps to a SyncException.
            switch (status) {
                case 1:
                    this.serverEstimate = ((Integer)estimateCommand.getResult()).intValue();
                    return this.serverEstimate;

                case 2:
                    throw new InvalidCollectionException(this.collection);

                case 3:
                    throw new CollectionNotInitializedException(this.collection);

                case 4:
                    throw new InvalidSyncKeyException(this.collection);

                default:
                    throw new SyncException(
                        "Unexpected status code "
                        + status
                        + " returned from GetItemEstimate "
                        + "for collection " + this.collection.getCollectionId(), false);
            }
        }
        finally {
            mt.exit();
        }
    }

    /*
     * Returns false if the handler is paused after handling a pending
     * pause or resume request, otherwise whether more is left to sync.
     */
    public final boolean canSync() {
        if (handleState()) {
            return false;
        }
    
        return this.moreToSync;
    }
    
    /*
     * Applies a pending pause or resume request.
     * Returns true if the handler is paused.
     */
    private boolean handleState() {
        boolean attemptPause = false;
        boolean attemptResume = false;
        // Transitions are decided under the lock, but saving and onResumed run after it is
        // released, so callers of pause and resume never wait on them.
        synchronized (this.stateLock) {
        	// Paused.
        	if (this.state == 2) {
        		return true;
        	}
        	// Request to pause.
        	else if (this.state == 1) {
        		// A pending pause becomes paused here, and true is returned right after the
        		// pending items are saved.
        		attemptPause = true;
        		this.state = 2;
        	}
        	// Request to resume.
        	else if (this.state == 3) {
        		attemptResume = true;
        		this.state = 0;
        	}
        }

        if (attemptPause) {
            try {
                PersistSyncContext persistSyncContext = PersistSyncContext.getInstance();
                // Pending client changes are saved through the shared PersistSyncContext, and
                // release runs in finally even if save fails.
                persistSyncContext.setClientChanges(this.getPendingItems());
                persistSyncContext.save();
            } finally {
                PersistSyncContext.release();
            }
            return true;
        } else if (attemptResume) {
            onResumed();
            return false;
        }
        return false;
    }
    
    // Called when the handler continues after a pause.
    public abstract void onResumed();
    
    protected abstract Vector getPendingItems();

    /**
     * Requests the worker thread to pause.
     */
    public final void pause() {
        synchronized (this.stateLock) {
        	// From active or from a pending resume this asks for a pause; an already paused
        	// handler is left alone.
        	if (this.state != 2) {
        		AppLog.logDebug("SyncHandler.pause() changed state to REQUEST_TO_PAUSE.");
            	this.state = 1;
            }
        }
    }

    /**
     * Informs the worker thread that it may continue.
     */
    public final void resume() {
        synchronized (this.stateLock) {
        	// Paused becomes a resume request for the worker to apply; a pause that has not yet
        	// been applied is simply cancelled back to active.
        	if (this.state == 2) {
        		this.state = 3;
        	} else if (this.state == 1) {
        		this.state = 0;
        	}
        }
    }

    protected final void incrementProgress() {
        this.progress++;
        // With serverEstimate 40 and pendingCount 10, the fifth call reports "5 of 50 items".
        this.transport.notifyStatus(this.progress + " of " + getTotalItems() + " items", getTotalItems(), this.progress);
    }

    protected final int getTotalItems() {
        // Sum of the server estimate and the pending items.
        return this.serverEstimate + this.pendingCount;
    }

    protected static Vector takeItems(Vector items, int count) {
        if (items == null || items.size() == 0) {
            return new Vector(0);
        }
        
        // Takes up to count items from the head of items and removes them from the caller's
        // Vector; 7 items with count 5 return the first 5 and leave 2.
        int maxPerBatch = Math.min(items.size(), count);
        Vector result = new Vector(maxPerBatch);

        for (int i = 0; i < maxPerBatch; i++) {
            result.addElement(items.elementAt(0));
            items.removeElementAt(0);
        }
        return result;
    }

    public abstract void handleDeleted(String serverId) throws SyncException;

    public abstract void handleAdded(String serverId, WbxmlReader wbxml) throws SyncException;

    public abstract void handleModified(String serverId, WbxmlReader wbxml) throws SyncException;
}
