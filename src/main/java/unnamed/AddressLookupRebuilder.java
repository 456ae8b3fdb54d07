/*
 * Rebuilds a ContactAddressLookup's index of contact addresses on a low-priority background
 * thread. Under the lookup's state lock, run stamps the rebuild time and sets the rebuilding flag.
 * It then copies the contact list while holding the PimUtil access flag, turns each value of one
 * contact field into a ContactRecord, and publishes the Vector to lookup. The public aborted flag
 * is checked between steps and once per contact, and once it is set, run leaves the rebuilding
 * flag as it is. When the device reports busy, the next rebuild is pushed back by at least an
 * hour.
 */
package unnamed;

import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMList;

final class AddressLookupRebuilder extends Thread {
    
    /**
     * Receives the rebuilt state: the contact Vector, timestamps, the rebuilding flag and the next
     * rebuild time.
     */
    private ContactAddressLookup lookup;
    /**
     * Set by run itself when the device is busy, and public so other code can stop the thread at
     * the next check.
     */
    public boolean aborted;
    /**
     * Source of the settings passed to the throttle and of the idle and rescheduling calls.
     */
    private final ContactAddressLookup host;

    public AddressLookupRebuilder(final ContactAddressLookup host, final ContactAddressLookup lookup) {
        this.host = host;
        aborted = false;
        this.lookup = lookup;
    }

    public final void run() {
        long millis = 0L;
        long startTime;
        synchronized(ContactAddressLookup.getStateLock(lookup)) {
            ContactAddressLookup.setLastRebuild(lookup, new Date());
            // startTime comes from host's stamp and is later subtracted from the time of
            // completion, giving the elapsed milliseconds stored via setRebuildCount.
            startTime = ContactAddressLookup.getLastRebuild(host).getTime();
            ContactAddressLookup.setRebuilding(lookup, true);
        }

        // 1 is Thread.MIN_PRIORITY, so the rebuild yields to other work.
        setPriority(1);
        AppLog.logInfo("Rebuilding address lookup");
        Vector contacts = new Vector();

        try {
            ContactList contactList;
            // A null list ends the run; the finally block still clears the idle request and resets
            // the rebuilding flag.
            if((contactList = ContactAddressLookup.getContactList(lookup)) == null) {
                AppLog.logWarn("ContactAddressLookup rebuild failed - PIMList is null");
                return;
            }

            if(aborted) {
                return;
            }

             try {
                 contacts = enumerateContacts(contactList, ContactAddressLookup.isIdleRebuildRequested(host));
             } catch(DeviceBusyException e) {
                       synchronized(ContactAddressLookup.getStateLock(lookup)) {
                           aborted = true;
                           // The delay is the larger of rebuildCount*100 and one hour, so a stored
                           // 20,000 gives 2,000,000, which becomes 3,600,000 ms, while 50,000
                           // gives 5,000,000 ms.
                           long delay = Math.max(ContactAddressLookup.getRebuildCount(lookup) * 100L, 3600000L);
                           ContactAddressLookup.setNextRebuildTime(lookup, System.currentTimeMillis() + delay);
                            if (DeviceInfo.getInstance().isBusy()) {
                                AppLog.logInfo("Rescheduling address lookup rebuild as device was busy.");
                                AppLog.logDebug(new StringBuffer().append("Scheduling next contact address rebuild for: ").append(ContactAddressLookup.getNextRebuildTime(lookup)).toString());
                                // The idle-time rebuild is requested only if DeviceInfo still
                                // reports busy; otherwise only the next rebuild time moves.
                                host.scheduleIdleRebuild(true);
                            }
                           // aborted is true here, so the finally block leaves the rebuilding flag
                           // set.
                           return;
                       }

             }

            // A non-null Vector is published and ends the run. Null means enumeration stopped
            // early (abort or a null item), and it is retried with a fresh start time until
            // aborted.
            do {
                if(contacts != null) {
                    synchronized(ContactAddressLookup.getStateLock(lookup)) {
                        if(aborted) {
                            return;
                        }

                        // Publishing happens under the state lock after rechecking aborted, so an
                        // abort that lands after enumeration discards the result.
                        ContactAddressLookup.setContactVector(lookup, contacts);
                        ContactAddressLookup.markContactsLoaded(lookup);
                        if (!lookup.autoRebuild) {
                            AppLog.logInfo("Scheduling next contact address rebuild");
                            ContactAddressLookup.setRebuildCount(lookup, new Date().getTime() - startTime);
                            long delay = Math.max(ContactAddressLookup.getRebuildCount(lookup) * 100L, 3600000L);
                            ContactAddressLookup.setNextRebuildTime(lookup, System.currentTimeMillis() + delay);
                            AppLog.logDebug(new StringBuffer().append("Scheduling next contact address rebuild for: ").append(ContactAddressLookup.getNextRebuildTime(lookup)).toString());
                            ContactAddressLookup.rescheduleRebuild(this.host);
                        }
                    }

                    // The size counts ContactRecords, one per field value, not contacts.
                    AppLog.logInfo(new StringBuffer().append("Address lookup rebuild complete, indexed ").append(contacts.size()).append(" contacts").toString());
                    return;
                }

                if(aborted) {
                    return;
                }

                startTime = (new Date()).getTime();


                try {
                    contacts = enumerateContacts(contactList, ContactAddressLookup.isIdleRebuildRequested(host));
                } catch(DeviceBusyException e) {
                    synchronized(ContactAddressLookup.getStateLock(lookup)) {
                        aborted = true;
                        long delay = Math.max(ContactAddressLookup.getRebuildCount(lookup) * 100L, 3600000L);
                        ContactAddressLookup.setNextRebuildTime(lookup, System.currentTimeMillis() + delay);
                        if (DeviceInfo.getInstance().isBusy()) {
                            AppLog.logInfo("Rescheduling address lookup rebuild as device was busy.");
                            AppLog.logDebug(new StringBuffer().append("Scheduling next contact address rebuild for: ").append(ContactAddressLookup.getNextRebuildTime(lookup)).toString());
                            host.scheduleIdleRebuild(true);
                        }
                        return;
                    }
                }

            } while(!aborted);
        } catch(PIMException e) {
            // A PIMException from listing items or reading fields ends the run; the rebuilding
            // flag is reset unless aborted.
            AppLog.logErrorWithThrowable("Updating address lookup", e);
            synchronized(ContactAddressLookup.getStateLock(lookup)) {
                if(!aborted) {
                    ContactAddressLookup.setRebuilding(lookup, false);
                }
            }
        } finally {
            // Runs on every exit path, including each early return above.
            ContactAddressLookup.clearIdleRebuildRequest(host);
            synchronized(ContactAddressLookup.getStateLock(lookup)) {
                if(!aborted) {
                    ContactAddressLookup.setRebuilding(lookup, false);
                }
            }
        }

    }

    /**
     * Returns one ContactRecord per value of field 103 of each contact, or null if aborted or if a
     * null item appears. DeviceBusyException from the throttle propagates to run.
     */
    private Vector enumerateContacts(final ContactList contactList, final boolean idleRequested) throws PIMException, DeviceBusyException {
        Vector addresses = new Vector();
        boolean pimLocked = false;
        try {
            AppLog.logDebug("Enumerating contacts");

            int count = 0;
            pimLocked = waitForPimLock("ContactAddressLookup::enumerateContacts");
            Enumeration items;
            final Vector itemsVector = new Vector();
            // The loop body is empty; each element is copied in the update clause.
            for(items = ((PIMList)contactList).items(); items.hasMoreElements(); itemsVector.addElement(items.nextElement())) {
                ;
            }
            if (pimLocked) {
                PimUtil.releasePim();
                pimLocked = false;
            }
            items = itemsVector.elements();

            while(items.hasMoreElements()) {
                final Contact contact;
                if((contact = (Contact)items.nextElement()) == null) {
                    return null;
                }

                ++count;
                boolean delayed = false;
                // The throttle sees the running count and host's settings and may throw
                // DeviceBusyException; its return value only selects the log line.
                if(DeviceInfo.throttle(count,host.rebuildIntervalMinutes ,host.maxResults, host.paused, lookup.lock, idleRequested ))   {
                                    AppLog.logDebug("ContactAddressLookup rebuild delayed.  Device is not idle.");
                    }

                if(aborted) {
                    return null;
                }

                // Loops without sleeping while lookup.paused is true, reading it under lookup.lock
                // and checking aborted on each pass.
                while(true) {
                    synchronized(lookup.lock) {
                        if(!lookup.paused) {
                            break;
                        }
                    }

                    delayed = true;
                    if(aborted) {
                        return null;
                    }
                }

                if (delayed) {
                    AppLog.logDebug(new StringBuffer().append("ContactAddressLookup rebuild restarting at: ").append(count).toString());
                }

                // The char 'g' is the int 103, the same field counted below.
                if(contactList.isSupportedField('g')) {

                    final int valueCount = contact.countValues(103);

                    // A contact with three values adds records with indexes 0, 1 and 2; one with
                    // none adds nothing.
                    for (int counter = 0; counter < valueCount; counter++) {
                        addresses.addElement(new ContactRecord(contact, contactList, counter));
                    }
                }

                if(aborted) {
                    return null;
                }
            }

            AppLog.logDebug(new StringBuffer().append("Enumerated ").append(count).append(" contacts").toString());
            return addresses;
        } finally {
            if (pimLocked) {
                PimUtil.releasePim();
            }
        }
    }


    /**
     * Polls the PimUtil flag every 10 seconds and returns false only when aborted stops the wait.
     * An interrupt is logged remotely if enabled, then the poll continues.
     */
    private boolean waitForPimLock(final String method) {

        boolean lockAcquired = PimUtil.tryAcquirePim();
        while (!lockAcquired && !aborted) {
             //Send delay notice to the log file
            try {
                AppLog.logDebug("ContactAddressLookup rebuild delayed.  PIMList is in use.");
                Thread.sleep(10000);
            }
            catch (final InterruptedException ie){
                if (AppLog.isRemoteLogging()) {
                    AppLog.sendRemoteSystemMessage("Contact address lookup: wait was interrupted");
                }
            }
            lockAcquired = PimUtil.tryAcquirePim();
        }
        if (lockAcquired)
            AppLog.sendRemoteSystemMessage(new StringBuffer().append("PIM locked by: ").append(method).toString());

        return lockAcquired;
    }
}
