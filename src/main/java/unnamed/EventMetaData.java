package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

/**
 * Stores an event name and its {@link #startDate}.
 */
public final class EventMetaData extends NamedBlob {

    /**
     * The start date for the Event.
     * 
     * @see #getStartDate()
     */
    private Date startDate;

    /**
     * startDate stays null until readFrom sets it.
     */
    public EventMetaData() {
    }

    /**
     * Constructor.
     * 
     * @param eventName
     *            name for the Event.
     * @param eventStartDate
     *            start date for the Event. Not {@code null}.
     */
    public EventMetaData(String eventName, Date eventStartDate) {
        super(eventName, null);
        if (eventStartDate == null) {
            throw new IllegalArgumentException("EventMetaData::Ctor - StartDate is null for item: " + eventName);
        }
        this.startDate = eventStartDate;
    }

    /**
     * {@inheritDoc}
     * <p>
     * From format version 704 on, also reads the Event start date in addition to the serialised fields
     * {@link NamedBlob} provides.
     */
    public final void readFrom(DataInputStream str, int version) throws IOException {
        super.readFrom(str, version);
        // Data older than format version 704 has no start date, so startDate is left as it was,
        // null for an instance made by the no-argument constructor.
        if (version < 704) {
            return;
        }
        this.startDate = new Date(str.readLong());
    }

    /**
     * {@inheritDoc}
     * <p>
     * Serialises {@link #startDate} in addition to the serialised fields {@link NamedBlob} provides.
     */
    public final void writeTo(DataOutputStream str) throws IOException {
        super.writeTo(str);
        // Needs a non-null startDate. An instance read from pre-704 data throws here.
        str.writeLong(this.startDate.getTime());
    }

    /**
     * @return the start date for this {@link EventMetaData}.
     */
    public final Date getStartDate() {
        return startDate;
    }

}
