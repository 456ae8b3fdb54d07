/*
 * Holds an in-memory Vector of ContactRecord objects that search matches by lowercase name,
 * surname or address prefix, and decides when an AddressLookupRebuilder thread may refill it.
 * rebuildScheduled acts as an on switch: requestRebuild or settingsChanged set it and
 * resetRebuildState clears it. While it is false, rebuild, setContacts and cancelCurrentRebuild do
 * nothing. Rebuild state is guarded by stateLock, which the rebuilder reaches through the static
 * accessors at the end. pause, resume and setDeviceActive use the separate lock object to wake a
 * thread waiting on it, and queued work goes through TaskQueue.
 */
package unnamed;

import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.pim.ContactList;

/**
 * Caches contact records for address autocomplete and schedules
 * rebuilds of that cache.
 */
public final class ContactAddressLookup implements SettingsChangeListener {
    /**
     * True while a rebuild task runs; rebuild and cancelCurrentRebuild read it under stateLock to
     * decide whether the current task must be aborted.
     */
    private boolean                       rebuilding         = false;
    /**
     * A different monitor from lock, so pause and resume do not contend with rebuild scheduling.
     */
    private              Object                    stateLock = new Object();
    private                 Vector        contacts;
    /**
     * search returns an empty result until this is true; setContacts and markContactsLoaded set
     * it, and resetRebuildState clears it together with contacts.
     */
    private                 boolean       contactsLoaded     = false;
    private ContactList                contactList;

    private AddressLookupRebuilder rebuildTask;
    private long          rebuildCount = 0;
    private Date          lastRebuild = new Date(0);
    /**
     * Set to one minute (60000 ms) after construction, so an unforced rebuild before then is
     * refused as not due.
     */
    private long          nextRebuildTime = System.currentTimeMillis() + 60000;
    private boolean       rebuildScheduled = false;
    private LongAdjuster        idleLock = null;

    protected Object                   lock            = new Object();
    protected boolean                       paused          = false;
    private               boolean                 deviceActive    = false;
    protected int                    maxResults         = 1000;
    protected int                    rebuildIntervalMinutes = 5;
    protected boolean                       autoRebuild;
    private boolean idleRebuildRequested = false;

    public ContactAddressLookup(final ContactList contacts, final LongAdjuster idleLock,
                                int maxResults, int rebuildIntervalMinutes) {
        this.contactList = contacts;
        this.idleLock = idleLock;
        this.maxResults = maxResults;
        this.rebuildIntervalMinutes = rebuildIntervalMinutes;
    }

    public final void setAutoRebuild(boolean autoRebuild) {
        this.autoRebuild = autoRebuild;
    }

    /**
     * Repeat calls do nothing until resetRebuildState turns rebuilding off again, so each enable
     * from here queues one ShowListener.
     */
    public final void requestRebuild() {
        synchronized (stateLock) {
            if (rebuildScheduled) {
                return;
            }
            rebuildScheduled = true;
            scheduleRebuildTask();
        }
    }

    /**
     * Turns rebuilding off and drops the cache: a running task gets its aborted flag set, search
     * returns empty again, and the counters go back to their starting values.
     */
    public final void resetRebuildState() {
        synchronized (stateLock) {
            if (!this.rebuildScheduled) {
                return;
            }
            if (this.rebuilding) {
                this.rebuildTask.aborted = true;
            }
            this.rebuilding = false;
            this.contacts = null;            
            this.contactsLoaded = false;
            this.rebuildTask = null;
            this.rebuildCount = 0;
            this.lastRebuild = new Date(0);
            // With nextRebuildTime at 0, the task queued by the next requestRebuild is due at
            // once.
            this.nextRebuildTime = 0;
            this.rebuildScheduled = false;
        }
    }

    /**
     * Run a rebuild unless it has been disabled, we are currently rebuilding
     * the cache, or it hasn't been long enough since the last rebuild.
     *
     * @param force Should we rebuild even if it hasn't been long enough since
     *              the last time we did a rebuild.
     */
    public final void rebuild(boolean force, boolean idleRebuildRequested) {
        // Stored before taking stateLock and even when the request is refused, so
        // isIdleRebuildRequested reports the latest caller's value.
        this.idleRebuildRequested = idleRebuildRequested;

        synchronized (stateLock) {
            if (!rebuildScheduled) {
                AppLog.logDebug("AddressLookup Rebuilding has been disabled, cancelling rebuild.");
                return;
            }
            // Rebuilding and not forced returns. Rebuilding and forced aborts the old task and
            // starts a new one. Idle and not forced starts only once the clock has reached
            // nextRebuildTime. Idle and forced always starts.
            if (rebuilding) {
                if (!force) {
                    AppLog.logDebug("Rebuild in progress, cancelling request to rebuild.");
                    return;
                } else {
                    rebuildTask.aborted = true;
                    AppLog.logDebug("Rebuild in progress, cancelling existing rebuild and starting new rebuild.");
                }
            }
            else if (!force) {
                if (System.currentTimeMillis() < nextRebuildTime) {
                    AppLog.logDebug("Rebuild not due, cancelling request to rebuild.");
                    return;
                }
            }

            // The new task replaces rebuildTask while stateLock is held, so later aborts from
            // resetRebuildState or cancelCurrentRebuild reach this task rather than the aborted
            // one.
            rebuildTask = new AddressLookupRebuilder(this, this);
            rebuildTask.start();
        }
    }

    /**
     * Signals that we should stop rebuilding the addresses.
     */
    public final void pause() {
        AppLog.logDebug("ContactAddressLookup::pause.");
        // One waiter on lock is woken only while the device is inactive; with the device active no
        // notify is sent.
        synchronized (lock) {
            paused = true;
            if (!deviceActive) {
                AppLog.logDebug("ContactAddressLookup waking up wait early.");
                lock.notify();
            }
        }
    }

    /**
     * Signals that we should start rebuilding the addresses.
     */
    public final void resume() {
        AppLog.logDebug("ContactAddressLookup::resume.");
        synchronized (lock) {
            paused = false;
            if (!deviceActive) {
                AppLog.logDebug("ContactAddressLookup waking up wait early.");
                lock.notify();
            }
        }
    }

    /**
     * Records whether the device is active; when it is not, a waiting
     * rebuild is woken up.
     */
    public final void setDeviceActive(boolean deviceActive) {
        AppLog.logDebug("ContactAddressLookup::deviceActive(" + deviceActive + ")");
        synchronized (lock) {
            // While paused, the new device state is discarded rather than stored, and resume does
            // not restore it.
            if (paused) {
                AppLog.logDebug("ContactAddressLookup is paused, returning.");
                return;
            }
            this.deviceActive = deviceActive;
            // Only a change to inactive wakes the waiter; becoming active just records the flag.
            if (!this.deviceActive) {
                AppLog.logDebug("ContactAddressLookup::deviceActive waking up wait.");
                lock.notify();
            }
        }
    }

    public final Vector search(String pattern, int max) {
        Vector results = new Vector();

        // Unlocked fast check; when it reports not loaded, the check is repeated under stateLock
        // so that a load published by setContacts is seen.
        if (!contactsLoaded) {
            synchronized (stateLock) {
                if (!contactsLoaded) {
                    return results;
                }
            }
        }
        // pattern must be non-null because toLowerCase is called on it; an empty pattern matches
        // every contact.
        pattern = pattern.toLowerCase();

        // Copied to a local so that a concurrent resetRebuildState, which sets the field to null,
        // cannot break this iteration.
        Vector contacts = this.contacts;
        if (contacts == null) {
            return results;
        }
        Enumeration contactsEnum = contacts.elements();
        while (contactsEnum.hasMoreElements()) {
            ContactRecord contact = (ContactRecord) contactsEnum.nextElement();
            if (contact.getLowerName().startsWith(pattern) ||
                contact.getLowerSurname().startsWith(pattern) ||
                contact.getLowerAddress().startsWith(pattern)) {
                results.addElement(contact);
            }

            // The limit is checked after adding and with ==, so max 3 stops after the third match,
            // while max 0 or a negative max never stops the loop and returns every match.
            if (results.size() == max) {
                break;
            }
        }

        return results;
    }

    public final boolean isRebuilding() {
        synchronized (stateLock) {
            return rebuilding;
        }
    }

    /**
     * Put a task on the Task Queue that runs the rebuild at the next
     * rebuild time.
     */
    private void scheduleRebuildTask() {
        // nextRebuildTime is read at the moment of the call, so cancelCurrentRebuild updates it
        // before calling here.
        TaskQueue.getInstance().enqueue("ContactAddressLookup.scheduleRebuildTask", new ShowListener(this), null, nextRebuildTime, 0);
    }

    /**
     * Put a rebuild task on the Task Queue together with the idle lock.
     */
    public final void scheduleIdleRebuild(boolean force) {
        // IdleRebuildTask later calls rebuild(force, false), which still applies the enabled,
        // in-progress and due checks.
        TaskQueue.getInstance().enqueue("ContactAddressLookup.scheduleIdleRebuildTask", new IdleRebuildTask(this, force), idleLock);
    }

    /**
     * The settings for the account have been updated, so
     * we should re-read the settings that we care about.
     */
    public final void settingsChanged(AccountSettings account){
        // These two fields change before the collection checks, so they are updated even when the
        // method returns early.
        rebuildIntervalMinutes = account.deviceActiveDelayFrequency;
        maxResults = account.deviceActiveDelayDurationInMillis;

        SyncRecord contacts = account.findCollectionByType(0);
        SyncRecord notes = account.findCollectionByType(1);

        // When the type 0 collection is missing or inactive, the rebuild state is left exactly as
        // it was.
        if (contacts == null  || ! contacts.isActive()) {
            return;
        }

        /*
         * If both collections are active, set autoRebuild.  Otherwise,
         * ensure that a rebuild is scheduled soon.
         */
        if (notes == null || ! notes.isActive()) {
            AppLog.logDebug("Rescheduling address lookup rebuild.");
            autoRebuild = false;
            // The queued idle rebuild is unforced, so it only starts a rebuild if it runs after
            // this one-minute point.
            nextRebuildTime = System.currentTimeMillis() + 60000;
            synchronized (stateLock) {
                this.rebuildScheduled = true;
            }
            scheduleIdleRebuild(false);
        }  else {
            autoRebuild = true;
        }
    }

    public final void setContacts(Vector contacts_0) {
        // Contacts delivered while rebuilding is off are dropped.
        if (!rebuildScheduled) {
            return;
        }
        synchronized(stateLock) {
            this.contacts = contacts_0;
            this.contactsLoaded = true;
        }
    }

    public final void cancelCurrentRebuild() {
        synchronized (stateLock) {
            if (!rebuildScheduled) {
                return;
            }
            // Only a running rebuild is affected: it is aborted, the next run moves one minute
            // ahead, and a new scheduled task is queued for that time.
            if (rebuilding) {
                nextRebuildTime = System.currentTimeMillis() + 60000;
                rebuildTask.aborted = true;
                AppLog.logDebug("Cancelling current rebuild.");
                scheduleRebuildTask();
            }
        }
    }

    // State access for the AddressLookupRebuilder thread; callers hold getStateLock where the
    // state is shared.

    static Object getStateLock(ContactAddressLookup lookup) {
        return lookup.stateLock;
    }

    static ContactList getContactList(ContactAddressLookup lookup) {
        return lookup.contactList;
    }

    static Date getLastRebuild(ContactAddressLookup lookup) {
        return lookup.lastRebuild;
    }

    static void setLastRebuild(ContactAddressLookup lookup, Date lastRebuild) {
        lookup.lastRebuild = lastRebuild;
    }

    static void setRebuilding(ContactAddressLookup lookup, boolean rebuilding) {
        lookup.rebuilding = rebuilding;
    }

    static boolean isIdleRebuildRequested(ContactAddressLookup lookup) {
        return lookup.idleRebuildRequested;
    }

    static void clearIdleRebuildRequest(ContactAddressLookup lookup) {
        lookup.idleRebuildRequested = false;
    }

    /** The duration in milliseconds of the last completed rebuild. */
    static long getRebuildCount(ContactAddressLookup lookup) {
        return lookup.rebuildCount;
    }

    static void setRebuildCount(ContactAddressLookup lookup, long rebuildCount) {
        lookup.rebuildCount = rebuildCount;
    }

    static long getNextRebuildTime(ContactAddressLookup lookup) {
        return lookup.nextRebuildTime;
    }

    static void setNextRebuildTime(ContactAddressLookup lookup, long nextRebuildTime) {
        lookup.nextRebuildTime = nextRebuildTime;
    }

    static void setContactVector(ContactAddressLookup lookup, Vector contacts) {
        lookup.contacts = contacts;
    }

    static void markContactsLoaded(ContactAddressLookup lookup) {
        // search reads contacts only after seeing this flag and returns empty while contacts is
        // null, so the vector is stored with setContactVector first.
        lookup.contactsLoaded = true;
    }

    /** Queues the task that runs the next rebuild at nextRebuildTime. */
    static void rescheduleRebuild(ContactAddressLookup lookup) {
        lookup.scheduleRebuildTask();
    }
}
