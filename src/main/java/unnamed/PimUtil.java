/*
 * Keeps one process-wide PIM access flag that the address-lookup rebuilder and deleteItems take
 * before listing items. It also offers helpers that clear a field's values, remove an event, test
 * a list for items, and bulk-delete a list with progress, cancellation and throttling. The
 * singleton's monitor is handed to DeviceInfo.throttle, and setDeletionPaused notifies it when
 * deletion resumes.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.Event;
import javax.microedition.pim.EventList;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMItem;
import javax.microedition.pim.PIMList;

public final class PimUtil {

    /**
     * Volatile because deleteItems reads it without a lock while another thread may change it.
     */
    private static volatile boolean deletionPaused = false;
    private Object monitor = null;
    private static PimUtil pUtil = new PimUtil();
    private static Object pimLock = new Object();
    /**
     * Guarded by pimLock. The flag is not tied to a thread, so a second tryAcquirePim from the
     * same thread also returns false.
     */
    private static boolean pimInUse = false;


    private PimUtil() {
       monitor = new Object();
    }

    public static boolean tryAcquirePim() {

        // Test and set happen under one lock, so only one of two racing callers gets true.
        synchronized(pimLock) {
            if(pimInUse) {
                return false;
            }

            pimInUse = true;
        }
        return true;
    }

    public static void releasePim() {

        synchronized(pimLock) {
            pimInUse = false;
        }

    }

    public static boolean isPimInUse() {
        synchronized (pimLock) {
            return pimInUse;

        }
    }


    public static void removeAllValues(final PIMItem item, final int field) {
        try {
            // The count is read once and index 0 is removed each time, since the later values
            // shift down after each removal.
            final int count = item.countValues(field);

            for(int i = 0; i < count; ++i) {
                item.removeValue(field, 0);
            }

        } catch(IndexOutOfBoundsException e) {
            return;
        }
    }


    public static void removeEvent(final Event calEvent, final EventList eventList) throws PIMException {
        // The field's values are cleared first, and commit is called only if at least one was
        // removed.
        if(eventList.isSupportedField(20000927)) {

            boolean valuesRemoved = false;
            while (calEvent.countValues(20000927) > 0 ) {
                calEvent.removeValue(20000927, 0);
                valuesRemoved = true;
            }
            if (valuesRemoved)
                calEvent.commit();
        }

        eventList.removeEvent(calEvent);
    }


    public static boolean hasExistingItems(final PIMList list) {
        MethodTrace trace;
        (trace = new MethodTrace("SyncOptionsConfigScreen", "checkForExistingPIMItems")).logEntry();

        try {
            Enumeration items = list.items();

            final Object nothing = null;

            // Only checks for a first element; nothing is counted.
            boolean hasItems = items.hasMoreElements();
            trace.exitWithResult(hasItems);
            return hasItems;
        } catch(IllegalArgumentException e) {
            // An IllegalArgumentException counts as having items for an EventList and as empty for
            // any other list; a PIMException counts as empty.
            if(list instanceof EventList) {
                AppLog.logErrorWithThrowable(new StringBuffer().append("checkForExistingPIMItems on list ").append(list.getName()).toString(), e);
                trace.exitWithResult(true);
                return true;
            } else {
                AppLog.logErrorWithThrowable(new StringBuffer().append("checkForExistingPIMItems on list ").append(list.getName()).toString(), e);
                trace.exitWithResult(false);
                return false;
            }
        } catch(PIMException e) {
            AppLog.logErrorWithThrowable(new StringBuffer().append("checkForExistingPIMItems on list ").append(list.getName()).toString(), e);
            trace.exitWithResult(false);
            return false;
        }
    }


    public static void deleteItems(final PIMList list, ProgressListener listener) throws PIMException {

        MethodTrace trace;
        (trace = new MethodTrace("PIMUtil", "deleteItems")).logEntry();
        boolean acquired = false;
        try {
            final RuntimeException cancelledException = new RuntimeException("Deletion was cancelled.");
            int j = 0;
            int numItems = 0;
            final Vector items = new Vector();
            // Blocks until the flag is acquired; finally releases it on every exit, including
            // cancellation and busy returns.
            acquired = waitForPimAccess("PIMUtil::deleteItems", listener);

            if(listener != null) {
                final Enumeration pimEnum = list.items();
                while(pimEnum.hasMoreElements()) {
                    if (listener.isCancelled()) {
                        throw cancelledException;
                    }
                    items.addElement(pimEnum.nextElement());
                    numItems++;
                    listener.showMessage(new StringBuffer().append("Gathering items to delete: ").append(numItems).toString());
                }
            }

            final Enumeration eItem = items.elements();

            while(eItem.hasMoreElements()) {
                if (!deletionPaused)  {
                    try {
                            // j grows only when a listener is present. A DeviceBusyException from
                            // the throttle ends the deletion early, leaving the rest of the items
                            // in place.
                            if(DeviceInfo.throttle(j, 10, 1000, false, pUtil.monitor, false)) {
                                AppLog.logDebug("Delete PIMItems delayed to prevent deletion forming a busy loop.");
                            }

                    } catch(DeviceBusyException e) {
                        AppLog.logDebug("Cancelling delete for performance reasons.");
                        return;
                    }
                }

                if(listener != null) {
                    // Cancellation throws a RuntimeException that leaves the method, since only
                    // IllegalArgumentException is caught.
                    if (listener.isCancelled()) {
                        throw cancelledException;
                    }

                    j++;
                    listener.updateProgress(j, numItems);
                }

                final PIMItem pimItem = (PIMItem)eItem.nextElement();
                if(list instanceof ContactList) {
                    ((ContactList)list).removeContact((Contact)pimItem);
                } else if(list instanceof EventList) {
                    removeEvent((Event)pimItem, (EventList)list);
                }
            }

            // A second pass over a fresh enumeration removes whatever the first pass did not
            // cover.
            final Enumeration eVar = list.items();
            while(eVar.hasMoreElements()) {
                final PIMItem pimVar = (PIMItem)eVar.nextElement();
                if(list instanceof ContactList) {
                    ((ContactList)list).removeContact((Contact)pimVar);
                } else if(list instanceof EventList) {
                    removeEvent((Event)pimVar, (EventList)list);
                }
            }
        } catch(IllegalArgumentException e) {
            // For an EventList it is rethrown as a PIMException with an explanatory message; other
            // lists return silently.
            if(list instanceof EventList) {
                throw new PIMException("Failed to delete yearly relative recurring calendar event.\nPlease see: http://forum.example/Default.aspx?g=posts&t=590 for details.");
            }

            return;
        } finally  {
            if (acquired)
                PimUtil.releasePim();
            trace.exit();
        }

    }

    private static boolean waitForPimAccess(final String method, ProgressListener listener) {

        boolean lockAcquired = PimUtil.tryAcquirePim();
        // Loops until the flag is acquired, with no abort check, so the result is always true.
        while (!lockAcquired) {
            String message = "PIMUtil delayed.  PIMList is in use.";
            //Send delay notice to the log file
            try {
                AppLog.logDebug(message);
                if (listener != null)
                    listener.showMessage(message);
                Thread.sleep(10000);
            }
            catch (final InterruptedException ie) {
                if (AppLog.isRemoteLogging()) {
                    AppLog.sendRemoteSystemMessage("PIMUtil getAccessToPimList: wait was interrupted");
                }
            }
            lockAcquired = PimUtil.tryAcquirePim();
        }
        if (lockAcquired)
        AppLog.sendRemoteSystemMessage(new StringBuffer().append("PIM locked by: ").append(method).toString());


        return lockAcquired;
    }

    public static PimUtil getInstance() {
        return pUtil;
    }

    public final void setDeletionPaused(final boolean paused) {
        deletionPaused = paused;
        // Resuming wakes one thread, if any, waiting on monitor.
        if(!paused) {
            synchronized(monitor) {
                monitor.notify();
            }

        }
    }
}
