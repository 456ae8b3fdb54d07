/*
 * SyncException that also carries the folder record the failure relates to, always passing true as
 * the base flag.
 */
package unnamed;

public final class CollectionSyncException extends SyncException {
   private IdentifiedRecord folder = null;

   public CollectionSyncException(String message, IdentifiedRecord folder) {
      super(message, true);
      this.folder = folder;
   }

   public final IdentifiedRecord getFolder() {
      return this.folder;
   }
}
