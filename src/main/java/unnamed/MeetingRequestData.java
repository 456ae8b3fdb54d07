package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Vector;

/**
 * Holds the details of a meeting request and builds the text bodies shown for meeting requests and responses.
 */
public final class MeetingRequestData implements StreamSerializable {

	/**
	 * A list of meeting items, only read and written with the rest of the data.
	 */
	private Vector items;
	
	/** The encapsulation of all the various fields */
	private ByteKeyedTable properties;
	
	/**
	 * Filled only by buildMeetingRequestBody, then written by writeTo and restored by readFrom.
	 * buildMeetingResponseBody never changes it.
	 */
	private String body = ""; //The auto-generated body.

	/**
	 * These values are the keys written out with the properties table, so renumbering one changes
	 * how stored data reads back. Each key must stay unique.
	 */
	private final static byte	MEETING_REQUEST_ALL_DAY 			= 1;
	private final static byte	MEETING_REQUEST_START_TIME 			= 2;
	private final static byte	MEETING_REQUEST_END_TIME 			= 3;
	private final static byte	MEETING_REQUEST_CREATION_DATE 		= 4;
	private final static byte	MEETING_REQUEST_MEETING_TYPE 		= 5;
	private final static byte	MEETING_REQUEST_LOCATION 			= 6;
	private final static byte	MEETING_REQUEST_ORGANISER 			= 7;
	private final static byte	MEETING_REQUEST_RECURRENCE_ID 		= 8;
	private final static byte	MEETING_REQUEST_SEQUENCE 			= 9;
	private final static byte	MEETING_REQUEST_RESPONSE_REQUESTED 	= 10;
	private final static byte	MEETING_REQUEST_STATUS 				= 11;
	private final static byte	MEETING_REQUEST_PRIORITY 			= 12;
	private final static byte	MEETING_REQUEST_TIMEZONE 			= 13;
	private final static byte	MEETING_REQUEST_GLOBALID 			= 14;
	private final static byte	MEETING_REQUEST_RECURRENCE_TYPE 	= 16;
	private final static byte	MEETING_REQUEST_OCCURRENCES 		= 17;
	private final static byte	MEETING_REQUEST_INTERVAL			= 18;
	private final static byte	MEETING_REQUEST_DAYS_OF_WEEK		= 19;
	private final static byte	MEETING_REQUEST_DAY_OF_MONTH		= 20;
	private final static byte	MEETING_REQUEST_WEEK_OF_MONTH		= 21;
	private final static byte	MEETING_REQUEST_MONTH_OF_YEAR		= 22;
	private final static byte	MEETING_REQUEST_MALFORMED  			= 24;
	
	
	/**
	 * Creates empty meeting request data.
	 *
	 */
	public MeetingRequestData () {
		super();
		this.items = new Vector();
		this.properties = new ByteKeyedTable();
		this.body = "";
	}
	
	/**
	 * Sets whether or not this is an all day event.
	 * @param allDay boolean	True if the event is all day, false otherwise.
	 */
	public final void setAllDay(boolean allDay) {
		this.properties.put(MEETING_REQUEST_ALL_DAY, new Boolean(allDay));
	}
	
	/**
	 * Returns the meeting start time.
	 * @return startTime String
	 */
	public final String getStartTime() {
		// Returns null when no start time has been set.
		return (String) this.properties.get(MEETING_REQUEST_START_TIME);
	}
	
	/**
	 * Sets the meeting start time.
	 * @param startTime String
	 */
	public final void setStartTime(String  startTime) {
		this.properties.put(MEETING_REQUEST_START_TIME, startTime);
	}
	
	/**
	 * Returns the meeting end time.
	 * @return endTime String
	 */
	public final String getEndTime() {
		return (String) this.properties.get(MEETING_REQUEST_END_TIME);
	}
	
	/**
	 * Sets the meeting end time.
	 * @param endTime String	The time the meeting ends.
	 */
	public final void setEndTime(String endTime) {
		this.properties.put(MEETING_REQUEST_END_TIME, endTime);
	}
	
	/**
	 * Returns the creation date.
	 * @return creationDate String
	 */
	public final String getCreationDate() {
		return (String) this.properties.get(MEETING_REQUEST_CREATION_DATE);
	}
	
	/**
	 * Sets the creation date.
	 * @param creationDate String
	 */
	public final void setCreationDate(String creationDate) {
		this.properties.put(MEETING_REQUEST_CREATION_DATE, creationDate);
	}	
	
	/**
	 * Gets the meeting type.
	 * @return meetingType int
	 */
	private final int getMeetingType() {
		// Throws NullPointerException if setMeetingType was never called. buildMeetingRequestBody
		// depends on it, and MeetingRequestParser.populate always sets it.
		return ((Integer)this.properties.get(MEETING_REQUEST_MEETING_TYPE)).intValue();
	}
	
	/**
	 * Sets the meeting type.
	 * @param meetingType int
	 */
	public final void setMeetingType(int meetingType) {
		this.properties.put(MEETING_REQUEST_MEETING_TYPE, new Integer(meetingType));
	}
	
	//The simpler getter and setter functions:
	/**
	 * Sets the location of the meeting in string form.
	 * @param location String
	 */
	public final void setLocation(String location) {
		this.properties.put(MEETING_REQUEST_LOCATION, location);
	}
	
	/**
	 * Returns the location of the meeting as a string.
	 * @return location String
	 */
	public final String getLocation(){
		String buffer = ((String) this.properties.get(MEETING_REQUEST_LOCATION));
		// Never returns null: both a missing and an empty location come back as "".
		return (StringUtil.isNullOrEmpty(buffer) ? "" : buffer);
	}

	/**
	 * Sets the organiser of the meeting in string form.
	 * @param organiser String
	 */
	public final void setOrganiser(String organiser) {
		this.properties.put(MEETING_REQUEST_ORGANISER, organiser);
	}
	
	/**
	 * Returns the organiser of the meeting as a string.
	 * @return organiser String
	 */
	private final String getOrganiser() {
		String buffer = ((String) this.properties.get(MEETING_REQUEST_ORGANISER));
		return (StringUtil.isNullOrEmpty(buffer) ? "" : buffer);
	}
	
	
	/**
	 * Sets the recurrence id of the meeting.
	 * @param recurrenceId
	 */
	public final void setRecurrenceId(Date recurrenceId) {
		this.properties.put(MEETING_REQUEST_RECURRENCE_ID, recurrenceId);
	}
	
	/**
	 * The revision to this Object ID.
	 */
	public final int getSequence() {
		// Throws NullPointerException if setSequence was never called.
		// MeetingRequestParser.populate always sets it, defaulting to 0.
		return ((Integer)this.properties.get(MEETING_REQUEST_SEQUENCE)).intValue();
	}
	
	/** 
	 * The revision to this Object ID.
	 */
	public final void setSequence(int seq) {
		this.properties.put(MEETING_REQUEST_SEQUENCE, new Integer(seq));
	}

	/**
	 * Sets whether or not the organiser requested a response.
	 * @param r boolean	True if a response is requested, false otherwise.
	 */
	public final void setResponseRequested(boolean r) {
		this.properties.put(MEETING_REQUEST_RESPONSE_REQUESTED, new Boolean(r));
	}


	/**
	 * Sets the status of the meeting.
	 */
	public final void setStatus(int status) {
		this.properties.put(MEETING_REQUEST_STATUS, new Integer(status));
	}

	/**
	 * Sets the priority of the meeting.
	 * @param prio int
	 */
	public final void setPriority(int prio) {
		this.properties.put(MEETING_REQUEST_PRIORITY, new Integer(prio));
	}

	public final void setTimeZone(String timeZone) {
		this.properties.put(MEETING_REQUEST_TIMEZONE, timeZone);
	}
	
	public final void setGlobalId(String globalId) {
		this.properties.put(MEETING_REQUEST_GLOBALID, globalId);
	}

	public final String getGlobalId() {
		return (String) this.properties.get(MEETING_REQUEST_GLOBALID);
	}
	
	/**
	 * Stored as given. buildMeetingRequestBody reads a null flag as not malformed.
	 */
	public final void setMalformed(Boolean b) {
		this.properties.put(MEETING_REQUEST_MALFORMED, b);	
	}
		
	/* This class, instead of re-building a notes field, steals the notes field from the original email. */
	private String notes = "";
	
	/**
	 * Stays "" until buildMeetingRequestBody finds the notes delimiter in a message. writeTo does
	 * not persist it.
	 */
	public final String getNotes() {
		return this.notes;
	}
	
	/**
	 * Sets the type of recurrence.  This must be a value between 0 and 6 inclusive.
	 * @param recurrenceType
	 */
	public final void setType(int recurrenceType) {
		this.properties.put(MEETING_REQUEST_RECURRENCE_TYPE, new Integer(recurrenceType));
	}
	
	/**
	 * Sets the number of occurrences.
	 * @param count
	 */
	public final void setRecurrenceCount(int count) {
		this.properties.put(MEETING_REQUEST_OCCURRENCES, new Integer(count));
	}
	
	/**
	 * Sets the frequency of occurrences.  This must not be 0.
	 * @param interval
	 */
	public final void setRecurrenceInterval(int interval) {
		this.properties.put(MEETING_REQUEST_INTERVAL, new Integer(interval));
	}
	
	/**
	 * Sets the bitmask representing the days of the week for the recurrence pattern.
	 * @param bitmask
	 */
	public final void setRecurrenceBitmask(int bitmask) {
		this.properties.put(MEETING_REQUEST_DAYS_OF_WEEK, new Integer(bitmask));
	}
	
	/**
	 * Sets the day of month for a type 2 or 5 recurrence pattern.
	 * @param dayOfMonth int
	 */
	public final void setRecurrenceDayOfMonth(int dayOfMonth) {
		this.properties.put(MEETING_REQUEST_DAY_OF_MONTH, new Integer(dayOfMonth));
	}
	
	/**
	 * Sets the week of the month for a type 3 or 6 recurrence pattern.<br>
	 * The value must be between 1 and 5 (inclusive).
	 * @param weekOfMonth
	 */
	public final void setRecurrenceWeekOfMonth(int weekOfMonth) {
		this.properties.put(MEETING_REQUEST_WEEK_OF_MONTH, new Integer(weekOfMonth));
	}
	
	/**
	 * Sets the month for a type 5 or type 6 recurrence pattern.<br>
	 * The month is represented as an int between 1 and 12.
	 * @param monthOfYear
	 */
	public final void setRecurrenceMonthOfYear(int monthOfYear) {
		this.properties.put(MEETING_REQUEST_MONTH_OF_YEAR, new Integer(monthOfYear));
	}
	
	/**
	 * Construct a string from the Meeting Invite.
	 * This function constructs a string that outlines the meeting and meeting details,
	 * and keeps it as the body of this object.
	 * 
	 * @return String Body
	 */
	public final String describeRequest(BaseMessage message) {
		// Builds the sections in a fixed order: header, malformed warning, meeting type, title,
		// all day, start, end, location, organiser, notes, response request.
		StringBuffer temp = new StringBuffer();
		try {
			temp.append("--Meeting Request--\r\n\r\n");
			final Boolean malformedFlag = (Boolean) properties.get(MEETING_REQUEST_MALFORMED);
			// A missing flag counts as not malformed.
			if (malformedFlag == null ? false : malformedFlag.booleanValue()) {
				temp.append("**WARNING - This Meeting Request contains errors, or is malformed. Please verify details on the server**\r\n\r\n");
			}

			/* Type 1 is a recurring series, type 2 a change to one meeting of a series */
			if (this.getMeetingType() == 1) {
				temp.append("This is a series of recurring meetings\r\n\r\n");
			} else if (this.getMeetingType() == 2) {
				temp.append("This is a change to a single meeting that is part of a series\r\n\r\n");
			}
			temp.append("Meeting Title: " + message.getSubject() + "\r\n");			

			final Boolean mr = (Boolean) properties.get(MEETING_REQUEST_ALL_DAY);
			final boolean allDay = (mr == null ? false : mr.booleanValue());				
			if (allDay) {
				temp.append("This is an all day event\r\n");
			}

			final String startTime = getStartTime();
			// A parse failure throws ValueException. It is only logged, so whatever text was
			// appended up to that point is still stored as the body and returned.
			final Date start = DateUtil.parseUtcDate(startTime);
			temp.append("Start Time: " + DateUtil.format(start, "MM/dd HH:mm") + "\r\n");			
			final String endTime = getEndTime();
			final Date end = DateUtil.parseUtcDate(endTime);
			temp.append("End Time: " + DateUtil.format(end, "MM/dd HH:mm") + "\r\n");
			/* try to get the location and organiser */
			if (!StringUtil.isNullOrEmpty(this.getLocation())) {
				temp.append("Location: " + this.getLocation() + "\r\n");
			}
			if (!StringUtil.isNullOrEmpty(this.getOrganiser())) {
				// The organiser line ends with a blank line. When there is no organiser, no blank
				// line separates the times from the notes.
				temp.append("Organiser: " + this.getOrganiser() + "\r\n\r\n");
			}
			/* take the notes */
			if (!StringUtil.isNullOrEmpty(message.getContent())) {
				// Notes are everything after the first delimiter, trimmed. The delimiter is 19
				// characters long, so a delimiter found at index 4 makes the notes start at index
				// 23.
				int noteStartIndex = message.getContent().indexOf("*~*~*~*~*~*~*~*~*~*");
				// Here we must consider the size of the delimiter.
				
				if (noteStartIndex != -1) {
					noteStartIndex += "*~*~*~*~*~*~*~*~*~*".length();
					// When the content has no delimiter, notes keeps its value from an earlier
					// call.
					this.notes = "";
					this.notes = message.getContent().substring(noteStartIndex).trim();
					temp.append("Notes: \r\n" + this.notes + "\r\n");
				}
			}

			final Boolean mrr = (Boolean) properties.get(MEETING_REQUEST_RESPONSE_REQUESTED);
			final boolean responseRequested = (mrr == null ? false : mrr.booleanValue());
			if (responseRequested) {
				// Appended last and without a trailing line break.
				temp.append("\r\n--The Organiser has requested you respond--");
			}
			
		} catch (IllegalArgumentException e) {
			// IllegalArgumentException from the date helpers is rethrown with its original text
			// attached, so nothing is stored in body.
			throw new IllegalArgumentException("Start or end time may not be null in constructMeetingBody " + e);
		} catch (ValueException e) {
			AppLog.logErrorWithThrowable("Parsing date in constructMeetingBody", e);
		}
		this.body = temp.toString();
		return body;
	}

	/**
	 * Returns the initial body of a meeting response message.
	 * This only returns a rather short String, formatted by the build method.
	 * @return body String	The temporary body of a meeting response (may be empty)
	 */
	public final String describeResponse(BaseMessage message) {
		// The result is only returned, never stored in body, so writeTo keeps the last request
		// body.
		StringBuffer temp = new StringBuffer();
		try {
			temp.append ("--Meeting Response--\r\n\r\n");
			temp.append (message.getSubject() + "\r\n");
			final Date d = DateUtil.parseUtcDate(this.getStartTime());
			temp.append ("Start Time: " + DateUtil.format(d, "MM/dd HH:mm") + "\r\n");
			if (!StringUtil.isNullOrEmpty(this.getLocation())) {
				temp.append ("Location: " + this.getLocation() + "\r\n");				
			}
			// Message types 7, 10, 8 and 9 each append one fixed line; other types append nothing.
			// Only the cancellation line is preceded by a blank line.
			if (message.getType() == 7) {
				temp.append ("\r\n *This meeting has been cancelled*");
			} else if (message.getType() == 10) {
				temp.append ("I will not attend");
			} else if (message.getType() == 8) {
				temp.append ("I will attend");
			} else if (message.getType() == 9) {
				temp.append ("I may attend");
			}
		} catch (IllegalArgumentException e) {
			throw new IllegalArgumentException("getStartTime may not be null or empty in constructMeetingResponse " + e);
		} catch (ValueException e) {
			AppLog.logErrorWithThrowable("Parsing getStartTime in constructMeetingResponse: " + this.getStartTime(), e);
		}		
		return temp.toString();
	}

	/**
	 * Reads in the items, the properties and the body.
	 * @param dis DataInputStream
	 * @throws IOException
	 */
	public final void readFrom (DataInputStream dis, int version) throws IOException {
	    // Must read in the same order writeTo writes: items, then properties, then body. The
	    // version is not consulted.
	    items = (Vector)RecordSerializer.readVector(dis);
	    properties = (ByteKeyedTable)RecordSerializer.readObject(dis);
		body  = dis.readUTF();		
	}	

	/**
	 * Writes out the items, the properties and the body.
	 * @param dos DataOutputStream
	 * @throws IOException
	 */
	public final void writeTo (DataOutputStream dos) throws IOException, RecordSerializationException {

		// Order must match readFrom.
		RecordSerializer.writeVector(items, dos);
		RecordSerializer.writeObject(properties, dos);
		dos.writeUTF(body);		

	}
	

}
