/*
 * Mutable holder for one scheduled item: subject, location, notes, start and end dates, all-day
 * and completed flags, priority, reminder minutes, a uid and a list of Address attachments.
 * Setters store values as given, with no checks, so nulls and an end before the start are kept.
 * Fields never set stay null, false or 0.
 */
package unnamed;

import java.util.Date;
import java.util.Vector;

public final class MeetingInvite {

  private Vector attachments = new Vector();

  private String subject;

  private String location;

  private String notes;

  private Date startDate;

  private Date endDate;

  private boolean allDay;

  private boolean completed;

  private int priority;

  private int reminderMinutes;

  private String uid;

  /**
   * Returns the live vector, not a copy, so a caller's changes to it show up here.
   */
  public final Vector getAttachments() {
    return attachments;
  }

  public final void addAttachment(Address a) {
    attachments.addElement(a);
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

  public final String getNotes() {
    return notes;
  }

  public final void setNotes(String notes) {
    this.notes = notes;
  }

  public final Date getStartDate() {
    return startDate;
  }

  public final void setStartDate(Date startDate) {
    this.startDate = startDate;
  }

  public final Date getEndDate() {
    return endDate;
  }

  public final void setEndDate(Date endDate) {
    this.endDate = endDate;
  }

  public final boolean isAllDay() {
    return allDay;
  }

  public final void setAllDay(boolean allDay) {
    this.allDay = allDay;
  }

  public final boolean isCompleted() {
    return completed;
  }

  public final void setCompleted(boolean completed) {
    this.completed = completed;
  }

  public final int getPriority() {
    return priority;
  }

  /**
   * Any int is stored; no range is enforced.
   */
  public final void setPriority(int priority) {
    this.priority = priority;
  }

  public final int getReminderMinutes() {
    return reminderMinutes;
  }

  public final void setReminderMinutes(int reminderMinutes) {
    this.reminderMinutes = reminderMinutes;
  }

  public final void setUid(String uid) {
    this.uid = uid;
  }

  public final String getUID() {
    return uid;
  }
}
