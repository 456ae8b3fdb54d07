/*
 * Named thread that runs one syncChanges pass on a CalendarSyncCollection. SyncException and
 * DeviceBusyException are logged as warnings, so neither escapes run, and the thread then ends.
 */
package unnamed;

final class PimChangeCheckThread extends Thread {
   private final CalendarSyncCollection syncCollection;

   PimChangeCheckThread(CalendarSyncCollection syncCollection, String name) {
      super(name);
      this.syncCollection = syncCollection;
   }

   public final void run() {
      try {
         this.syncCollection.syncChanges();
      } catch (SyncException e) {
         AppLog.logWarnWithThrowable("Resume checkForPIMChanges", e);
      } catch (DeviceBusyException e) {
         AppLog.logWarnWithThrowable("Resume checkForPIMChanges cancelled.", e);
      }
   }
}
