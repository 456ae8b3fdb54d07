package unnamed;

import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

/**
 * The MeetingRequestParser class parses a meeting request node from a wbxml stream
 * and copies its values into a {@link MeetingRequestData} through {@link MeetingRequestParser#populate}.
 */
public final class MeetingRequestParser extends TokenHandler {

    ///////////////////////////////////////////////////////////////////////////
    // FIELDS
    ///////////////////////////////////////////////////////////////////////////

    /**
     * The requestId is the general ID of the request
     */
    private String requestId;

    /**
     * The properties hold the things that can be pulled from the data stream
     */
    private IntKeyedMap properties;
    
    /**
     * Recurrance details.
     */
    private Recurrence recurrence;


    ///////////////////////////////////////////////////////////////////////////
    // METHODS
    ///////////////////////////////////////////////////////////////////////////
    /**
     * Initializes an instance.
     */
    public MeetingRequestParser() {
    	this.requestId = "";
    	this.properties = new IntKeyedMap();
    }

    /**
     * Returns the id associated with the request.
     * 
     * @see MeetingRequestParser#setTag
     */
    public final String getTag() {
        return this.requestId;
    }

    /**
     * Sets the id associated with the request.
     * 
     * @param tag The client ID associated with the request.
     */
    public final void setTag(final String tag) {
    	this.requestId = tag;
    }

    /**
     * Returns the value of a property.
     * 
     * @param key The property's key, as an integer.
     * @return String, an empty string "" if the value is not set.
     */
    private final String getValue(final int key) {
        // Casts to String, so keys 1 and 10, which hold Booleans, must be read through getAllDay
        // and getResponseRequested. Through here they would throw ClassCastException.
        String value = (String)this.properties.getValue(key);
        return (value == null ? "" : value);
    }
    
    /**
     * Turns a node of addresses into a comma delimited list,
     * using a backslash as the escape character.
     */
     private static final String parseList(final WbxmlReader reader) {
    	 // Collects the text of every start tag 540 below the current node and joins the texts
    	 // with ',' using '\' as the escape character. Returns "" when there are none.
    	 final Vector list = new Vector();

    	 final int codePathHint = reader.getDepth();

    	 /* This is only appropriate for fairly shallow trees. */
    	 while (reader.advance()) {
    		 // Stops at the end node at the starting depth, or once the reader climbs above it, so
    		 // sibling nodes are not consumed.
    		 if (reader.getNodeType() == 3 && codePathHint == reader.getDepth()) {
    			 break;
    		 }
    		 if (codePathHint > reader.getDepth()) {
    			 break;
    		 }
    		 
    		 switch (reader.getNodeType()) {
    		 case 1:

    			 switch (reader.getTagId()) {
    			 case 540:
    				 // Moves from the start tag onto its text node.
    				 reader.advance();
    				 final String next = reader.getValue();
    				 list.addElement(next);
    				 break;
    			 }
    			 break;
    		 }
    	 }
    	 /* Not all messages have all entities. */
    	 if (list.size() == 0) {
    		 return "";
    	 }
    	 /* Join the thing up. */
    	 final String total = StringUtil.join(list, ',', '\\');
    	 return total;
    }
     
     /**
      * Returns if the meeting is an all day event.
      * @return Boolean - the meeting as an all day event may be true or false.
      */
     private Boolean getAllDay() {
    	 return (Boolean)this.properties.getValue(1);	     
     }

     /**
      * Returns if the meeting requires a response.
      * @return Boolean
      */
     private Boolean getResponseRequested() {
    	 return (Boolean)this.properties.getValue(10);	     
     }

    /**
     * Assuming that the wbxml stream has already started to read, a Meeting request node is searched
     * for in the data.
     * The result is a parser with all the necessary fields filled in.
     *
     * @param reader WbxmlReader Wbxml data stream
     * @return parser An instance of MeetingRequestParser
     * @see MeetingRequestParser#populate
     */
    public static final MeetingRequestParser parse(final WbxmlReader reader) {
    	// Uses the same termination rules as parseList. Every case but 540 advances once to reach
    	// its value node. A repeated tag overwrites the earlier value.
    	final MeetingRequestParser parser = new MeetingRequestParser();
        final int codePathHint = reader.getDepth();
        
        while (reader.advance()) {
        	if (reader.getNodeType() == 3 && codePathHint == reader.getDepth()) {
        		break;
        	}
        	if (codePathHint > reader.getDepth()) {
        		break;
        	}
        	
        	// Only start tags are handled.
        	if (reader.getNodeType() != 1) {
        		continue;
        	}
        	
        	final int tagId = reader.getTagId();
            switch (tagId) {

            case 538:
                    reader.advance();
                    // Only the exact text "1" gives true. "true" or "01" give false.
                    Boolean bool = new Boolean(reader.getValue().equals("1"));
                    parser.properties.put(1, bool);
                    break;

            case 540:
                    // parseList consumes the nested nodes itself, from this start tag, and leaves
                    // the joined text under key 15.
                    String attendeesBuffer = parseList(reader);
                    parser.properties.put(15, attendeesBuffer);
                    break;

            case 542:
                    reader.advance();
                    String endTimeBuffer = reader.getValue();
                    // In this map key 4 holds the end time and key 3 the creation date. populate
                    // copies them through the named setters, not by key.
                    parser.properties.put(4, endTimeBuffer);
                    break;

            case 541:
                    reader.advance();
                    String dtStamp = reader.getValue();
                    parser.properties.put(3, dtStamp);
                    break;

            case 543:
                    reader.advance();
                    String instancetypeBuffer = reader.getValue();
                    parser.properties.put(5, instancetypeBuffer);
                    break;

            case 545:
                    reader.advance();
                    String locationBuffer = reader.getValue();
                    parser.properties.put(6, locationBuffer);
                    break;

            case 547:
                    reader.advance();
                    String organizerBuffer = reader.getValue();
                    parser.properties.put(7, organizerBuffer);
                    break;

            case 548:
                    reader.advance();
                    String ridBuffer = reader.getValue();
                    parser.properties.put(8, ridBuffer);
                    break;

            case 549:
                    reader.advance();
                    String reminderBuffer = reader.getValue();
                    parser.properties.put(9, reminderBuffer);
                    break;

            case 550:
                    reader.advance();
                    Boolean responseBool = new Boolean(reader.getValue().equals("1"));
                    parser.properties.put(10, responseBool);
                    break;

            case 561:
                    reader.advance();
                    String startTimeBuffer = reader.getValue();
                    parser.properties.put(2, startTimeBuffer);
                    break;

            case 564:
                    reader.advance();
                    String uidBuffer = reader.getValue();
                    parser.properties.put(14, uidBuffer);
                    break;

            case 562:
                    reader.advance();
                    String responseBuffer = reader.getValue();
                    parser.properties.put(11, responseBuffer);
                    break;
             
            case 1037:
                    reader.advance();
                    String importanceBuffer = reader.getValue();
                    parser.properties.put(12, importanceBuffer);
                    break;

            case 563:
                    reader.advance();
                    String tzBuffer = reader.getValue();
                    parser.properties.put(13, tzBuffer);
                    break;
                    
            case 551:
                    reader.advance();
                    // A second recurrence node replaces the first.
                    parser.recurrence = Recurrence.readLegacyRecurrence(reader);
                    break;
             default:
                    break;
            }
        }
        return parser;
    }

    /**
     * Does nothing.
     * @param value String
     */
    public final void setValue(final String value) {
        return;
    }

    /**
     * Populate a {@link MeetingRequestData} with data from the MeetingRequestParser.<br>
     * Required values that are missing or invalid are logged and the data is marked as malformed.
     * 
     * @param destination the data to fill in
     */
    public final void populate(final MeetingRequestData destination) {
		// Missing or invalid values do not stop processing. Every check runs and the combined
		// result is written once at the end.
		final MethodTrace trace = new MethodTrace("ASMeetingRequest", "update");
		trace.logEntry();
		boolean malformed = false;
		try  {
			/*
			 * REQUIRED: Must never be empty.
			 */
			String buffer = null;
			buffer = this.getValue(14);
			if (!StringUtil.isNullOrEmpty(buffer)) {
				destination.setGlobalId(buffer);
			} else {
				AppLog.logError("Meeting global Object ID may not be null");
				malformed = true;
			}

			/*
			 * OPTIONAL : May be null
			 * FORMAT: 0 (All-day event false) or 1 (All-day event true)
			 */
			if (this.getAllDay() == null ? false : true) {
				destination.setAllDay(this.getAllDay());
			}					

			/*
			 * REQUIRED : MUST not be empty.
			 * Contains the start time for the meeting.
			 */
			buffer = this.getValue(2);
			if (!StringUtil.isNullOrEmpty(buffer)) {
				destination.setStartTime(this.getValue(2));
			} else {
				AppLog.logError("Meeting ID: " + this.getValue(14) + ", start time may not be null");
				malformed = true;
			}

			/*
			 * REQUIRED : MUST not be empty.
			 * Contains the creation date for the meeting.
			 */
			buffer = this.getValue(3);
			if (!StringUtil.isNullOrEmpty(buffer)) { 
				destination.setCreationDate(this.getValue(3));
			} else {
				AppLog.logError("Meeting ID: " + this.getValue(14) + ", creation date may not be null");
				malformed = true;
			}

			/*
			 * REQUIRED : MUST not be empty.
			 * Contains the end time for the meeting.
			 */

			buffer = this.getValue(4);
			if (!StringUtil.isNullOrEmpty(buffer)) { 
				destination.setEndTime(this.getValue(4));
			} else {
				AppLog.logError("Meeting ID: " + this.getValue(14) + ", end time may not be null");
				malformed = true;
			}

			/*
			 * OPTIONAL: defaults to 0, values outside 0 to 3 become 0.
			 */
			buffer = this.getValue(5);
			int value = 0;
			if (!StringUtil.isNullOrEmpty(buffer)) {
				// A non-numeric value throws NumberFormatException out of populate. The fields set
				// so far stay set, setMalformed is not reached, and only the trace is closed. The
				// same applies to keys 9, 11 and 12.
				value = Integer.parseInt(buffer);
				// Out-of-range types fall back to 0, so "5" and "-1" both store 0 without marking
				// the data malformed.
				if (value < 0 || value > 3) {
					value = 0;
				}
				destination.setMeetingType(value);
			} else {
				destination.setMeetingType(0);
			}

			/*
			 * OPTIONAL: May be empty.
			 */
			if (!StringUtil.isNullOrEmpty(this.getValue(6))) {							
				destination.setLocation(this.getValue(6));
			}
			
			/*
			 * REQUIRED: Must never be empty.
			 */
			buffer = this.getValue(7);
			if (!StringUtil.isNullOrEmpty(buffer)) {
				destination.setOrganiser(this.getValue(7));
			} else {
				AppLog.logError("Meeting ID: " + this.getValue(14) + ", organiser may not be null");
				malformed = true;
			}

			/*
			 * OPTIONAL : when present it must be a correctly formatted date.
			 */
			buffer = this.getValue(8);
			if (!StringUtil.isNullOrEmpty(buffer)) {
				try {
					final Date recurrenceId = DateUtil.parseUtcDate(this.getValue(8));
					destination.setRecurrenceId(recurrenceId);				
				} catch (ValueException e) {
					AppLog.logError("Meeting ID: " + this.getValue(14) + ", Recurrence ID is incorrectly formatted: " + this.getValue(8));
					malformed = true;
				}
			}

			/*
			 * See {@link MeetingRequestData#getSequence}/{@link MeetingRequestData#setSequence}.
			 * Defaults to 0.
			 */
			buffer = this.getValue(9);
			value = 0;
			if (!StringUtil.isNullOrEmpty(buffer)) {
				// The sequence is not range-checked.
				value = Integer.parseInt(buffer);
				destination.setSequence(value);
			} else {
				destination.setSequence(0);
			}

			if (this.getResponseRequested() != null) {
				destination.setResponseRequested(this.getResponseRequested());
			}

			/*
			 * OPTIONAL: May be empty.
			 * Values outside 0 to 3 become 0.
			 */
			buffer = this.getValue(11);
			value = 0;
			// Unlike the meeting type, an absent status or priority is not set at all and keeps
			// any earlier value.
			if (!StringUtil.isNullOrEmpty(buffer)) {
				value = Integer.parseInt(buffer);
				if (value < 0 || value > 3) {
					value = 0;
				}
				destination.setStatus(value);
			}

			/*
			 * OPTIONAL.  May be empty.
			 * Values outside 0 to 3 become 0.
			 */
			buffer = this.getValue(12);
			value = 0;
			if (!StringUtil.isNullOrEmpty(buffer)) {	
				value = Integer.parseInt(buffer);
				if (value < 0 || value > 3) {
					value = 0;
				}
				destination.setPriority(value);
			}

			/*
			 * REQUIRED: MUST NOT be empty.
			 * Specifies the time zone for this notification.
			 * Stored as the ID of the time zone.
			 */
			buffer = this.getValue(13);
			if (!StringUtil.isNullOrEmpty(buffer)) {
				TimeZone tz;
				// TimeZone.getTimeZone returns GMT for an ID it does not know, so an unknown zone
				// is not flagged.
				tz = TimeZone.getTimeZone(this.getValue(13));
				
				destination.setTimeZone(tz.getID());
			} else {
				AppLog.logError("Meeting ID: " + this.getValue(14) + ", time zone may not be null");
				malformed = true;
			}

			if (this.recurrence != null) {
				/* Check the frequency */
				if (recurrence.getFrequency() < 0 || recurrence.getFrequency() > 6) {
					AppLog.logError("Meeting ID: " + this.getValue(14) + ", recurrence Type is invalid: " + recurrence.getFrequency());
					malformed = true;
				} else {
					destination.setType(recurrence.getFrequency());
				}
				
				/* zero or less may be discarded */
				if (recurrence.getCount() <= 0) {
					;
				} else {
					destination.setRecurrenceCount(recurrence.getCount());					
				}

				// This field must be positive.
				if (recurrence.getInterval() <= 0) {
					AppLog.logError("Meeting ID: " + this.getValue(14) + ", Interval is invalid: " + recurrence.getInterval());
					malformed = true;
				} else {
					destination.setRecurrenceInterval(recurrence.getInterval());
				}
				
				// Only 1 to 127, the seven low bits, are stored. Other values are dropped without
				// marking the data malformed.
				if (recurrence.getByDay() <= 0 || recurrence.getByDay() >= 128) {
					;
				} else {
					destination.setRecurrenceBitmask(recurrence.getByDay());
				}
				
				// The day of month is checked only for frequencies 2 and 5, and must be 1 to 31.
				if (recurrence.getFrequency() == 2 || recurrence.getFrequency() == 5) {
					if (recurrence.getDayOfMonth() <= 0 || recurrence.getDayOfMonth() >= 32) {
						// Types of 2 and 5 only.
						AppLog.logError("Meeting ID: " + this.getValue(14) + ", Day of Month is invalid: " + recurrence.getDayOfMonth());
						malformed = true;
					} else {
						destination.setRecurrenceDayOfMonth(recurrence.getDayOfMonth());
					}
				}
				if (recurrence.getFrequency() == 3 || recurrence.getFrequency() == 6) {					
					// The week of month is checked only for frequencies 3 and 6, and must be 1 to
					// 5.
					if (recurrence.getWeekOfMonth() <= 0 || recurrence.getWeekOfMonth() >= 6) {
						// Types of 3 and 6 only.
						AppLog.logError("Meeting ID: " + this.getValue(14) + ", Week of Month is invalid: " + recurrence.getWeekOfMonth());
						malformed = true;
					} else {
						destination.setRecurrenceWeekOfMonth(recurrence.getWeekOfMonth());
					}
				}
				// This also runs for frequencies above 6, which were already flagged. The month
				// must be 1 to 12.
				if (recurrence.getFrequency() > 4) {
					if (recurrence.getMonthOfYear() <= 0 || recurrence.getMonthOfYear() >= 13) {
						// Types of 5 and 6 only.
						AppLog.logError("Meeting ID: " + this.getValue(14) + ", Month of Year is invalid: " + recurrence.getMonthOfYear());
						malformed = true;
					} else {
						destination.setRecurrenceMonthOfYear(recurrence.getMonthOfYear());						
					}
				}
				
			}
			
			// Written last so the flag reflects every check above.
			destination.setMalformed(new Boolean(malformed));

		} finally {
			trace.exit();
		}
		return;
	}

    /**
     * Writes nothing.
     * @param serializer WbxmlWriter
     * @param props ProtocolInfo
     */
    public final void readEntries(final WbxmlWriter serializer, final ProtocolInfo props) {
    }

    /**
     * Returns the request id and the global id as a string.
     * 
     * @return String The format is: "Meeting Request ID: <request id>, ID: <global id>"
     */
    public final String toString() {
        return "Meeting Request ID: " + this.requestId + ", ID: " + this.getValue(14);
    }

    /**
     * Does nothing.
     * @param reader WbxmlReader to read the stream from
     */
    public final void readTokens(final WbxmlReader reader){}
    
}
