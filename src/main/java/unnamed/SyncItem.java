package unnamed;

import java.util.Date;
import java.util.Vector;

/**
 *  Abstract base class of the items of a sync collection.
 */
public abstract class SyncItem
{
    /** sync revision number */
    protected int revision = 1;

    /** The cached search text for this item (lowercase). */
    private String cachedSearchText = null;

    /** Item flags. */
    protected short flags;

//--------------------------------------------------------------------------

	/**
     *  The type of this item.
     *
     * @return Static value
     */
    public abstract short getType();

//--------------------------------------------------------------------------

    /** The task/event name.
     * 
     * @return The task/event name 
     */
    public abstract String getSubject();

//--------------------------------------------------------------------------

    /** Get the task/event notes.
     * 
     * @return The task/event notes 
     */
    public abstract Address getNotes();

//--------------------------------------------------------------------------

    /**
     * The categories for this task/event.
     * 
     * @return A vector of String categories 
     */
    public abstract Vector getCategories();

//--------------------------------------------------------------------------

    /** Priority level.
     * 
     * @return priority id
     */
    public abstract int getPriority();

//--------------------------------------------------------------------------

    public final short getFlags()
    {
        return flags;
    }

//--------------------------------------------------------------------------

    public void setFlags(short flags)
    {
        this.flags = flags;
    }

    public abstract boolean isSet(int iFlag);

    public abstract void setFlag(int iFlag,boolean fState);

//--------------------------------------------------------------------------

    /** Get the due date 
     * 
     * @return The date that the task/event is due
     */
    public abstract Date getDueDate();

//--------------------------------------------------------------------------

    /** Get the completion date 
     * 
     * @return The date that the task/event was completed as a Date 
     */
    public abstract Date getCompletionDate();

//--------------------------------------------------------------------------

    /** Get the date that matches the status of the item.
     * 
     * @return due date when the status is 6, otherwise the completion date.
     */
    public final Date getDate()
    {
        // Status 6 selects the due date. Every other status gives the completion date.
        return getStatus() == 6 ? getDueDate() : getCompletionDate();
    }

//--------------------------------------------------------------------------

    /** Get the recurrence information.
     * 
     * @return The recurrence of the item as a integer.
     */
    public abstract int getRecurrence();

//--------------------------------------------------------------------------

    /** Determines if the task is not complete and overdue
     * 
     * @return True if the task is not complete and overdue, false
     *         otherwise.
     */
    public abstract boolean isOverdue();

//--------------------------------------------------------------------------

    /** Get the task status.
     * 
     * @return The task status as a integer.
     */
    public abstract int getStatus();

//--------------------------------------------------------------------------

    /**
     * Checks if this item is accepted by a search.<br>
     * The subject and the notes are searchable.<br>
     * The lower case search text is cached.
     * 
     * @param theFilter The search filter text.
     * @return true iff the item matches the search.
     */
    public final boolean matchesSearch(String theFilter)
    {
        // The text is built on the first search only. The field is private and set only here, so
        // later changes to the subject or notes are never seen by this method.
        if (cachedSearchText == null)
        {
            String subject = getSubject();
            // Without notes, only the subject is searched.
            if (getNotes() != null)
            {
                cachedSearchText = subject + " " +
                            getNotes().getAddress() + " " +
                            getNotes().getComment();
            }
            else
            {
                cachedSearchText = subject;
            }
            cachedSearchText = cachedSearchText.toLowerCase();
        }
        // theFilter must not be null. An empty filter matches every item, since indexOf("") is 0.
        // For example, subject "Team Meeting" with notes "Room 4" and "bring slides" caches "team
        // meeting room 4 bring slides", which the filter "MEET" matches.
        if (cachedSearchText.indexOf(theFilter.toLowerCase()) > -1)
        {
            return true;
        }
        return false;
    }

//--------------------------------------------------------------------------

    /** The local id of the item in its store, the value getRecurrence returns. */
    public final int getUid()
    {
        return getRecurrence();
    }

    /** The addresses the item goes to: the recipients of a message. */
    public final Vector getAddresses()
    {
        return getCategories();
    }

    /** The sender of the item. */
    public final Address getFromAddress()
    {
        return getNotes();
    }
}// SyncItem
