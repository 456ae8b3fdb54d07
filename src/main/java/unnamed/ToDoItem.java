package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Vector;

/**
 * To do item interface serializable to and from streams.
 */
public final class ToDoItem extends SyncItem implements StreamSerializable {
   private Address note;
   private Vector notes;
   private int flags2;
   private String subject;
   private Date date;
   private int recordId;
   private boolean modified;
   private int status;
   private short attributes;

   /**
    * Serialized constructor.
    */
   public ToDoItem () {
      this.recordId = -1;
      this.status = 5;
      this.note = new Address();
      this.notes = new Vector();
   }

   /**
    * Creates a <code>ToDoItem</code> from the message provide.
    * @param message the message to be used to define this To Do item
    */
   public ToDoItem (final BaseMessage message) {
      Address sourceFrom;
      Address responseTo;
      Address recipient;
      String buffer;

      this.recordId = -1;
      this.status = 5;

      sourceFrom = message.getFrom();
      responseTo = new Address();

      if (sourceFrom != null) {
          if (StringUtil.isEmpty( (buffer = sourceFrom.getComment()) )) {
              responseTo.setAddress( sourceFrom.getAddress() );
              responseTo.setComment( null );
          } else {
              responseTo.setComment( buffer );
              responseTo.setAddress( null );
          }
      }

      sourceFrom = new Address();

      if (message.getRecipients(0).size() > 0) {
         recipient = (Address) message.getRecipients(0).elementAt( 0 );
         if (StringUtil.isEmpty( (buffer = recipient.getComment()) )) {
            sourceFrom.setAddress( recipient.getAddress() );
            sourceFrom.setComment( null );
         } else {
            sourceFrom.setComment( buffer );
            sourceFrom.setAddress( null );
         }
      }

      this.note = responseTo;
      this.notes = new Vector();
      this.notes.addElement( sourceFrom );
      this.subject = message.getSubject();
      this.flags2 = message.getMessageFlags();
      this.date = message.getDate();
      this.recordId = message.getRecurrence();
      this.status = message.getStatus();
      this.attributes = message.getType();
      // flags and revision are inherited from SyncItem; revision holds the message priority.
      this.flags = message.getFlags();
      this.revision = message.getPriority();
   }

   /**
    * Obtains notes.
    * @return notes
    */
   public final Address getNotes () {
      return this.note;
   }

   /**
    * Obtains categories for this To Do item.
    * @return categories
    */
   public final Vector getCategories () {
      return this.notes;
   }

   /**
    * True when any bit of the mask is set in flags2.
    */
   public final boolean isSet (final int i) {
      if ((this.flags2 & i) > 0) {
         return true;
      }
      
      return false;
   }

   /**
    * Sets flags.
    * @param flag flag to set into
    * @param state {@code true} to set, {@code false} to clear
    */
   public final void setFlag (final int flag, final boolean state) {
      if (state) {
         this.flags2 |= flag;
      } else {
         // A clear uses the full complement of flag. Example: flag 0x0004 gives mask
         // 0xFFFFFFFB, which keeps bits 16 to 31 of flags2.
         this.flags2 &= ~flag;
      }
      // Set even when the value does not change. It is not serialized, so an item read from a
      // stream starts unmodified.
      this.modified = true;
   }

   /**
    * Obtains subject.
    * @return subject
    */
   public final String getSubject () {
      return this.subject;
   }

   /**
    * Obtains completion date.
    * @return completion date
    */
   public final Date getCompletionDate () {
      return this.date;
   }

   /**
    * Obtains due date.
    * @return due date
    */
   public final Date getDueDate () {
      return this.date;
   }

   /**
    * Obtains the recurrence.
    * @return recurrence
    */
   public final int getRecurrence () {
      return this.recordId;
   }

   /**
    * The local id of the message this item sums up, as getRecurrence.
    */
   public final int getLocalId () {
      return this.recordId;
   }

   /**
    * Returns {@code true} once a flag of this item has been changed.
    * @return {@code true} if a flag has been changed, otherwise false
    */
   public final boolean isOverdue () {
      return this.modified;
   }

   /**
    * Return status value of to do item.
    * @return status of to do item
    */
   public final int getStatus () {
      return this.status;
   }

   /**
    * Returns type of to do item.
    * @return type of to do item
    */
   public final short getType () {
      return this.attributes;
   }

   /**
    * Specifies attributes
    * @param flags attributes bit mapped
    */
   public final void setFlags (final short flags) {
      this.flags = flags;
      this.modified = true;
   }

   public final int getPriority () {
      return this.revision;
   }

   /**
    * Only recordId, flags2 and flags are compared; subject, date and status are ignored.
    */
   public final boolean isSameAs (final ToDoItem item) {
      if ((this.recordId == item.recordId) && (this.flags2 == item.flags2) && (this.flags == item.flags)) {
         return true;
      }

      return false;
   }

   /**
    * Matches any SyncItem whose getRecurrence() equals this recordId.
    */
   public final boolean equals (final Object responseTo2) {
      if (!(responseTo2 instanceof SyncItem)) {
         return false;
      }

      return this.recordId == ((SyncItem) responseTo2).getRecurrence();
   }

   /**
    * Each version check stops before fields that older streams lack, leaving constructor defaults.
    * New fields must be appended after the last check, under a higher version; writeTo always
    * writes the full layout.
    */
   public final void readFrom (final DataInputStream stream, final int version) throws IOException {
      this.recordId = stream.readInt();
      this.note = new Address();
      this.note.readFrom( stream, version );
      this.flags2 = stream.readInt();
      this.subject = stream.readUTF();
      this.date = new Date( stream.readLong() );

      if (version < 6) {
         return;
      }

      this.status = stream.readInt();
      // Streams older than 402 carry a status that is replaced by 6.
      if (version < 402) {
         this.status = 6;
      }

      if (version < 499) {
         return;
      }

      this.attributes = stream.readShort();
      // Streams from 499 to 503 have no notes vector, so it stays empty.
      this.notes = new Vector();

      if (version < 504) {
         return;
      }

      this.notes = RecordSerializer.readVector( stream );

      if (version < 510) {
         return;
      }

      this.flags = stream.readShort();

      if (version < 517) {
         return;
      }

      this.revision = stream.readInt();
   }

   public final void writeTo (final DataOutputStream stream) throws IOException, RecordSerializationException {
      stream.writeInt( this.recordId );
      this.note.writeTo( stream );
      stream.writeInt( this.flags2 );
      stream.writeUTF( this.subject );
      stream.writeLong( this.date.getTime() );
      stream.writeInt( this.status );
      stream.writeShort( this.attributes );
      RecordSerializer.writeVector( this.notes, stream );
      stream.writeShort( this.flags );
      stream.writeInt( this.revision );
   }

   public final String toString () {
      return this.subject;
   }
}
