package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

/**
 * The text/calendar part of an outgoing meeting message (iTIP, RFC 5546): method 0 is a REQUEST
 * built from a new meeting, method 1 a REPLY to a received meeting request carrying the user's
 * answer. The meeting fields are copied in when set, so the part can be stored with the message
 * in the outbox and rebuilt later, for instance once setUid gives the server's UID.
 */
public final class ICalendarAttachment extends FileAttachment {
   private short method;
   private short responseStatus;
   private String uid;
   private String organizerEmail;
   /** The organizer of a received meeting request: its sender. */
   private String requestOrganizer;
   private String userName;
   private String productId = "-//Mobile//Mail//EN";
   private String subject;
   private String location;
   private String notes;
   private String start;
   private String end;
   private boolean allDay;
   private int sequence;
   /** Attendee addresses of a request. */
   private Vector attendees = new Vector();

   /**
    * Used by RecordSerializer to read a stored attachment back.
    */
   public ICalendarAttachment() {
      this((short) 0);
   }

   /**
    * @param method 0 for a meeting request, 1 for a reply
    */
   public ICalendarAttachment(short method) {
      this.method = method;
      setName(method == 0 ? "meeting.ics" : "response.ics");
   }

   public final short getMethod() {
      return this.method;
   }

   /**
    * Takes the fields of a meeting the user organizes.
    */
   public final void setMeeting(MeetingInvite event) {
      this.uid = event.getUID();
      this.subject = event.getSubject();
      this.location = event.getLocation();
      this.notes = event.getNotes();
      this.allDay = event.isAllDay();
      this.start = formatDate(event.getStartDate());
      this.end = formatDate(event.getEndDate());
      this.attendees = new Vector();
      for (Enumeration e = event.getAttachments().elements(); e.hasMoreElements();) {
         this.attendees.addElement(e.nextElement());
      }
   }

   /**
    * Takes the fields of a received meeting request that is being answered.
    */
   public final void setMeetingRequest(BaseMessage request) {
      this.subject = request.getSubject();
      if (request.getFrom() != null) {
         this.requestOrganizer = request.getFrom().getAddress();
      }
      MeetingRequestData data = request.getMeetingRequest();
      if (data == null) {
         return;
      }
      this.location = data.getLocation();
      this.start = DateUtil.convertToIcalDate(data.getStartTime());
      this.end = DateUtil.convertToIcalDate(data.getEndTime());
      this.sequence = data.getSequence();
      if (this.uid == null && data.getGlobalId() != null) {
         this.uid = uidOf(Base64.decode(data.getGlobalId()));
      }
   }

   /**
    * @param responseStatus 1 accepted, 2 tentative, 3 declined
    */
   public final void setResponseStatus(short responseStatus) {
      this.responseStatus = responseStatus;
   }

   /**
    * The user's address: the organizer of a request, the answering attendee of a reply.
    */
   public final void setOrganizerEmail(String organizerEmail) {
      this.organizerEmail = organizerEmail;
   }

   /**
    * The user: the organizer's name in a request, the answering mailbox in a reply.
    */
   public final void setUserName(String userName) {
      this.userName = userName;
   }

   /**
    * The MIDlet's name and version go into the PRODID of the calendar.
    */
   public final void setMidlet(MIDlet midlet) {
      if (midlet != null) {
         this.productId = "-//" + midlet.getAppProperty("MIDlet-Name") + "//"
               + midlet.getAppProperty("MIDlet-Version") + "//EN";
      }
   }

   public final void setUid(String uid) {
      this.uid = uid;
   }

   public String getContentType() {
      return "text/calendar; charset=\"utf-8\"";
   }

   public String getTransferEncoding() {
      return "quoted-printable";
   }

   public void appendEncodedContent(StringBuffer writer) {
      writer.append(QuotedPrintable.encodeBody(toICalendar()));
   }

   /**
    * The VCALENDAR text, with CRLF line ends and lines folded at 75 characters.
    */
   public final String toICalendar() {
      StringBuffer sb = new StringBuffer();
      line(sb, "BEGIN:VCALENDAR");
      line(sb, "PRODID:" + productId);
      line(sb, "VERSION:2.0");
      line(sb, method == 0 ? "METHOD:REQUEST" : "METHOD:REPLY");
      line(sb, "BEGIN:VEVENT");
      if (uid != null) {
         line(sb, "UID:" + uid);
      }
      line(sb, "DTSTAMP:" + DateUtil.formatUtc(new Date()));
      if (start != null) {
         line(sb, (allDay ? "DTSTART;VALUE=DATE:" : "DTSTART:") + start);
      }
      if (end != null) {
         line(sb, (allDay ? "DTEND;VALUE=DATE:" : "DTEND:") + end);
      }
      line(sb, "SEQUENCE:" + sequence);
      line(sb, "SUMMARY:" + escape(subject));
      if (!StringUtil.isNullOrEmpty(location)) {
         line(sb, "LOCATION:" + escape(location));
      }
      if (method == 0) {
         if (!StringUtil.isNullOrEmpty(notes)) {
            line(sb, "DESCRIPTION:" + escape(notes));
         }
         line(sb, "ORGANIZER" + commonName(userName) + ":MAILTO:" + organizerEmail);
         for (Enumeration e = attendees.elements(); e.hasMoreElements();) {
            Address a = (Address) e.nextElement();
            line(sb, "ATTENDEE;ROLE=REQ-PARTICIPANT;PARTSTAT=NEEDS-ACTION;RSVP=TRUE"
                  + commonName(a.getComment()) + ":MAILTO:" + a.getAddress());
         }
         line(sb, "STATUS:CONFIRMED");
      } else {
         if (requestOrganizer != null) {
            line(sb, "ORGANIZER:MAILTO:" + requestOrganizer);
         }
         String partStat;
         if (responseStatus == 1) {
            partStat = "ACCEPTED";
         } else if (responseStatus == 3) {
            partStat = "DECLINED";
         } else {
            partStat = "TENTATIVE";
         }
         line(sb, "ATTENDEE;PARTSTAT=" + partStat + commonName(userName) + ":MAILTO:" + organizerEmail);
      }
      line(sb, "END:VEVENT");
      line(sb, "END:VCALENDAR");
      return sb.toString();
   }

   /**
    * An Exchange GlobalObjId holds the iCalendar UID after a "vCal-Uid" marker when the meeting
    * came from outside Exchange; otherwise the UID is the whole id in upper-case hex.
    */
   static String uidOf(byte[] globalId) {
      // header: class id 16, instance date 4, creation time 8, reserved 8, data size 4
      final int dataStart = 40;
      final String marker = "vCal-Uid";
      boolean vcal = globalId.length > dataStart + marker.length() + 4;
      for (int i = 0; vcal && i < marker.length(); i++) {
         vcal = globalId[dataStart + i] == marker.charAt(i);
      }
      if (vcal) {
         StringBuffer sb = new StringBuffer();
         for (int i = dataStart + marker.length() + 4; i < globalId.length && globalId[i] != 0; i++) {
            sb.append((char) (globalId[i] & 0xFF));
         }
         return sb.toString();
      }
      return StringUtil.toHex(globalId).toUpperCase();
   }

   private String formatDate(Date date) {
      if (date == null) {
         return null;
      }
      return allDay ? DateUtil.format(date, "yyyyMMdd") : DateUtil.formatUtc(date);
   }

   private static String commonName(String name) {
      if (StringUtil.isNullOrEmpty(name)) {
         return "";
      }
      return ";CN=\"" + StringUtil.replace(name, "\"", "'") + "\"";
   }

   /** TEXT value escaping of RFC 5545: backslash, semicolon, comma and line breaks. */
   private static String escape(String text) {
      if (text == null) {
         return "";
      }
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < text.length(); i++) {
         char c = text.charAt(i);
         if (c == '\\' || c == ';' || c == ',') {
            sb.append('\\').append(c);
         } else if (c == '\n') {
            sb.append("\\n");
         } else if (c != '\r') {
            sb.append(c);
         }
      }
      return sb.toString();
   }

   private static void line(StringBuffer sb, String text) {
      while (text.length() > 75) {
         sb.append(text.substring(0, 75)).append("\r\n ");
         text = text.substring(75);
      }
      sb.append(text).append("\r\n");
   }

   public void readFrom(final DataInputStream stream, final int version) throws IOException {
      super.readFrom(stream, version);
      this.method = stream.readShort();
      this.responseStatus = stream.readShort();
      this.uid = (String) RecordSerializer.readObject(stream);
      this.organizerEmail = (String) RecordSerializer.readObject(stream);
      this.requestOrganizer = (String) RecordSerializer.readObject(stream);
      this.userName = (String) RecordSerializer.readObject(stream);
      this.productId = stream.readUTF();
      this.subject = (String) RecordSerializer.readObject(stream);
      this.location = (String) RecordSerializer.readObject(stream);
      this.notes = (String) RecordSerializer.readObject(stream);
      this.start = (String) RecordSerializer.readObject(stream);
      this.end = (String) RecordSerializer.readObject(stream);
      this.allDay = stream.readBoolean();
      this.sequence = stream.readInt();
      this.attendees = (Vector) RecordSerializer.readObject(stream);
   }

   public void writeTo(final DataOutputStream stream) throws IOException {
      super.writeTo(stream);
      stream.writeShort(this.method);
      stream.writeShort(this.responseStatus);
      RecordSerializer.writeObject(this.uid, stream);
      RecordSerializer.writeObject(this.organizerEmail, stream);
      RecordSerializer.writeObject(this.requestOrganizer, stream);
      RecordSerializer.writeObject(this.userName, stream);
      stream.writeUTF(this.productId);
      RecordSerializer.writeObject(this.subject, stream);
      RecordSerializer.writeObject(this.location, stream);
      RecordSerializer.writeObject(this.notes, stream);
      RecordSerializer.writeObject(this.start, stream);
      RecordSerializer.writeObject(this.end, stream);
      stream.writeBoolean(this.allDay);
      stream.writeInt(this.sequence);
      RecordSerializer.writeObject(this.attendees, stream);
   }

   /**
    * Only one calendar part goes with a message, so all calendar parts are equal; this keeps
    * FileAttachment's path comparison away from the pathless calendar part.
    */
   public boolean equals(final Object o) {
      return o instanceof ICalendarAttachment;
   }
}
