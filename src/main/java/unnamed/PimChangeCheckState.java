/*
 * A sync-cycle state that decides whether the device's calendar (collection type 2) and contacts
 * (type 1) are due for a change check, runs the due checks and chooses the next state. Each check
 * runs only if its collection is active and the PIM is not in use. After that, a forced request
 * skips the idle wait and the schedule, which otherwise use the time and duration of the previous
 * check. nextState runs calendar before contacts, collects the records of collections with changes
 * and hands them to the transport handler. A DeviceBusyException defers that collection to the
 * next run, and cancel makes later runs return null.
 */
package unnamed;

import java.util.Vector;

public final class PimChangeCheckState extends StateMachine implements Refreshable
{
    /**
     * Time the calendar check last completed and how long it took in ms, despite the names; both
     * go to syncSchedule.shouldSync. They stay at the epoch and 0 until the first check.
     */
    private java.util.Date lastContactCheck;
    private long contactCheckDuration;

    /**
     * The same pair for the contacts check.
     */
    private java.util.Date lastContactCheckTime;
    private long contactDuration;

    /**
     * Set by forceCheck; cleared by nextState unless the PIM is in use.
     */
    private boolean forced;
    /**
     * Recomputed at the start of each nextState run.
     */
    private boolean needsCalendarCheck;
    private boolean needsContactCheck;

    /**
     * Once cancel sets it, nothing in this class resets it, so every later nextState returns null
     * at its first check.
     */
    private boolean cancelled = false;
    private Object lock4 = new Object();

    /**
     * Set when a check hit DeviceBusyException, so the next run performs that check without
     * consulting the schedule.
     */
    private boolean contactsDeferred = false;
    private boolean calendarDeferred = false;

    public PimChangeCheckState(AirSyncService asvc)
    {
        super(asvc);

        this.lastContactCheck = new java.util.Date(0);
        this.contactCheckDuration = 0;

        this.lastContactCheckTime = new java.util.Date(0);
        this.contactDuration = 0;

        this.forced = false;

        // Registers with DeviceInfo as a listener; the Refreshable callbacks below do nothing.
        DeviceInfo.addListener(this);
    }

    /**
     * Determines whether or not to check the mobile device for calendar changes
     */
    private boolean shouldCheckCalendar()
    {
        // The gates apply in order: a missing or inactive collection, or a PIM in use, win over
        // forced, and forced wins over the idle wait and the schedule.
        SyncRecord sr = activeConfig.findCollectionByType(2);
        if (sr == null || !sr.isActive())
            return false;

        // Don't check while the PIM is in use
        if (PimUtil.isPimInUse())
        {
            return (false);
        }

        if (this.forced)
        {
            return true;
        }

        LongAdjuster ti = SecurityManager.getInstance().createIdleTask(activeConfig.deviceBusyTimeoutMillis, 0L);
        if (ti.adjust(0L) > 0)
        {
            // Wait for the device to be idle for the given duration and threshold
            return (false);
        }

        // Asks the schedule using the last calendar completion time and duration.
        return activeConfig.syncSchedule.shouldSync(lastContactCheck, contactCheckDuration);
    }

    /**
     * Determines whether or not to check the mobile device for contact changes
     */
    private boolean shouldCheckContacts()
    {
        // Same gates as shouldCheckCalendar, for collection type 1 and the contact timing fields.
        SyncRecord sr = activeConfig.findCollectionByType(1);
        if (sr == null || !sr.isActive())
            return false;

        // Don't check while the PIM is in use
        if (PimUtil.isPimInUse())
        {
            return (false);
        }

        if (this.forced)
        {
            return true;
        }

        LongAdjuster ti = SecurityManager.getInstance().createIdleTask(activeConfig.deviceBusyTimeoutMillis, 0L);
        if (ti.adjust(0L) > 0)
        {
            // Wait for the device to be idle for the given duration and threshold
            return (false);
        }

        return activeConfig.syncSchedule.shouldSync(lastContactCheckTime, contactDuration);
    }

    /**
     * Returns true if a calendar or contacts check is due
     */
    public final boolean hasPendingChanges()
    {
        // Short-circuits, so the contacts gates are not evaluated when a calendar check is due.
        return (shouldCheckCalendar() || shouldCheckContacts());
    }

    /**
     * Force the scheduled process to occur
     */
    public final void forceCheck()
    {
        // Takes effect on the next nextState run, and only for active collections while the PIM is
        // free.
        forced = true;
    }

    /**
     * Checks the device for calendar and contact changes and returns the next state.
     */
    public final StateMachine nextState()
    {
        MethodTrace mt = new MethodTrace("CheckingPimChangesState", "run");
        mt.logEntry();

        try
        {
            // Cancellation is rechecked between phases, so a check that has already started
            // completes first.
            if (cancelled)
            {
                return null;
            }

            boolean hasChanges = false;
            java.util.Vector changes = new java.util.Vector();

            // A deferred flag makes the check mandatory and skips its shouldCheck call.
            this.needsCalendarCheck = calendarDeferred || shouldCheckCalendar();
            this.needsContactCheck = contactsDeferred || shouldCheckContacts();
            // A forced check that the PIM being in use held back stays asked for.
            if (!PimUtil.isPimInUse())
            {
                this.forced = false;
            }
            // Deferral is consumed here; it is set again below only if the device is still busy.
            this.calendarDeferred = false;
            this.contactsDeferred = false;

            if (cancelled)
            {
                return null;
            }

            // Note that the calendar and contacts blocks pretty much do the same thing with different error messages

            // Calendar
            if (needsCalendarCheck)
            {
                host.getContactsHandler().setStatusMessage("PimBridge will check the device for calendar changes when idle.  To force this check now, select 'Sync Now'.");
                AppLog.logInfo("CheckingPimChangesState : Checking for changes to events");
                host.notifyStateMessageChanged("Looking for client changes");
                SyncRecord sr = activeConfig.findCollectionByType(2);
                // Start time for the duration recorded after the check.
                java.util.Date usedCalendarCheck = new java.util.Date();

                try
                {
                    if (host.getCalendarCollection().syncChanges())
                    {
                        AppLog.logInfo("CheckingPimChangesState : Synchronizing events changes");

                        hasChanges = true;
                        changes.addElement(sr);
                    }
                }
                catch (SyncException se)
                {
                    host.notifyStateMessageChanged("Error: " + se.getMessage());

                    // Errors with code 0 or less are shown but not fatal: the check still counts
                    // as done and the contacts check follows. Positive codes go to the outer
                    // handler.
                    if (se.getErrorCode() > 0)
                        throw se;
                }
                catch (DeviceBusyException dbe)
                {
                    host.notifyStateMessageChanged("Client checks delayed while device in use.");
                    // The calendar is retried next run; the contacts check is skipped this round
                    // and no timestamp is updated.
                    this.calendarDeferred = true;

                    return nextState2();
                }

                java.util.Date completedCalendarCheck = new java.util.Date();
                this.lastContactCheck = completedCalendarCheck;
                // Example: started at 12:00:00.000 and done at 12:00:02.500 gives 2500 ms.
                this.contactCheckDuration = completedCalendarCheck.getTime() - usedCalendarCheck.getTime();
            }

            if (cancelled)
            {
                return null;
            }

            // Next, contacts
            if (needsContactCheck)
            {
                host.getContactsHandler().setStatusMessage("PimBridge will check the device for contact changes when idle.  To force this check now, select 'Sync Now'.");
                AppLog.logInfo("CheckingPimChangesState : Checking for changes to contacts");
                host.notifyStateMessageChanged("Looking for client changes");
                SyncRecord sr = activeConfig.findCollectionByType(1);
                java.util.Date usedContactsCheck = new java.util.Date();

                try
                {
                    // Contacts are checked through the inbox collection. Unlike the calendar block
                    // there is no inner SyncException catch, so one raised here reaches the outer
                    // handler.
                    if (host.getInboxCollection().checkForChanges())
                    {
                        AppLog.logInfo("CheckingPimChangesState : Synchronizing contacts changes");

                        hasChanges = true;
                        changes.addElement(sr);
                    }
                }
                catch (DeviceBusyException dbe)
                {
                    host.notifyStateMessageChanged("Client checks delayed while device in use.");
                    this.contactsDeferred = true;

                    // Calendar changes found above are still queued up
                    if (hasChanges)
                    {
                        // Calendar changes still go to the transport while contacts wait for the
                        // next run.
                        host.getTransportHandler().process(changes, 0);

                        return host.getTransportHandler();
                    }

                    return nextState2();
                }

                java.util.Date completedContactsCheck = new java.util.Date();
                this.lastContactCheckTime = completedContactsCheck;
                // Duration in ms, computed the same way as for the calendar.
                this.contactDuration = completedContactsCheck.getTime() - usedContactsCheck.getTime();
            }

            if (cancelled)
            {
                return null;
            }

            // A suspended state goes to the state notifier before changes are handed on, so
            // changes found in this run are not processed on this path.
            if (this.isSuspended())
            {
                return host.getStateNotifier();
            }

            // Queue up any changes
            if (hasChanges)
            {
                // changes holds the SyncRecord of each collection with changes, calendar first; 0
                // is passed as the operation id.
                host.getTransportHandler().process(changes, 0);

                return host.getTransportHandler();
            }

            return nextState2();
        }
        catch (SyncException se)
        {
            // SyncExceptions from either check end up here: the error is stored on the command
            // queue, which becomes the next state.
            AppLog.logErrorWithThrowable("Exception running CheckingPimChangesState.", se);
            host.getCommandQueue().setError(se);

            return host.getCommandQueue();
        }
        catch (Throwable tw)
        {
            tw.printStackTrace();
            AppLog.logErrorWithThrowable("Unexpected exception running CheckingPimChangesState.", tw);
            // Exceptions are passed whole; other Throwables, such as Errors, are passed only as
            // their text.
            if (tw instanceof java.lang.Exception)
                host.getCommandQueue().setError((Exception) tw);
            else
                host.getCommandQueue().setErrorMessage(tw.toString());
            return host.getCommandQueue();
        }
        finally
        {
            // Runs on every return, including the null returns for cancellation.
            mt.exit();
        }
    }

    /**
     * Default next state when nothing is queued: the connection monitor when the schedule says to
     * always sync at the current time, otherwise the transport handler.
     */
    private StateMachine nextState2()
    {
        if (activeConfig.syncSchedule.isAlwaysSync(new java.util.Date()))
            return host.getConnectionMonitor();
        else
            return host.getTransportHandler();
    }

    public final void onConfigChanged()
    {
        // Intentionally ignored
    }

    public final void onRefresh()
    {
    }

    public final void process(Vector records, int operationId)
    {
        // Forwards records to the transport handler unchanged.
        host.getTransportHandler().process(records, operationId);
    }

    public final int getPriority()
    {
        return 3;
    }

    public final void cancel()
    {
        cancelled = true;
    }

    public final void setEnabled(boolean enabled)
    {
        // Ignores enabled; it only wakes one thread waiting on lock4, if there is one.
        synchronized (lock4)
        {
            lock4.notify();
        }
    }
}
