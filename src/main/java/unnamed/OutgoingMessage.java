/*
 * Holds a message being composed or waiting to be sent, which can be built blank, as a reply or
 * reply-all, as a forward, as a meeting request from a calendar event, or as a response to a
 * meeting request. Replies, forwards and responses go through the private quoting constructor,
 * which stores a quoted header and a body note saying the server appends the original. writeTo and
 * readFrom persist the fields after those of BaseMessage, and records older than version 407 lack
 * the newer fields. Once setQueued(false) is called, isReady stays false until setServerId
 * supplies an id, which is also written into the calendar attachment of a meeting message.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

public final class OutgoingMessage extends BaseMessage implements StreamSerializable {
    /**
     * Uid of the message being answered, copied by the quoting constructor and persisted; it is
     * not the value getUid and getLocalId return.
     */
    public int uid;
    /**
     * Quoted From, Sent, To and Subject block of the answered message; empty for messages built
     * from scratch.
     */
    public String originalHeader;
    public IdentifiedRecord folder;
    /**
     * Composition method read by getComposeMethod; it starts at 1 in both constructors and stays 1
     * for records too old to store it.
     */
    private int sendState;
    /**
     * Together with replyHost, holds the start time (here) and end time (replyHost) of the
     * answered message's meeting request for getMeetingInterval; both are empty otherwise.
     */
    private String replyAddress;
    private String replyHost;
    /**
     * UID of the calendar event the message was built from; set only by fromCalendarEvent, or by
     * readFrom from a stored record, and null otherwise.
     */
    private String meetingUid;
    /** False while the message waits in the outbox for the server id of the item it is about. */
    private boolean queued = true;
    /**
     * Server id supplied through setServerId; once it is non-null the message counts as ready.
     */
    private String serverId;

    public OutgoingMessage() {
        this.sendState = 1;
        this.replyHost = "";
        this.replyAddress = "";
        this.originalHeader = "";
        this.folder = new IdentifiedRecord();
    }

    /**
     * Copies the answered message's uid, folder and meeting times, then builds the quoted header
     * and the body.
     */
    private OutgoingMessage(BaseMessage mailMessage, String content) {
        this.sendState = 1;
        this.replyAddress = "";
        this.replyHost = "";
        this.uid = mailMessage.getUid();
        this.folder = mailMessage.getFolder();
        if (mailMessage.getMeetingRequest() != null) {
            this.replyAddress = mailMessage.getMeetingRequest().getStartTime();
            this.replyHost = mailMessage.getMeetingRequest().getEndTime();
        }
        StringBuffer stringBuffer;
        (stringBuffer = new StringBuffer()).append("\r\n\r\n-----Original Message-----");
        stringBuffer.append("\r\nFrom: ");
        stringBuffer.append(mailMessage.getFrom().toString());
        stringBuffer.append("\r\nSent: ");
        stringBuffer.append(DateUtil.format(mailMessage.getDate(), "dd MMM yyyy HH:mm"));
        stringBuffer.append("\r\nTo: ");
        Vector toRecipients;
        int recipientCount;
        // Recipients are joined with commas, so a, b and c give "To: a, b, c"; with none the line
        // stays "To: ".
        if ((recipientCount = (toRecipients = mailMessage.getToRecipients()).size()) > 0) {
            int lastIndex = recipientCount - 1;
            for (int i = 0; i < lastIndex; ++i) {
                stringBuffer.append(toRecipients.elementAt(i).toString());
                stringBuffer.append(", ");
            }
            stringBuffer.append(toRecipients.elementAt(recipientCount - 1).toString());
        }
        stringBuffer.append("\r\nSubject: ");
        stringBuffer.append(mailMessage.getSubject());
        stringBuffer.append("\r\n\r\n");
        this.originalHeader = stringBuffer.toString();
        // A non-blank comment is framed by two line breaks on each side before the server note; a
        // blank one leaves only the leading line breaks and the note.
        if (!StringUtil.isBlank(content)) {
            content = new StringBuffer().append("\r\n\r\n").append(content).append("\r\n\r\n").toString();
            super.setContent(new StringBuffer().append(content).append("\r\n[Original message and attachments will be added by server]").toString());
            return;
        }
        super.setContent(new StringBuffer().append("\r\n\r\n").append("\r\n[Original message and attachments will be added by server]").toString());
    }

    /**
     * Removes only the first element equal to address and stops at once, so the enumeration does
     * not continue over the changed Vector; with no match the Vector is unchanged.
     */
    private static void removeAddress(Vector vector, Address address) {
        Enumeration elements = vector.elements();
        while (elements.hasMoreElements()) {
            Address element;
            if ((element = (Address) elements.nextElement()).equals(address)) {
                vector.removeElement(element);
                return;
            }
        }
    }

    /**
     * With replyAll, the answered message's To and Cc lists are copied, and the sender and the
     * user's own address are removed from the lists getRecipients returns; in every case the
     * sender is then added to To. The subject gets "RE: " unless it already starts with "re:" in
     * any letter case, so "Re: Lunch" stays and "Lunch" becomes "RE: Lunch".
     */
    public static OutgoingMessage fromMessage(BaseMessage mailMessage, boolean replyAll, String content, String ownAddress) {
        OutgoingMessage message2 = new OutgoingMessage(mailMessage, content);
        if (replyAll) {
            Address from = mailMessage.getFrom();
            Address address = new Address(ownAddress, "");
            message2.setRecipients(0, mailMessage.getRecipients(0));
            Vector recipients = message2.getRecipients(0);
            removeAddress(recipients, from);
            removeAddress(recipients, address);
            message2.setRecipients(1, mailMessage.getRecipients(1));
            Vector cc = message2.getRecipients(1);
            removeAddress(cc, from);
            removeAddress(cc, address);
        }
        message2.addRecipient(0, mailMessage.getFrom());
        String subject;
        if (!(subject = mailMessage.getSubject()).toLowerCase().startsWith("re:")) {
            subject = new StringBuffer().append("RE: ").append(subject).toString();
        }
        message2.setSubject(subject);
        return message2;
    }

    /**
     * Adds no recipients and prefixes "FW: " unless the subject already starts with "fw:" in any
     * letter case.
     */
    public static OutgoingMessage forReply(BaseMessage mailMessage, String content) {
        OutgoingMessage message2 = new OutgoingMessage(mailMessage, content);
        String subject;
        if (!(subject = mailMessage.getSubject()).toLowerCase().startsWith("fw:")) {
            subject = new StringBuffer().append("FW: ").append(subject).toString();
        }
        message2.setSubject(subject);
        return message2;
    }

    /**
     * Recipients come from the event's getAttachments list, and the body lists start and end (or
     * an all-day note with the start only), place, notes and comment; an ICalendarAttachment
     * created with 0 carries the event itself.
     */
    public static OutgoingMessage fromCalendarEvent(MeetingInvite calendarEvent, String organizerEmail, String userName, String comment, MIDlet midlet) {
        OutgoingMessage message2;
        (message2 = new OutgoingMessage()).meetingUid = calendarEvent.getUID();
        message2.setRecipients(0, calendarEvent.getAttachments());
        message2.setSubject(calendarEvent.getSubject());
        StringBuffer stringBuffer = new StringBuffer();
        if (calendarEvent.isAllDay()) {
            stringBuffer.append("**This is an all-day event**");
            stringBuffer.append(new StringBuffer().append("\r\nStart: ").append(calendarEvent.getStartDate().toString()).toString());
        } else {
            stringBuffer.append(new StringBuffer().append("Start: ").append(calendarEvent.getStartDate().toString()).toString());
            stringBuffer.append(new StringBuffer().append("\r\nEnd: ").append(calendarEvent.getEndDate().toString()).toString());
        }
        stringBuffer.append(new StringBuffer().append("\r\nWhere: ").append(calendarEvent.getLocation()).toString());
        stringBuffer.append("\r\n\r\n*~*~*~*~*~*~*~*~*~*");
        if (!StringUtil.isBlank(calendarEvent.getNotes())) {
            stringBuffer.append(new StringBuffer().append("\r\n\r\n").append(calendarEvent.getNotes()).toString());
        }
        if (!StringUtil.isBlank(comment)) {
            stringBuffer.append(new StringBuffer().append("\r\n\r\n").append(comment).toString());
        }
        message2.setContent(stringBuffer.toString());
        ICalendarAttachment legacyAttachment;
        (legacyAttachment = new ICalendarAttachment((short) 0)).setMeeting(calendarEvent);
        legacyAttachment.setOrganizerEmail(organizerEmail);
        legacyAttachment.setUserName(userName);
        legacyAttachment.setMidlet(midlet);
        message2.addAttachment(legacyAttachment);
        return message2;
    }

    /**
     * Response 1 accepts (message type 8), 3 declines (type 10), and any other value is tentative
     * (type 9); the subject is prefixed to match.
     */
    public static OutgoingMessage forward(BaseMessage msg, short response, String organizer, String mbox, String comment, MIDlet midlet) {
        OutgoingMessage msg2;
        (msg2 = new OutgoingMessage(msg, comment)).addRecipient(0, msg.getFrom());
        msg2.setSubject(msg.getSubject());
        // Clears the quoted body set by the constructor, so only the response line and the comment
        // become the content, while originalHeader keeps the quoted header.
        msg2.setContent("");
        StringBuffer stringBuffer = new StringBuffer();
        if (response == 1) {
            msg2.setMessageType((short) 8);
            msg2.setSubject(new StringBuffer().append("Accepted: ").append(msg.getSubject()).toString());
            stringBuffer.append("I will attend.");
        } else {
            if (response == 3) {
                msg2.setMessageType((short) 10);
                msg2.setSubject(new StringBuffer().append("Declined: ").append(msg.getSubject()).toString());
                stringBuffer.append("I will not attend.");
            } else {
                msg2.setMessageType((short) 9);
                msg2.setSubject(new StringBuffer().append("Tentative: ").append(msg.getSubject()).toString());
                stringBuffer.append("I may attend.");
            }
        }
        if (!StringUtil.isBlank(comment)) {
            stringBuffer.append(new StringBuffer().append("\r\n\r\n").append(comment).toString());
        }
        msg2.setContent(stringBuffer.toString());
        // The ICalendarAttachment is created with 1 and carries the response status and the
        // original request.
        ICalendarAttachment icalAtt = new ICalendarAttachment((short) 1);
        icalAtt.setResponseStatus(response);
        icalAtt.setMeetingRequest(msg);
        icalAtt.setOrganizerEmail(organizer);
        icalAtt.setUserName(mbox);
        icalAtt.setMidlet(midlet);
        msg2.addAttachment(icalAtt);
        return msg2;
    }

    /**
     * Fields are read in the order writeTo writes them. For version 406 and below, only uid,
     * header and folder exist, so sendState, queued, meetingUid and serverId keep their defaults
     * of 1, true, null and null.
     */
    public final void readFrom(DataInputStream dataInputStream, int version) throws IOException {
        super.readFrom(dataInputStream, version);
        this.uid = dataInputStream.readInt();
        this.originalHeader = dataInputStream.readUTF();
        this.folder = (IdentifiedRecord) RecordSerializer.readObject(dataInputStream);
        if (version > 406) {
            this.sendState = dataInputStream.readInt();
        }
        if (version > 406) {
            this.queued = dataInputStream.readBoolean();
            this.meetingUid = (String) RecordSerializer.readObject(dataInputStream);
            this.serverId = (String) RecordSerializer.readObject(dataInputStream);
        }
    }

    /**
     * Always writes every field, including those that readFrom reads only for versions above 406.
     */
    public final void writeTo(DataOutputStream dataOutputStream) throws IOException, SerializationException {
        super.writeTo(dataOutputStream);
        dataOutputStream.writeInt(this.uid);
        dataOutputStream.writeUTF(this.originalHeader);
        RecordSerializer.writeObject(this.folder, dataOutputStream);
        dataOutputStream.writeInt(this.sendState);
        dataOutputStream.writeBoolean(this.queued);
        RecordSerializer.writeObject(this.meetingUid, dataOutputStream);
        RecordSerializer.writeObject(this.serverId, dataOutputStream);
    }

    /**
     * How the message was composed, which picks the send command: 0 new, 1 reply, 2 forward,
     * 3 meeting response, 4 meeting request.
     */
    public final void setOrigin(int sendState) {
        this.sendState = sendState;
    }

    public final int getComposeMethod() {
        return this.sendState;
    }

    /**
     * Empty unless both meeting times were copied from a meeting request; otherwise the
     * convertToIcalDate form of the end time followed by that of the start time.
     */
    public final String getMeetingInterval() {
        if (StringUtil.isBlank(this.replyHost) || StringUtil.isBlank(this.replyAddress)) {
            return "";
        }
        final String domainPart;
        return (domainPart = DateUtil.convertToIcalDate(this.replyHost)) + DateUtil.convertToIcalDate(this.replyAddress);
    }

    public final String getMeetingUid() {
        return this.meetingUid;
    }

    /**
     * A message taken out of the queue (setQueued(false)) waits for the server id of the
     * calendar item it is about; both pending-context maps of the sync engine are looked up by
     * that item's UID. Other messages are ready at once.
     */
    public final void setQueued(boolean queued) {
        this.queued = queued;
    }

    /**
     * True unless setQueued(false) was called and no server id has arrived yet.
     */
    public final boolean isReady() {
        return this.queued || this.serverId != null;
    }

    /**
     * Both context ids are the meeting UID; the contact one gives an empty string instead of null.
     */
    public final String getFolderContextId() {
        return this.meetingUid;
    }

    public final String getContactContextId() {
        return this.meetingUid == null ? "" : this.meetingUid;
    }

    /**
     * A held meeting request is released with the UID its meeting got from the calendar sync,
     * which its calendar part then carries, so answers find the meeting on the server.
     */
    public final void setServerId(String serverId) {
        this.serverId = serverId;
        if (this.meetingUid != null) {
            setAttachmentUid(serverId);
        }
    }

    /**
     * Drafts are kept under their local id, the message uid; -1 until one is given.
     */
    public final int getLocalId() {
        return getUid();
    }

    public final void setLocalId(int localId) {
        setUid(localId);
    }

    /**
     * @param priority 0 low, 1 normal, 2 high
     */
    public final void setPriorityIndex(int priority) {
        setPriority(priority);
    }

    /**
     * Replaces the file attachments; the calendar part of a meeting message is kept.
     */
    public final void setAttachments(Vector files) {
        // Calendar parts go first and the new files after them, so [calendar, old file] with files
        // [x] becomes [calendar, x].
        Vector kept = new Vector();
        for (Enumeration e = getAttachments().elements(); e.hasMoreElements();) {
            Object attachment = e.nextElement();
            if (attachment instanceof ICalendarAttachment) {
                kept.addElement(attachment);
            }
        }
        clearAttachments();
        addAttachments(kept);
        addAttachments(files);
    }

    /**
     * Sets uid on the first calendar attachment and moves it to the front while keeping the others
     * in order, so [A, C, B] becomes [C, A, B]; the message is then marked dirty. With no calendar
     * attachment nothing changes.
     */
    public final void setAttachmentUid(final String uid) {
        final Vector attachments = this.getAttachments();
        Object nextElement = null;
        final Enumeration elements = attachments.elements();
        // The loop stops at the first calendar attachment or at the end; the check after it covers
        // an empty list and a list without one.
        do {
            if (!elements.hasMoreElements()) {
                break;
            }
        } while (!((nextElement = elements.nextElement()) instanceof ICalendarAttachment));
        if (!(nextElement instanceof ICalendarAttachment)) {
            return;
        }
        final ICalendarAttachment calendarAttachment = (ICalendarAttachment) nextElement;
        calendarAttachment.setUid(uid);
        final Vector others = new Vector();
        for (Enumeration e = attachments.elements(); e.hasMoreElements();) {
            final Object attachment = e.nextElement();
            if (attachment != calendarAttachment) {
                others.addElement(attachment);
            }
        }
        this.clearAttachments();
        this.addAttachment(calendarAttachment);
        this.addAttachments(others);
        this.setDirty(true);
    }
}
