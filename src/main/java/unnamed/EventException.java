/*
 * Holds one exception to a recurring event: its date, its deleted state and, for exceptions that
 * are not deleted, uid, record id, subject, location, body and note. Instances come either from a
 * WBXML exceptions list through parseExceptions and parseException, or from local dates as deleted
 * entries through createExceptions. writeExceptions serializes a vector back as deleted-flag and
 * date pairs only. addExceptDates turns the stored dates into except dates on a
 * javax.microedition.pim RepeatRule.
 */
package unnamed;

import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.pim.RepeatRule;

public final class EventException {
    private String exceptionDate = "";
    private boolean deleted = false;
    private boolean allDay = false;
    private String uid = "";
    private String recordId = "";
    private String subject = "";
    private String location = "";
    private String body = "";
    private String note = "";

    /**
     * Collects one EventException per 1043 child of the current element and skips those that
     * parseException rejects. The loop ends at the element's closing node, and the result is an
     * empty vector if none qualify.
     */
    public static Vector parseExceptions(WbxmlReader reader) {
        Vector v = new Vector();
        int wbxmlVersion14depth = reader.getDepth();
        int i = wbxmlVersion14depth;
        while(reader.advance()
                        && !(reader.getNodeType() == 3 && i == reader.getDepth())
                        && i <= reader.getDepth()) {
            if(reader.getNodeType() == 1) {
                switch(reader.getTagId()) {
                    case 1043:
                        EventException exc;
                        if((exc = parseException(reader)) != null) {
                            v.addElement(exc);
                        }
                }
            }
        }

        return v;
    }

    /**
     * Each Date in the enumeration becomes a deleted exception formatted in UTC. For example, with
     * allDayEvent true and an offset of 3600000 ms, 10:00 UTC is formatted as 09:00 UTC; without
     * allDayEvent the date is formatted unchanged.
     */
    public static Vector createExceptions(Enumeration deletedExceptionDates, boolean allDayEvent, int timeZoneOffsetTime) {
        Vector v = new Vector();
        while (deletedExceptionDates.hasMoreElements()) {
            Date d = (Date)deletedExceptionDates.nextElement();
            if(allDayEvent) {
                // All-day dates are shifted back by the given offset
                d = new Date(d.getTime() - timeZoneOffsetTime);
            }
            EventException ex = new EventException();
            ex.exceptionDate = DateUtil.formatUtc(d);
            ex.deleted = true;
            v.addElement(ex);
        }
        return v;
    }

    /**
     * Reads one exception subtree into a new object, returning it or null when it fails the checks
     * at the end. A field whose element is missing or empty keeps its empty-string or false
     * default.
     */
    private static EventException parseException(WbxmlReader reader) {
        boolean okToAdd = true;
        EventException ex = new EventException();

        int wbxmlVersion14depth = reader.getDepth();
        int i = wbxmlVersion14depth;
        while(reader.advance()
                        && !(reader.getNodeType() == 3 && i == reader.getDepth())
                        && i <= reader.getDepth()) {
            if(reader.getNodeType() == 1) {
                switch(reader.getTagId()) {
                    case 1063:
                        if (!reader.isEmpty()) {
                            reader.advance();
                            ex.uid = reader.getValue();
                        }
                        break;
                    case 1030:
                        if (!reader.isEmpty()) {
                            reader.advance();
                            ex.allDay = reader.getValue().equals("1"); //$NON-NLS-1$
                        }
                        break;
                    case 1046:
                        if(!reader.isEmpty()) {
                            reader.advance();
                            ex.exceptionDate = reader.getValue();
                        }
                        break;
                    case 1045:
                        if(!reader.isEmpty()) {
                            reader.advance();
                            ex.deleted = reader.getValue().equals("1"); //$NON-NLS-1$
                        }
                        break;
                    case 1042:
                        if(!reader.isEmpty()) {
                            reader.advance();
                            ex.recordId = reader.getValue();
                        }
                    break;
                    case 1062:
                        if(!reader.isEmpty()) {
                            reader.advance();
                            ex.subject = reader.getValue();
                        }
                    break;
                    case 1047:
                        if(!reader.isEmpty()) {
                            reader.advance();
                            ex.location = reader.getValue();
                        }
                    break;
                    case 1060:
                        if(!reader.isEmpty()) {
                            reader.advance();
                            ex.note = reader.getValue();
                        }
                    break;
                    case 4362:
                        {
                            // The body subtree is read with its own depth-bounded loop, which
                            // keeps the last content and type it sees.
                            int i1 = reader.getDepth();
                            int j = i1;
                            // Defaulting to type 1 means a body with no type element keeps its
                            // content.
                            int bodyType = 1;
                            String data = "";
                            while(reader.advance()
                                                && !(reader.getNodeType() == 3 && j == reader.getDepth())
                                                && j <= reader.getDepth())
                                if(reader.getNodeType() == 1) {
                                    switch(reader.getTagId()) {
                                        case 4363:
                                            reader.advance();
                                            data = reader.getValue();
                                            break;
                                        case 4358:
                                            reader.advance();
                                            bodyType = Integer.parseInt(reader.getValue());
                                            break;
                                    }
                                }

                            ex.body = (bodyType == 1 ? data : ""); // only body type 1 is kept
                        }
                    break;
                }
            }
        }
        // A date is required. A deleted exception is then kept on the date alone, while one that
        // is not deleted also needs uid and record id; for example, a date with deleted 0, a uid
        // and an empty record id returns null.
        if(!ex.exceptionDate.equals("")) { //$NON-NLS-1$
            okToAdd = false;
            if(ex.deleted == true) {
                // deleted exceptions need only the exception date
                okToAdd = true;
            }
            else if(!ex.uid.equals("") && !ex.recordId.equals("")) { //$NON-NLS-1$ //$NON-NLS-2$
                // other exceptions need both uid and record id
                okToAdd = true;
            }
            if(okToAdd) {
                if(ex.deleted == true) {
                    // Clear all values except the deleted flag and the exception date
                    ex.allDay = false;
                    ex.uid = "";
                    ex.recordId = "";
                    ex.subject = "";
                    ex.location = "";
                    ex.body = "";
                    ex.note = "";
                }
                return ex;
            }
        }
        return null;
    }

    /**
     * Writes only each exception's deleted flag and date inside a 1044 container, and an empty
     * vector writes nothing. An element that is not an EventException throws
     * IllegalArgumentException.
     */
    public static void writeExceptions(Vector v, WbxmlWriter writer) throws IOException {
        if(v.size() == 0) {
            return;
        }
        writer.startElement(1044);
        for(int i = 0; i < v.size(); i++) {
            Object o;
            if(!((o = (Object)v.elementAt(i)) instanceof EventException)) {
                throw new IllegalArgumentException(
                        (new StringBuffer())
                                        .append("Element not of type ASEventException: ") //$NON-NLS-1$
                                        .append(o.getClass().getName()).toString());
            }
            EventException ex = (EventException)o;
            writer.startElement(1043);
            writer.writeString(1045, ex.deleted ? "1" : "0"); //$NON-NLS-1$ //$NON-NLS-2$
            writer.writeString(1046, ex.exceptionDate);
            writer.endElement();
        }
        writer.endElement();
    }

    /**
     * Adds each exception's date to rule as an except date in milliseconds. Dates are parsed as
     * basic UTC and, for an all-day event with a known zone, moved by PimItemHandler.toMidnight. A
     * date that fails to parse is logged and skipped while the rest are still added; an element
     * that is not an EventException throws, after earlier dates were already added.
     */
    public static void addExceptDates(Vector allExceptions, RepeatRule rule, TimeZone localTimeZone, boolean allDayEvent) {
        if(allExceptions.size() == 0) {
            return;
        }
        for(int i = 0; i < allExceptions.size(); i++) {
            Object o;
            if(!((o = (Object)allExceptions.elementAt(i)) instanceof EventException)) {
                throw new IllegalArgumentException(
                        (new StringBuffer())
                                        .append("Element not of type ASEventException: ") //$NON-NLS-1$
                                        .append(o.getClass().getName()).toString());
            }
            EventException currException = (EventException)o;

                try {
                    Date exceptDate = null;
                    exceptDate = DateUtil.parseBasicUtcDate(currException.exceptionDate);
                    if(localTimeZone != null && allDayEvent == true) {
                        // All-day exception dates are converted to the local time zone
                        exceptDate = PimItemHandler.toMidnight(localTimeZone, exceptDate);
                    }
                    rule.addExceptDate(exceptDate.getTime());
                } catch (ValueException e) {
                    AppLog.logError("Exception start time could not be parsed"); //$NON-NLS-1$
                }
        }
    }

    public final boolean isDeleted() {
        return deleted;
    }

    public final void markDeleted() {
        deleted = true;
    }

    public final boolean isAllDay() {
        return allDay;
    }

    public final String getUid() {
        return uid;
    }

    public final String getRecordId() {
        return recordId;
    }

    public final String getSubject() {
        return subject;
    }

    public final void setSubject(String subject) {
        this.subject = subject;
    }

    public final String getLocation() {
        return location;
    }

    public final void setLocation(String location) {
        this.location = location;
    }

    public final String getBody() {
        return body;
    }

    public final String getNote() {
        return note;
    }
}
