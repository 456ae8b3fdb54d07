/*
 * Converts one calendar event between three forms: a WBXML token stream, a PIM Event record, and a
 * serialized per-item state. readTokens parses incoming tokens into the property maps, and
 * writeEvent copies those values onto a PIM Event. readEvent (through exportItem) fills the maps
 * from a PIM Event, and readEntries writes them back out as WBXML. The two maps are the shared
 * state every path reads and writes: properties holds the scalar fields, and extras holds
 * attendees and meeting status. Only extras is persisted by writeState and readState.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.pim.Event;
import javax.microedition.pim.EventList;
import javax.microedition.pim.PIMItem;
import javax.microedition.pim.PIMList;
import javax.microedition.pim.RepeatRule;

public final class CalendarEvent extends PimItemHandler {
  /**
   * Value of the PIM UID field as read from the device, before hashing. It is kept for toString
   * only.
   */
  private String rawUid = "";
  /**
   * Returned and replaced through getTag/setTag. readTokens resets it to empty, and
   * expandExceptions sets it to null on the events it creates.
   */
  private String recordId = "";
  private Recurrence recurrence;
  /**
   * Holds EventException elements, taken either from the token stream or from the repeat rule's
   * exception dates. It is null when there are none.
   */
  private Vector exceptions;
  /**
   * Scalar fields keyed by small integers: 1 start, 2 end, 3 all-day, 4 time-zone data, 5
   * revision, 6 subject, 7 location, 8 note, 9 free/busy, 10 alarm minutes, 11 UID, 12
   * classification.
   */
  private IntKeyedMap properties = new IntKeyedMap();
  /**
   * Key 13 holds the attendee Vector and key 14 holds the meeting status Integer. This is the only
   * map that writeState persists.
   */
  private IntKeyedMap extras = new IntKeyedMap();
  /**
   * When false, writeEvent leaves the PIM attendee field untouched even if attendees are present.
   */
  private boolean writeAttendees;

  public final void setWriteAttendees(boolean b) {
    writeAttendees = b;
  }

  /**
   * Shares key 8 with setNote. Unlike setNote, a null argument removes the note instead of storing
   * null.
   */
  public final void setValue(String txt) { if (txt == null) properties.remove(8); else properties.put(8, txt); }

  /**
   * Scans the children under the reader's current depth and keeps the non-blank value of each 1033
   * tag. Duplicates are not filtered here; the caller does that.
   */
  private static Vector readAttendeeList(WbxmlReader reader) {
    Vector vector = new Vector(); int i = reader.getDepth();
while (reader.hasNextAtDepth(i)) { if (reader.getNodeType() == 1 && reader.getTagId() == 1033) { reader.advance(); String str; if (!StringUtil.isBlank(str = reader.getValue())) vector.addElement(str); } }
    return vector;
  }

  /**
   * Rebuilds this event entirely from the token stream. Earlier content is discarded first, so
   * nothing from a previous parse or PIM read survives.
   */
  public final void readTokens(WbxmlReader reader) {
    rawUid = ""; recordId = ""; recurrence = null; exceptions = null;
    if (properties == null) properties = new IntKeyedMap(); else properties.clear();
    if (extras == null) extras = new IntKeyedMap(); else extras.clear();
    // Collects attendee names from both the 1031 list and single 1049 tags, compared
    // case-insensitively so each name is kept once.
    java.util.Vector vector = new java.util.Vector();
    // The loop ends when the reader runs out, when it meets a node of type 3 at the starting
    // depth, or when it climbs above that depth. Only nodes of type 1 are dispatched; the others
    // are skipped.
    int i = reader.getDepth();
    while(true) { if (!reader.advance()) break; if (reader.getNodeType() == 3 && i == reader.getDepth()) break; if (i > reader.getDepth()) break; if (reader.getNodeType() != 1) continue; switch (reader.getTagId()) { case 1029: if (reader.isEmpty()) continue; reader.advance(); setTimeZoneId(reader.getValue()); continue;
        // Any value other than "0" counts as all-day, so "1" and "true" both give true.
        case 1030: if (reader.isEmpty()) continue; reader.advance(); setAllDay(reader.getValue().equals("0") ? false : true); continue;
        case 1031: if (reader.isEmpty()) continue; Vector vector2 = readAttendeeList(reader);
Enumeration enumeration = vector2.elements();
while (enumeration.hasMoreElements()) { String str; if (!containsAttendee(vector, str = (String) enumeration.nextElement())) vector.addElement(str); }
          continue;
        case 1035: if (reader.isEmpty()) continue; reader.advance(); setNote(reader.getValue()); continue;
        // Integer.parseInt throws on a non-numeric value, and the exception propagates out of
        // readTokens.
        case 1037: if (reader.isEmpty()) continue; reader.advance(); setFreeBusy(Integer.parseInt(reader.getValue())); continue;
        case 1041: if (reader.isEmpty()) continue; reader.advance(); setRevision(reader.getValue()); continue;
        case 1042: if (reader.isEmpty()) continue; reader.advance(); setEnd(reader.getValue()); continue;
        case 1044: if (reader.isEmpty()) continue; Vector vector3 = EventException.parseExceptions(reader); exceptions = vector3; continue;
        // Unlike most cases, this tag is read only when the reader reports attributes, not when it
        // is merely non-empty.
        case 1047: if (!reader.hasAttributesFlag()) continue; reader.advance(); setLocation(reader.getValue()); continue;
        case 1048: if (reader.isEmpty()) continue; reader.advance(); setMeetingStatus(Integer.parseInt(reader.getValue())); continue;
        case 1049: if (reader.isEmpty()) continue; reader.advance(); String value;
 if (!StringUtil.isBlank(value = reader.getValue()) && !containsAttendee(vector, value)) vector.addElement(value); continue;
        case 1051: if (reader.isEmpty()) continue; Recurrence recurrence2 = Recurrence.readRecurrence(reader); recurrence = recurrence2; continue;
        case 1060: if (reader.isEmpty()) continue;
          reader.advance(); setAlarmMinutes(reader.getValue()); continue;
        // Same attribute-based guard as the location tag.
        case 1061: if (reader.hasAttributesFlag()) { reader.advance(); setClassification(Integer.parseInt(reader.getValue())); }continue;
        case 1062: if (reader.isEmpty()) continue; reader.advance(); setSubject(reader.getValue()); continue;
        case 1063: if (reader.isEmpty()) continue; reader.advance(); setStart(reader.getValue()); continue;
        case 1064: if (reader.isEmpty()) continue; reader.advance(); setUid(reader.getValue()); continue;
        // This tag's nested text goes through TokenHandler and overwrites any note set earlier by
        // the 1035 tag, because cases are applied in document order.
        case 4362: if (reader.isEmpty()) continue; setNote(TokenHandler.readTextValue(reader)); continue;
        default: continue;
      } }
    // Keeps at most ten attendees, preserving the first ten in arrival order. For example, 12
    // collected names become 10 and a warning names the event's subject.
    if (vector.size() > 10) {
vector.setSize(10);
      AppLog.logWarn(new StringBuffer().append("Meeting attendee list truncated for event: ").append(getSubject()).toString());
    }
    // An empty list removes key 13 rather than storing an empty Vector.
    setAttendees(vector);
    // Runs after the main loop so that the parent's subject and location are known. Each exception
    // with a blank subject or location inherits the parent's value.
    if (exceptions != null && exceptions.size() > 0) {
Enumeration enumeration2 = exceptions.elements();
      while (enumeration2.hasMoreElements()) {
EventException e;
        if (StringUtil.isBlank((e = (EventException) enumeration2.nextElement()).getSubject())) e.setSubject(getSubject());
        if (StringUtil.isBlank(e.getLocation())) e.setLocation(getLocation());
      }
    }
  }

  /**
   * Validates the runtime types before delegating to readEvent. The PIM-to-event direction does
   * its real work there.
   */
  public final void exportItem(PIMList list, PIMItem item) {
    if (!(list instanceof EventList)) throw new IllegalArgumentException(new StringBuffer().append("parameter list of wrong type, was: ").append(list.getClass().getName()).append(", expected: EventList").toString());
    if (!(item instanceof Event)) throw new IllegalArgumentException(new StringBuffer().append("parameter item of wrong type, was: ").append(item.getClass().getName()).append(", expected: BlackBerryEvent").toString());
    readEvent((EventList)list, (Event)item);
  }

  /**
   * Fills only the UID and revision that are still blank after a PIM write, leaving values that
   * were set earlier in place.
   */
  public final void afterItem(PIMList list, PIMItem item) {
    try {
    if (!(list instanceof EventList)) throw new IllegalArgumentException(new StringBuffer().append("parameter list of wrong type, was: ").append(list.getClass().getName()).append(", expected: EventList").toString());
    if (!(item instanceof Event)) throw new IllegalArgumentException(new StringBuffer().append("parameter item of wrong type, was: ").append(item.getClass().getName()).append(", expected: BlackBerryEvent").toString());
    EventList eventList = (EventList)list; Event event = (Event)item; EventList eventList2 = eventList; CalendarEvent self = this;
    if (StringUtil.isBlank(getUid())) {
      try {
        // The UID is the MD5 of the PIM UID string's platform-default bytes. The 16 digest bytes
        // are rendered by toHex and upper-cased.
        self.rawUid = event.getString(108, 0); MD5Digest digest = new MD5Digest();
        byte[] bytes = self.rawUid.getBytes(); digest.update(bytes, 0, bytes.length);
        byte[] digestBytes = new byte[16]; digest.digest(digestBytes); self.setUid(StringUtil.toHex(digestBytes).toUpperCase());
      } catch (Exception exception) { throw new ContactReadException("Error getting UID field."); }
    }
    // Uses the record's own revision date when the list supports the field and has a value.
    // Otherwise it stamps the current time in UTC form.
    if (StringUtil.isBlank(self.getRevision())) {
      try {
        if (eventList2.isSupportedField(105)) {
          if (event.countValues(105) > 0)
            self.setRevision(DateUtil.formatUtc(new Date(event.getDate(105, 0))));
          else
            self.setRevision(DateUtil.formatUtc(new Date()));
        } else {
          self.setRevision(DateUtil.formatUtc(new Date()));
        }
      } catch (Exception exception) { throw new ContactReadException("Error getting REVISION field."); }
    }
    } catch (Throwable thrown) {
      // Passes the failure on unchanged, including checked exceptions such as
      // ContactReadException, without wrapping it.
      throw rethrow(thrown);
    }
  }

  /**
   * Reads every supported PIM field into the property maps. Each field gets its own try block, so
   * a failure names the field in its ContactReadException message. The UID is re-derived
   * unconditionally here, unlike in afterItem.
   */
  private   void readEvent(EventList eventList, Event event) {
    try {
      try { rawUid = event.getString(108, 0); MD5Digest digest = new MD5Digest();
        byte[] bytes = rawUid.getBytes(); digest.update(bytes, 0, bytes.length);
        byte[] digestBytes = new byte[16]; digest.digest(digestBytes); setUid(StringUtil.toHex(digestBytes).toUpperCase());
      } catch (Exception exception) { throw new ContactReadException("Error getting UID field."); }
      TimeZone timeZone; String timeZoneInfo;
      try {
        // Stores the repository's encoding of the device default time zone. timeZoneInfo stays
        // blank when the repository has none, and then the all-day shift below is skipped.
        if (!StringUtil.isBlank(timeZoneInfo = TimeZoneRepository.getEncodedTimeZoneInfo((timeZone = TimeZone.getDefault()).getID())))
          setTimeZoneId(timeZoneInfo);
      } catch (Exception exception) { throw new ContactReadException("Error getting TimeZoneInformation data."); }
      try {
        if (eventList.isSupportedField(20000928) && event.countValues(20000928) > 0)
          setAllDay(event.getBoolean(20000928, 0));
      } catch (Exception exception) { throw new ContactReadException("Error getting ALL_DAY_FIELD field."); }
      // Missing all-day data counts as false. offset is computed from END and then reused for
      // START, so END must be processed first.
      boolean allDay = isAllDay() != null && isAllDay().booleanValue(); int offset = 0;
      try {
        if (eventList.isSupportedField(102) && event.countValues(102) > 0) {
Date date3 = null;
          if (allDay) {
Date date4 = new Date(event.getDate(102, 0));
            if (!StringUtil.isBlank(timeZoneInfo)) {
Calendar calendar; (calendar = Calendar.getInstance()).setTime(date4);
              // The offset comes from TimeZone.getOffset with era 1 and the calendar fields of the
              // end date. Subtracting it moves the stored instant: with an offset of 3,600,000 ms,
              // an end of T becomes T − 3,600,000.
              offset = timeZone.getOffset(1, calendar.get(1), calendar.get(2), calendar.get(5), calendar.get(7), calendar.get(14));
              date4.setTime(date4.getTime() - offset);
            }
            date3 = date4;
          } else date3 = new Date(event.getDate(102, 0));
          setEnd(DateUtil.formatUtc(date3));
        }
      } catch (Exception exception) { throw new ContactReadException("Error getting END field."); }
      try {
        if (eventList.isSupportedField(106) && event.countValues(106) > 0) {
Date date3 = null;
          if (allDay) {
// START reuses END's offset. If END is absent or unsupported, offset is 0 and START is stored
// unshifted.
Date date4 = new Date(event.getDate(106, 0) - offset);
            date3 = date4;
          } else date3 = new Date(event.getDate(106, 0));
          setStart(DateUtil.formatUtc(date3));
        }
      } catch (Exception exception) { throw new ContactReadException("Error getting START field."); }
      try {
        if (eventList.isSupportedField(107) && event.countValues(107) > 0)
          setSubject(event.getString(107, 0));
      } catch (Exception exception) { throw new ContactReadException("Error getting SUMMARY field."); }
      try {
        if (eventList.isSupportedField(103) && event.countValues(103) > 0)
          setLocation(event.getString(103, 0));
      } catch (Exception exception) { throw new ContactReadException("Error getting LOCATION field."); }
      try {
        if (eventList.isSupportedField(104) && event.countValues(104) > 0)
          setNote(event.getString(104, 0));
      } catch (Exception exception) { throw new ContactReadException("Error getting NOTE field."); }
      try {
        if (eventList.isSupportedField(105)) {
          if (event.countValues(105) > 0)
            setRevision(DateUtil.formatUtc(new Date(event.getDate(105, 0))));
          else
            setRevision(DateUtil.formatUtc(new Date()));
        } else setRevision(DateUtil.formatUtc(new Date()));
      } catch (Exception exception) { throw new ContactReadException("Error getting REVISION field."); }
      try {
        if (eventList.isSupportedField(20000929) && event.countValues(20000929) > 0) {
          // Values 0 to 3 are copied as-is, and any other value is stored as 2.
          switch (event.getInt(20000929, 0)) {
            case 0:
              setFreeBusy(0);
              break; case 1:
              setFreeBusy(1);
              break; case 2:
              setFreeBusy(2);
              break; case 3:
              setFreeBusy(3);
              break; default:
              setFreeBusy(2);
              break;
          }
        }
      } catch (Exception exception) { throw new ContactReadException("Error getting FREE_BUSY_FIELD field."); }
      try {
        // The PIM alarm is in seconds and is stored as whole minutes as a string. For example, 900
        // becomes "15" and 90 becomes "1", because the integer division truncates.
        if (eventList.isSupportedField(100) && event.countValues(100) > 0)
          setAlarmMinutes(String.valueOf(event.getInt(100, 0) / 60));
      } catch (Exception exception) { throw new ContactReadException("Error getting ALARM field."); }
      try {
        if (eventList.isSupportedField(101) && event.countValues(101) > 0) {
          // PIM 200 maps to 3 and 201 maps to 2. Every other value, including 202, maps to 0.
          switch (event.getInt(101, 0)) {
            case 200:
              setClassification(3);
              break; case 201:
              setClassification(2);
              break; default:
              setClassification(0);
              break;
          }
        }
      } catch (Exception exception) { throw new ContactReadException("Error getting CLASS field."); }
      try {
        // Merges the PIM attendees into any list already held in extras, skipping blanks and
        // case-insensitive duplicates. A non-empty result also sets meeting status to 1.
        if (eventList.isSupportedField(20000927) && event.countValues(20000927) > 0) {
Vector attendees;
          if ((attendees = getAttendees()) == null) attendees = new Vector();
int count = event.countValues(20000927);
for (int i = 0; i < count; i++) { String name;
 if (!StringUtil.isBlank(name = event.getString(20000927, i)) && !containsAttendee(attendees, name)) attendees.addElement(name); }
          setAttendees(attendees);
          if (!attendees.isEmpty()) setMeetingStatus(1);
        }
      } catch (Exception exception) { throw new ContactReadException("Error getting ATTENDEES field."); }
RepeatRule repeatRule = null;
      try { repeatRule = event.getRepeat(); } catch (Exception exception) { throw new ContactReadException("Error getting RepeatRule."); }
      // Without a repeat rule, recurrence and exceptions keep their earlier values. Recurrence and
      // exception dates use the same all-day flag and offset as the start and end.
      if (repeatRule != null) {
        recurrence = Recurrence.fromPim(repeatRule, event, allDay, offset);
Enumeration exceptDates = null;
        try { exceptDates = repeatRule.getExceptDates(); } catch (Exception exception) { throw new ContactReadException("Error getting RepeatRule exception dates.");}
        // Exception dates are converted only when at least one is present, so exceptions stays as
        // it was for a rule without any.
        if (exceptDates.hasMoreElements()) exceptions = EventException.createExceptions(exceptDates, allDay, offset);
      }
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  /**
   * Turns each exception that is not yet deleted into a standalone CalendarEvent and marks it
   * deleted in the parent. Calling this a second time returns only exceptions added since the
   * first call.
   */
  public static Vector expandExceptions(CalendarEvent e) {
Vector newEvents = new Vector();
    if (e.exceptions == null) return newEvents;
Enumeration enumeration = e.exceptions.elements();
    while (enumeration.hasMoreElements()) {
EventException instead;
      if (!(instead = (EventException) enumeration.nextElement()).isDeleted()) {
        instead.markDeleted();
CalendarEvent calendarEvent;
        (calendarEvent = new CalendarEvent()).writeAttendees = e.writeAttendees;
        calendarEvent.setAllDay(instead.isAllDay());
        // The new event's start comes from the exception's getUid value, and its end from
        // getRecordId.
        calendarEvent.setStart(instead.getUid());
        calendarEvent.setEnd(instead.getRecordId());
        // Each optional field prefers the exception's value and falls back to the parent's. When
        // both are null the field stays unset.
        if (instead.getSubject() != null) calendarEvent.setSubject(instead.getSubject());
        else if (e.getSubject() != null) calendarEvent.setSubject(e.getSubject());
        if (instead.getLocation() != null) calendarEvent.setLocation(instead.getLocation());
        else if (e.getLocation() != null) calendarEvent.setLocation(e.getLocation());
        // The exception body is stored through setValue, under the same key as the note. The
        // parent's note is only the fallback.
        if (instead.getBody() != null) calendarEvent.setValue(instead.getBody());
        else if (e.getNote() != null) calendarEvent.setNote(e.getNote());
        // The alarm value comes from the exception's getNote, with the parent's alarm minutes as
        // the fallback.
        if (instead.getNote() != null) calendarEvent.setAlarmMinutes(instead.getNote());
        else if (e.getAlarmMinutes() != null) calendarEvent.setAlarmMinutes(e.getAlarmMinutes());
        calendarEvent.setTimeZoneId(e.getTimeZoneId());
        // Setting recordId to null leaves the new events without a tag until setTag is called.
        calendarEvent.recordId = null;
        // The parent's attendee Vector object itself is passed on, so the parent and the new
        // events share one list.
        if (e.getAttendees() != null) calendarEvent.setAttendees(e.getAttendees());
        newEvents.addElement(calendarEvent);
      }
    }
    return newEvents;
  }

  /**
   * Checks types and then delegates to writeEvent, rethrowing its checked ConfigException
   * unchanged.
   */
  public final void importItem(PIMList list, PIMItem item) {
    if (!(list instanceof EventList)) throw new IllegalArgumentException(new StringBuffer().append("parameter list of wrong type, was: ").append(list.getClass().getName()).append(", expected: EventList").toString());
    if (!(item instanceof Event)) throw new IllegalArgumentException(new StringBuffer().append("parameter item of wrong type, was: ").append(item.getClass().getName()).append(", expected: BlackBerryEvent").toString());
    try { writeEvent((EventList)list, (Event)item); } catch (ConfigException exception) { throw rethrow(exception); }
  }

  /**
   * Copies the held fields onto the PIM event. Each field is set in place when a value exists, and
   * added otherwise. Fields whose value is null are left as they are on the event.
   */
  public final void writeEvent(EventList list, Event event) throws ConfigException {
    try {
TimeZone timeZone = null;
      // The time zone is looked up from the stored data, or from the fixed default that
      // getTimeZoneId returns. All-day dates below are normalized with this zone.
      try { timeZone = TimeZoneRepository.getTimeZoneForInfo(getTimeZoneId()); } catch (Exception exception) { throw new ConfigException("Error getting TimeZone from repository."); }
      // Clears any existing repeat rule before the fields are written. A rule is attached again at
      // the end only if recurrence is set.
      if (recurrence != null || event.getRepeat() != null) event.setRepeat(null);
      boolean allDay = isAllDay() != null && isAllDay().booleanValue();
      try {
        // The all-day flag is written only when it was explicitly set, but a missing flag is still
        // treated as false for the date handling below.
        if (list.isSupportedField(20000928) && isAllDay() != null) {
        if (event.countValues(20000928) > 0) event.setBoolean(20000928, 0, 0, allDay); else event.addBoolean(20000928, 0, allDay);
        }
      } catch (Exception exception) { throw new ConfigException("Error setting ALL_DAY_FIELD field."); }
      try {
        if (list.isSupportedField(106) && getStart() != null) {
Date date; date = DateUtil.parseBasicUtcDate(getStart());
          // For all-day events the UTC instant is moved to midnight in the event's zone by
          // toMidnight, reversing the shift applied when reading.
          if (allDay) date = PimItemHandler.toMidnight(timeZone, date);
          if (event.countValues(106) > 0) event.setDate(106, 0, 0, date.getTime()); else event.addDate(106, 0, date.getTime());
        }
      } catch (Exception exception) { throw new ConfigException("Error setting START field."); }
      try {
        if (list.isSupportedField(102) && getEnd() != null) {
Date date2; date2 = DateUtil.parseBasicUtcDate(getEnd());
          if (allDay) date2 = PimItemHandler.toMidnight(timeZone, date2);
          if (event.countValues(102) > 0) event.setDate(102, 0, 0, date2.getTime()); else event.addDate(102, 0, date2.getTime());
        }
      } catch (Exception exception) { throw new ConfigException("Error setting END field."); }
      try {
        if (list.isSupportedField(107) && getSubject() != null) {
        if (event.countValues(107) > 0) event.setString(107, 0, 0, getSubject()); else event.addString(107, 0, getSubject());
        }
      } catch (Exception exception) { throw new ConfigException("Error setting SUMMARY field."); }
      try {
        if (list.isSupportedField(103) && getLocation() != null) {
        if (event.countValues(103) > 0) event.setString(103, 0, 0, getLocation()); else event.addString(103, 0, getLocation());
        }
      } catch (Exception exception) { throw new ConfigException("Error setting LOCATION field."); }
      try {
        if (list.isSupportedField(104) && getNote() != null) {
        if (event.countValues(104) > 0) event.setString(104, 0, 0, getNote()); else event.addString(104, 0, getNote());
        }
      } catch (Exception exception) { throw new ConfigException("Error setting NOTE field."); }
      try {
        if (list.isSupportedField(105) && getRevision() != null) {
        if (event.countValues(105) > 0) event.setDate(105, 0, 0, DateUtil.parseBasicUtcDate(getRevision()).getTime()); else event.addDate(105, 0, DateUtil.parseBasicUtcDate(getRevision()).getTime());
        }
      } catch (Exception exception) { throw new ConfigException("Error setting REVISION field."); }
      try {
        if (list.isSupportedField(20000929) && getFreeBusy() != null) {
// Free/busy values 0 to 3 pass through, and any other value is written as 2.
int fb = 2;
          switch (getFreeBusy()) {
            case 0:
              fb = 0;
              break; case 1:
              fb = 1;
              break; case 2:
              fb = 2;
              break; case 3:
              fb = 3;
              break; default:
              break;
          }
          if (event.countValues(20000929) > 0) event.setInt(20000929, 0, 0, fb); else event.addInt(20000929, 0, fb);
        }
      } catch (Exception exception) { throw new ConfigException("Error setting FREE_BUSY_FIELD field."); }
      try {
int alarmMinutes;
        // The stored minutes are multiplied by 60 to give PIM seconds; for example, "15" becomes
        // 900. A negative result skips the field. A non-numeric value throws, and that is reported
        // as an ALARM error.
        if (list.isSupportedField(100) && !StringUtil.isBlank(getAlarmMinutes())
&& (alarmMinutes = 60 * Integer.parseInt(getAlarmMinutes())) >= 0) {
          if (event.countValues(100) > 0) event.setInt(100, 0, 0, alarmMinutes); else event.addInt(100, 0, alarmMinutes);
        }
      } catch (Exception exception) { throw new ConfigException("Error setting ALARM field."); }
      try {
        // The UID is only added, never overwritten, so an event that already has one keeps it.
        if (list.isSupportedField(108) && !StringUtil.isBlank(getUid())) {
        if (event.countValues(108) == 0) event.addString(108, 0, getUid());
        }
      } catch (Exception exception) { throw new ConfigException("Error setting UID field."); }
      try {
        if (list.isSupportedField(101) && getClassification() != null) {
// Classification 3 maps to 200 and both 1 and 2 map to 201. Every other value leaves the default
// 202.
int publicAccess = 202;
          switch (getClassification()) {
            case 3:
              publicAccess = 200;
              break; case 1:
            case 2:
              publicAccess = 201;
              break; default:
              break;
          }
          if (event.countValues(101) > 0) event.setInt(101, 0, 0, publicAccess); else event.addInt(101, 0, publicAccess);
        }
      } catch (Exception exception) { throw new ConfigException("Error setting CLASS field."); }
      try {
        // Attendees are written only when enabled, the event is a meeting, and a list exists. All
        // existing values are removed first so the field mirrors the list exactly.
        if (writeAttendees && getMeetingStatus() != 0 && list.isSupportedField(20000927) && getAttendees() != null) {
        while (event.countValues(20000927) > 0) event.removeValue(20000927, 0);
Enumeration enumeration;
enumeration = getAttendees().elements(); while (enumeration.hasMoreElements()) event.addString(20000927, 0, (String) enumeration.nextElement());
        }
      } catch (Exception exception) { throw new ConfigException("Error setting ATTENDEES field."); }
      // The repeat rule is built last, from the recurrence together with the exception list, the
      // zone and the all-day flag.
      if (recurrence != null) {
RepeatRule repeatRule;
repeatRule = new RepeatRule();
        try { recurrence.applyTo(repeatRule, exceptions, timeZone, allDay); event.setRepeat(repeatRule); } catch (Exception exception) { throw new ConfigException("Error setting RepeatRule."); }
      }
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }
  /**
   * Writes the event as a token element. Tags go out in a fixed order, and nested recurrence and
   * exception blocks come before the element closes.
   */
  public final void readEntries(WbxmlWriter writer, ProtocolInfo protocolInfo) throws IOException {
    writer.startElement(29);
    writer.writeOptionalString(1029, getTimeZoneId());
    // Absence of the all-day flag is written as "0".
    writer.writeOptionalString(1030, (isAllDay() != null && isAllDay().booleanValue()) ? "1" : "0");
    if (!StringUtil.isBlank(getNote())) {
String e; e = getNote();
      // Line endings are normalized to CRLF by first stripping every CR and then expanding each
      // LF. Both "a\nb" and "a\r\nb" come out as "a\r\nb".
      String convertedBody = StringUtil.replace(StringUtil.replace(e, "\r", ""), "\n", "\r\n");
      // Protocol version 1 takes the note as a plain 1035 string. Later versions nest it in a 4362
      // element with type 1 and the text under 4363.
      if (protocolInfo.protocolVersion == 1)
        writer.writeString(1035, convertedBody);
      else {
        writer.startElement(4362); writer.writeNumber(4358, 1); writer.writeString(4363, convertedBody); writer.endElement();
      }
    }
    // Missing free/busy is written as 2 and missing classification as 0, matching the defaults
    // used when writing PIM values.
    writer.writeNumberValue(1037, (getFreeBusy() == null) ? 2 : getFreeBusy().intValue());
    writer.writeOptionalString(1041, getRevision());
    writer.writeOptionalString(1042, getEnd());
    writer.writeOptionalString(1047, getLocation());
    writer.writeNumber(1048, getMeetingStatus());
    // The attendee block is emitted only for meeting status 1 with at least one attendee. Each
    // entry carries the name under 1033, followed by version-dependent 1034 and 1066 values.
    if (getMeetingStatus() == 1 && getAttendees() != null && !getAttendees().isEmpty()) {
      writer.startElement(1031);
      Enumeration enumeration = getAttendees().elements();
      while (enumeration.hasMoreElements()) { writer.startElement(1032); String name;
 writer.writeString(1033, (name = enumeration.nextElement().toString()));
        // Version 1 repeats the name under 1034. Later versions send an empty 1034 and a 1066 of
        // "1".
        if (protocolInfo.protocolVersion == 1) { writer.writeString(1034, name); } else { writer.writeString(1034, ""); writer.writeString(1066, "1"); }
        writer.endElement(); }
      writer.endElement();
    }
    writer.writeOptionalString(1060, getAlarmMinutes());
    writer.writeNumberValue(1061, (getClassification() == null) ? 0 : getClassification().intValue());
    writer.writeOptionalString(1062, getSubject());
    writer.writeOptionalString(1063, getStart());
    writer.writeOptionalString(1064, getUid());
    if (recurrence != null) recurrence.writeTo(writer);
    if (exceptions != null && exceptions.size() > 0) EventException.writeExceptions(exceptions, writer);
    writer.endElement();
  }

  /**
   * Accessors over the two maps. getTimeZoneId substitutes a fixed encoded default when key 4 is
   * unset. getMeetingStatus returns 0 when extras or key 14 is missing. setAttendees drops key 13
   * for a null or empty list. removeAttendee deletes only the first case-insensitive match and
   * then stores the list again. containsAttendee compares ignoring case.
   */
  public final String getTag() { return recordId; } public final void setTag(String rid) { recordId = rid; } public final String getStart() { return (String)properties.getValue(1); } public final void setStart(String d) { properties.put(1, d); } private String getEnd() { return (String)properties.getValue(2); } public final void setEnd(String d) { properties.put(2, d); } private Boolean isAllDay() { return (Boolean)properties.getValue(3); } public final void setAllDay(boolean a) { properties.put(3, new Boolean(a)); } private String getTimeZoneId() { String s; if ((s = (String)properties.getValue(4)) == null) s = "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=="; return s; } private void setTimeZoneId(String t) { properties.put(4, t); } public final String getSubject() { return (String)properties.getValue(6); } public final void setSubject(String s) { properties.put(6, s); } private String getLocation() { return (String)properties.getValue(7); } public final void setLocation(String s) { properties.put(7, s); } private String getNote() { return (String)properties.getValue(8); } public final void setNote(String b) { properties.put(8, b); } private Integer getFreeBusy() { return (Integer)properties.getValue(9); } public final void setFreeBusy(int fb) { properties.put(9, new Integer(fb)); } public final String getRevision() { return (String)properties.getValue(5); } private void setRevision(String r) { properties.put(5, r); } private String getAlarmMinutes() { return (String)properties.getValue(10); } public final void setAlarmMinutes(String am) { properties.put(10, am); } private Integer getClassification() { return (Integer)properties.getValue(12); } public final void setClassification(int c) { properties.put(12, new Integer(c)); } public final String getUid() { return (String)properties.getValue(11); } private void setUid(String uid) { properties.put(11, uid); } private int getMeetingStatus() { if (extras == null) return 0; Integer is; if ((is = (Integer)extras.getValue(14)) == null) return 0; return is.intValue(); } public final void setMeetingStatus(int ms) { extras.put(14, new Integer(ms)); } public final Vector getAttendees() { if (extras == null) return null; return (Vector)extras.getValue(13); } public final void setAttendees(Vector attendees) { if (attendees == null || attendees.size() == 0) extras.remove(13); else extras.put(13, attendees); } public final void removeAttendee(String instead) { Vector attendees = getAttendees(); if (attendees == null || attendees.size() == 0) return; int i = attendees.size(); for (int j = 0; j < i; ++j) if (((String)attendees.elementAt(j)).equalsIgnoreCase(instead)) { attendees.removeElementAt(j); break; }  setAttendees(attendees); } private static boolean containsAttendee(Vector v, String uName) { for (Enumeration enumeration = v.elements(); enumeration.hasMoreElements();) if (uName.equalsIgnoreCase((String)enumeration.nextElement())) return true;  return false; } public final boolean isSupported() { return true; }

  /**
   * Persists only extras, so attendees and meeting status survive while the scalar properties do
   * not. Failures surface as an IOException carrying the original message.
   */
  public final void writeState(java.io.DataOutputStream out) { try { try { RecordSerializer.writeObject(extras, out); } catch (Exception e) { throw new IOException(e.getMessage()); } } catch (Throwable thrown) { throw rethrow(thrown); }
  }

  /**
   * Replaces extras wholesale with the deserialized map. The getters that read extras tolerate a
   * null map.
   */
  public final void readState(java.io.DataInputStream in) throws IOException { IntKeyedMap map = null;
    try { map = (IntKeyedMap)RecordSerializer.readObject(in); } catch (Exception e) { throw new IOException(e.getMessage()); }
    extras = map;
  }

  /**
   * Shows the tag and the raw device UID, not the hashed UID.
   */
  public final String toString() { return new StringBuffer().append("Event ID: ").append(recordId).append("/").append(rawUid).append(", Subject: ").append(getSubject()).toString(); }

  // Rethrows any throwable, including checked ones, without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The cast is unchecked and erased, so any Throwable is thrown as-is. The RuntimeException
    // return type only lets callers write "throw rethrow(x)".
    throw (T) thrown;
  }
}
