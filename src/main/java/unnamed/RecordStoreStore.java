package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordStoreStore extends RecordChannel {

    /**
     * Creates a store with the given RecordStore name
     *
     * @param durableKey name of the RecordStore
     */
    public RecordStoreStore(String durableKey) {
        super(durableKey, true);
        new Object();
    }

    /**
     * Opens and initializes the RecordStore store
     */
    public void open() throws SyncErrorException {
        // Any RecordStoreException becomes SyncErrorException(3).
        try {
            // Open and initialize the RecordStore
            this.store = RecordStore.openRecordStore(this.recordStoreName, this.durable, RecordStore.AUTHMODE_ANY, true);
            this.store.addRecordListener(this);
            this.startRecordProcessing();
        } catch (RecordStoreException ex) {
            // Throw exception based on RecordStore-specific exception
            throw new SyncErrorException(3);
        }
    }
}
