/*
 * Holds one mail message for sync. Subject, sender, dates, the flag word, the To/Cc/Bcc lists,
 * status, sensitivity, priority and the truncation mark live in a byte-keyed table; the body,
 * attachments, meeting data, message class and a few booleans are plain fields. Most setters that
 * change message data also set the dirty mark, but setUid, setFolder, setMessageType,
 * setMessageClass and setSaveCopy leave it alone. writeTo always writes the newest stream layout,
 * while readFrom accepts older stream versions and stops early, leaving later fields untouched.
 * loadBody fills a missing body from the folder's store, looked up by message number.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

public class BaseMessage
extends SyncItem
implements StreamSerializable
{
  /**
   * Folder record the message belongs to; it is null when the message is built with the
   * no-argument constructor, and loadBody then does nothing.
   */
  private IdentifiedRecord folder;

  // keyed headers: 1=subject, 2=sender, 3=reply-to, 4=date sent,
  // 5=date received, 6=flags, 7/8/9=to/cc/bcc recipients, 10=status,
  // 11=sensitivity, 12=priority, 13=truncated
  private ByteKeyedTable properties;

  /**
   * Body text; null until it is set or read, and writeTo replaces null with an empty string.
   */
  private String content;


  /**
   * Attachment list, replaced as a whole by readFrom for stream versions 100 and later.
   */
  private Vector attachments = new Vector();

  // only set for meeting related message classes
  private MeetingRequestData meetingInfo;

  /**
   * Starts at -1 until setUid or readFrom assigns a value.
   */
  private int messageNumber = -1;
  /**
   * Set by the setters that change message data. Cleared only by setDirty(false).
   */
  private boolean dirty;

  private boolean receiptRequested;
  /**
   * Numeric class code chosen by setMessageClass (1 note, 5 to 11 meeting kinds, 12 report) or set
   * directly by setMessageType; it is 0 until then.
   */
  private short messageClass;

  /** Body type: 1 plain text, 2 HTML. */
  public int contentType = 1;

  /**
   * Defaults to true; only streams of version 700 or later carry a stored value.
   */
  private boolean saveCopy = true;

  public BaseMessage()
  {
    this(null);
  }

  public BaseMessage(IdentifiedRecord folder)
  {
    this.folder = folder;
    properties = new ByteKeyedTable();

    // Seeding the flag word and the three recipient vectors lets isSet, setFlag and the recipient
    // methods cast and use them without null checks.
    properties.putValue((byte)6, new Integer(0));
    properties.putValue((byte)7, new Vector());
    properties.putValue((byte)8, new Vector());
    properties.putValue((byte)9, new Vector());
    messageClass = 0;
  }


  /**
   * Returns the message number, which is -1 until assigned; getId returns the same value.
   */
  public final int getRecurrence()
  {
    return messageNumber;
  }

  /**
   * Sets the message number without touching the dirty mark.
   */
  public final void setUid(int messageNumber)
  {
    this.messageNumber = messageNumber;
  }


  public final String getSubject()
  {
    return (String)properties.getValue((byte)1);
  }

  public final void setSubject(String subject)
  {
    // A null subject is stored as an empty string, but getSubject still returns null if no subject
    // was ever set.
    if(subject == null)
      subject = "";

    properties.putValue((byte)1, subject);
    this.dirty = true;
  }


  /**
   * returns the sender/from email
   */
  public final Address getNotes()
  {
    return (Address)properties.getValue((byte)2);
  }

  public final void setFrom(Address sender)
  {
    properties.putValue((byte)2, sender);
    this.dirty = true;
  }


  public final void addRecipient(int type, Address recepient)
  {
    // Wraps the single address in a one-element vector, so the key lookup and dirty marking stay
    // in addRecipients.
    Vector recipients = new Vector(1);
    recipients.addElement(recepient);

    addRecipients(type, recipients);
  }

  public final void addRecipients(int type, Vector recipients)
  {
    Vector recipientSet = null;
    // Types 0, 1 and 2 select the To, Cc and Bcc vectors under keys 7, 8 and 9; any other value
    // throws before anything changes.
    switch(type)
    {
      case 0: // TO
        recipientSet = (Vector)properties.getValue((byte)7);
        break;

      case 1: // CC
        recipientSet = (Vector)properties.getValue((byte)8);
        break;

      case 2: // BCC
        recipientSet = (Vector)properties.getValue((byte)9);
        break;

      default:
        throw new IllegalArgumentException(type + " is not a valid recipient type, must be one of Message.RecipientType");
    }

    // The vector is missing only when the table holds nothing under that key; the addresses are
    // then dropped and dirty stays unchanged.
    if(recipientSet != null)
    {
      for(Enumeration e = recipients.elements(); e.hasMoreElements();)
      {
        recipientSet.addElement(e.nextElement());
      }

      this.dirty = true;
    }
  }

  /**
   * Returns the To list, the same vector that getRecipients(0) returns.
   */
  public final Vector getCategories()
  {
    return getRecipients(0);
  }

  public final Vector getRecipients(int type)
  {
    Vector recipients = null;
    switch(type)
    {
      case 0: // TO
        recipients = (Vector)properties.getValue((byte)7);
        break;

      case 1: // CC
        recipients = (Vector)properties.getValue((byte)8);
        break;

      case 2: // BCC
        recipients = (Vector)properties.getValue((byte)9);
        break;

      default:
        throw new IllegalArgumentException(type + " is not a valid recipient type, must be one of Message.RecipientType");
    }

    // The stored vector itself is returned, so changes the caller makes to it alter the message
    // without setting dirty.
    return recipients;
  }

  public final void clearRecipients(int type)
  {
    Vector recipientSet = null;
    switch(type)
    {
      case 0: // TO
        recipientSet = (Vector)properties.getValue((byte)7);
        break;

      case 1: // CC
        recipientSet = (Vector)properties.getValue((byte)8);
        break;

      case 2: // BCC
        recipientSet = (Vector)properties.getValue((byte)9);
        break;

      default:
        throw new IllegalArgumentException(type + " is not a valid recipient type, must be one of Message.RecipientType");
    }

    if(recipientSet != null)
    {
      // Empties the stored vector in place, so any reference obtained earlier from getRecipients
      // also sees the empty list.
      recipientSet.removeAllElements();
      this.dirty = true;
    }
  }

  public final Address getReplyTo()
  {
    return (Address)properties.getValue((byte)3);
  }


  /**
   * Returns the date under key 4, which setDate writes.
   */
  public final Date getCompletionDate()
  {
    return (Date)properties.getValue((byte)4);
  }

  public final void setDate(Date d)
  {
    properties.putValue((byte)4, d);
    this.dirty = true;
  }

  /**
   * Returns the date under key 5, which setReceivedDate writes.
   */
  public final Date getDueDate()
  {
    return (Date)properties.getValue((byte)5);
  }

  public final void setReceivedDate(Date dateReceived)
  {
    properties.putValue((byte)5, dateReceived);
    this.dirty = true;
  }


  public final boolean isSet(int flags2)
  {
    // True when the flag word and the mask share a set bit; for a word of 5 and a mask of 4, 5 & 4
    // = 4 gives true.
    return ((((Integer)properties.getValue((byte)6))
             .intValue() & flags2) > 0);
  }

  public final void setFlag(int flag2, boolean value)
  {
    // Sets or clears the mask bits and stores a new Integer; for a word of 5, clearing mask 1
    // gives 4.
    int flags2 = ((Integer)properties.getValue((byte)6)).intValue();
    if(value)
      flags2 |= flag2;
    else
      flags2 &= ~flag2;

    properties.putValue((byte)6, new Integer(flags2));
    this.dirty = true;
  }

  final int getMessageFlags()
  {
    return ((Integer)properties.getValue((byte)6)).intValue();
  }


  public final void addAttachment(FileAttachment attachment)
  {
    attachments.addElement(attachment);
    this.dirty = true;
  }

  public final void addAttachments(Vector extraAttachments)
  {
    int size = extraAttachments.size();
    for(int i = 0; i < size; i++)
    {
      // Unlike addAttachment, this skips items the list already contains by equals, and it sets
      // dirty only when something is added.
      if(!attachments.contains(extraAttachments.elementAt(i)))
      {
        attachments.addElement(extraAttachments.elementAt(i));
        this.dirty = true;
      }
    }
  }

  public final Vector getAttachments()
  {
    // Returns the live list; changes made through it do not set dirty.
    return attachments;
  }


  public final void clearAttachments()
  {
    attachments.removeAllElements();
    this.dirty = true;
  }


  public final IdentifiedRecord getFolder()
  {
    return folder;
  }

  public final void setFolder(IdentifiedRecord folder)
  {
    this.folder = folder;
  }

  public final String getContent()
  {
    return content;
  }

  public final void setContent(String content)
  {
    this.content = content;
    this.dirty = true;
  }


  public final boolean isReceiptRequested()
  {
    return receiptRequested;
  }

  public final void setReceiptRequested(boolean requestReceipt)
  {
    this.receiptRequested = requestReceipt;
    this.dirty = true;
  }

  /**
   * Returns the dirty mark, which the data setters raise and setDirty(false) clears.
   */
  public final boolean isOverdue()
  {
    return dirty;
  }

  public final void setDirty(boolean dirty)
  {
    this.dirty = dirty;
  }

  public final void setStatus(int status)
  {
    properties.putValue((byte)10, new Integer(status));
    this.dirty = true;
  }

  public final int getStatus()
  {
    Integer status = (Integer)properties.getValue((byte)10);
    // With no status stored, this reports 5, and writeTo then writes that 5 explicitly.
    if(status == null)
      return 5;

    return status.intValue();
  }

  public final void setSensitivity(int sensitivity)
  {
    properties.putValue((byte)11, new Integer(sensitivity));
    this.dirty = true;
  }

  public final int getSensitivity()
  {
    // With no sensitivity stored, this reports -1; getPriority likewise reports 1 when no priority
    // is stored.
    Integer sensitivity = (Integer)properties.getValue((byte)11);
    if(sensitivity == null)
      return -1;

    return sensitivity.intValue();
  }

  public final void setPriority(int priority)
  {
    properties.putValue((byte)12, new Integer(priority));
    this.dirty = true;
  }

  public final int getPriority()
  {
    Integer priority = (Integer)properties.getValue((byte)12);
    if(priority == null)
      return 1;

    return priority.intValue();
  }

  public final void setMessageClass(String messageClassStr)
  {
    // A class that StringUtil.isEmpty rejects becomes a note (1) and returns before the
    // meeting-data step, so any existing meeting data is kept.
    if(StringUtil.isEmpty(messageClassStr))
    {
      AppLog.sendRemoteSystemMessage("Empty message class defaulting to NOTE.");
      this.messageClass = 1;
      return;
    }

    // Matching ignores case. For example, IPM.Schedule.Meeting.Resp.Pos is lowered, fails the
    // earlier tests and matches the resp.pos prefix, giving 8.
    messageClassStr = messageClassStr.toLowerCase();
    boolean meetingRequest = false;
    if(messageClassStr.startsWith("ipm.note"))
    {
      this.messageClass = 1;
    }
    else if(messageClassStr.equals("ipm.notification.meeting"))
    {
      this.messageClass = 5;
      meetingRequest = true;
    }
    else if(messageClassStr.equals("ipm.schedule.meeting.request"))
    {
      this.messageClass = 6;
      meetingRequest = true;
    }
    else if(messageClassStr.equals("ipm.schedule.meeting.canceled"))
    {
      this.messageClass = 7;
      meetingRequest = true;
    }
    else if(messageClassStr.startsWith("ipm.schedule.meeting.resp.pos"))
    {
      this.messageClass = 8;
      meetingRequest = true;
    }
    else if(messageClassStr.startsWith("ipm.schedule.meeting.resp.tent"))
    {
      this.messageClass = 9;
      meetingRequest = true;
    }
    else if(messageClassStr.startsWith("ipm.schedule.meeting.resp.neg"))
    {
      this.messageClass = 10;
      meetingRequest = true;
    }
    else if(messageClassStr.equals("ipm.schedule.meeting.notification.forward"))
    {
      this.messageClass = 11;
      meetingRequest = true;
    }
    else if(messageClassStr.startsWith("report.ipm"))
    {
      this.messageClass = 12;
    }
    else
    {
      AppLog.sendRemoteSystemMessage("Unknown message class: " +
                                     messageClassStr);
      this.messageClass = 1; // fallback
    }


    // Meeting classes 5 to 11 keep existing meeting data or create it; every other class, unknown
    // ones included, drops it.
    if(meetingRequest)
    {
      if(meetingInfo == null)
        meetingInfo = new MeetingRequestData();
    }
    else
      meetingInfo = null;
  }

  /**
   * Stores the code as given, without creating or dropping meeting data and without setting dirty.
   */
  public final void setMessageType(short messageClass)
  {
    this.messageClass = messageClass;
  }

  public final short getType()
  {
    return messageClass;
  }

  public final void setFlags(short flags)
  {
    // Writes the inherited flags field, a short that is separate from the integer flag word under
    // key 6.
    this.flags = flags;
    this.dirty = true;
  }

  public final boolean isSaveCopy()
  {
    return saveCopy;
  }

  public final void setSaveCopy(boolean saveCopy)
  {
    this.saveCopy = saveCopy;
  }

  public final MeetingRequestData getMeetingRequest()
  {
    return meetingInfo;
  }

  public void readFrom(DataInputStream in, int version) throws IOException
  {
    // Fields are read in the order writeTo writes them, and each version check can end the read
    // early, so fields newer than the stream keep their current values. For example, version 510
    // reads up to flags and leaves revision, status and saveCopy unchanged.
    messageNumber = in.readInt();
    // Replaces the whole table, including the flag word and recipient vectors seeded by the
    // constructor, with the stored one.
    properties = (ByteKeyedTable)RecordSerializer.readObject(in);
    // Streams older than 402 get status 6, and since they stop before the status field, that value
    // stays.
    if(version < 402)
      setStatus(6);

    receiptRequested = in.readBoolean();

    // From version 704 the body is wrapped in a ContentMessage, matching writeTo; older streams
    // hold it as a UTF string.
    if(version >= 704)
    {
      ContentMessage content = new ContentMessage();
      content.readFrom(in, version);
      this.content = content.getContent();
    }
    else
      this.content = in.readUTF();

    if(version < 100)
      return;

    attachments = RecordSerializer.readVector(in);

    if(version < 500)
      return;
    meetingInfo = (MeetingRequestData)RecordSerializer.readObject(in);

    messageClass = in.readShort();

    if(version < 504)
      return;
    contentType = in.readByte();

    if(version < 510)
      return;
    flags = in.readShort();

    // Versions 514 to 519 carry one extra boolean, which must be consumed to keep the following
    // fields aligned.
    if(version >= 514 && version < 520)
    {
      // field present only in these versions, value is ignored
      in.readBoolean();
    }

    if(version < 517)
      return;
    revision = in.readInt();

    if(version < 600)
      return;
    // Status also travels in the table; this later value overwrites it.
    setStatus(in.readInt());

    // [section: 7.0.0]
    if(version < 700)
      return;
    saveCopy = in.readBoolean();
  }

  @Override
  public void writeTo(DataOutputStream out)
  throws IOException, SerializationException
  {
    // Always writes the complete newest layout, so reading it back in order needs readFrom with a
    // version of at least 704.
    out.writeInt(messageNumber);
    RecordSerializer.writeObject(properties, out);
    out.writeBoolean(receiptRequested);
    // A null body is replaced in the field itself, so after writing, getContent returns an empty
    // string.
    if(content == null)
      content = "";
    ContentMessage contentMsg = new ContentMessage(content);
    contentMsg.writeTo(out);
    RecordSerializer.writeVector(attachments, out);
    RecordSerializer.writeObject(meetingInfo, out);
    out.writeShort(messageClass);

    out.writeByte(contentType);
    out.writeShort(flags); //[section: 5.1.0]

    out.writeInt(revision); //[section: 5.1.7]
    // getStatus supplies 5 when no status is stored.
    out.writeInt(getStatus()); // [section: 6.0.0]

    // [section: 7.0.0]
    out.writeBoolean(saveCopy);
  }


  /**
   * The local id of the message in its folder's store, the value getRecurrence returns.
   */
  public final int getId()
  {
    return messageNumber;
  }

  /**
   * Same as setUid: sets the message number without setting dirty.
   */
  public final void setRecurrence(int uid)
  {
    setUid(uid);
  }

  /**
   * Same as getNotes: returns the sender under key 2.
   */
  public final Address getFrom()
  {
    return getNotes();
  }

  public final Vector getToRecipients()
  {
    return getRecipients(0);
  }

  /**
   * Replaces the recipients of one type (0 To, 1 Cc, 2 Bcc) with the given addresses.
   */
  public final void setRecipients(int type, Vector recipients)
  {
    clearRecipients(type);
    addRecipients(type, recipients);
  }

  /**
   * True when the body is shorter than the server's copy: cut by the server or by the store.
   */
  public final boolean isTruncated()
  {
    Boolean truncated = (Boolean)properties.getValue((byte)13);
    // No stored value counts as not truncated.
    return truncated != null && truncated.booleanValue();
  }

  public final void setTruncated(boolean truncated)
  {
    properties.putValue((byte)13, new Boolean(truncated));
    this.dirty = true;
  }

  /**
   * Makes sure the body is in memory: a message without content takes the body, and the
   * truncation mark, of the copy saved in its folder's store.
   */
  public final void loadBody()
  {
    // Does nothing when a body is already present or when the message has no folder to look in.
    if(content != null || folder == null)
      return;

    MessageStore store = null;
    try
    {
      // The store is borrowed for the lookup and handed back in the finally block, whether or not
      // the lookup fails.
      store = MailStoreFactory.borrowStore(folder);
      BaseMessage saved = store.getMessage2(messageNumber);
      // Skips a null result, and skips the case where the store hands back this same object.
      if(saved != null && saved != this)
      {
        content = saved.getContent();
        // Writes the table directly instead of calling setTruncated, so loading does not set
        // dirty.
        properties.putValue((byte)13, new Boolean(saved.isTruncated()));
      }
    }
    catch(MessageStoreException e)
    {
      // On a store failure the error is logged and content stays null.
      AppLog.logErrorWithThrowable("Loading the body of message " + messageNumber, e);
    }
    finally
    {
      if(store != null)
        MailStoreFactory.returnStore(store);
    }
  }

  public String toString()
  {
    // Returns null when no subject has ever been set.
    return getSubject();
  }

}
