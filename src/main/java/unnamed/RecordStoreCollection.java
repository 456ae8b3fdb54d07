/*
 * RecordChannel whose record store is opened on demand; failure becomes SyncErrorException type 5,
 * whose message concerns creating the Request Channel.
 */
package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordStoreCollection extends RecordChannel {
   public RecordStoreCollection(String name) {
      super(name, true);
   }

   public final void openStore() throws SyncErrorException {
      try {
         // durable is the create-if-missing argument; authmode 1 is AUTHMODE_ANY and writable
         // true, so other suites may write.
         super.store = RecordStore.openRecordStore(super.recordStoreName, super.durable, 1, true);
      } catch (RecordStoreException e) {
         throw new SyncErrorException(5);
      }
   }
}
