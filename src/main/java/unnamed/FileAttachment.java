package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Attaches a file to a message body.
 * Specifies a file path.
 */
public class FileAttachment implements StreamSerializable {
   private String path;
   private String displayName;
   private int size;

   /**
    * Creates a <code>FileAttachment</code>.
    */
   public FileAttachment () {
      this.path = null;
      this.displayName = null;
      this.size = 0;
   }
   
   /**
    * Sets the name to display for this file.
    * @param displayName display name
    */
   public final void setName (final String displayName) {
      this.displayName = displayName;
   }
   
   /**
    * Obtains display name for this file.
    * @return display name for this file
    */
   public String getName () {
      return this.displayName;
   }
   
   /**
    * Specifies the size of the file.
    * @param size size of the file in bytes
    */
   public final void setSize (final int size) {
      this.size = size;
   }

   /**
    * Sets the path of the file to attach.
    * @param path path of the file to attach
    */
   public final void setPath (final String path) {
      this.path = path;
   }

   /**
    * Obtains the path to the file.
    * @return path to the file
    */
   public final String getPath () {
      return this.path;
   }
   
   /**
    * Obtains the content type for this attached file.
    * @return content type for this attached file
    */
   public String getContentType() {
      return "application/octet-stream";
   }
   
   /**
    * Obtains the transfer encoding of this attached file.
    * @return transfer encoding of this attached file
    */
   public String getTransferEncoding() {
      return "base64";
   }
   
   /**
    * Appends encoded content of this attached file.
    * @param writer writer to append content with
    */
   public void appendEncodedContent(StringBuffer writer) throws IOException {
      // The whole file is read into one buffer sized from fileSize(), so memory use equals file
      // size.
      try {
         FileConnection fileConnection = null;
         try {
            fileConnection = (FileConnection) Connector.open("file://localhost/" + this.path);
            
            final InputStream reader = fileConnection.openInputStream();
            try {
               final byte[] buf = new byte[(int) fileConnection.fileSize()];
               
               int offset = 0;
               while (offset < buf.length) {
                  final int count = reader.read(buf, offset, buf.length - offset);
                  if (count < 0) {
                     throw new EOFException();
                  }
                  offset += count;
               }
               
               writer.append(Base64.encode(buf));
            } finally {
               try {
                  reader.close();
               } catch (final IOException e) {
                  // I/O error closing stream
               }
            }
         } finally {
            if (fileConnection != null) {
               try {
                  fileConnection.close();
               } catch (final IOException e) {
                  // I/O error closing connection
               }
            }
         }
      } catch (final Throwable t) {
         // Any failure, IOException included, leaves this method unchecked, since it declares no
         // exceptions.
         throw FileAttachment.<RuntimeException>rethrow(t);
      }
   }
   
   /**
    * Order must match writeTo: display name, size as Integer, path.
    */
   public void readFrom(final DataInputStream stream, final int version) throws IOException {
      this.displayName = (String) RecordSerializer.readObject( stream );
      this.size = ((Integer) RecordSerializer.readObject( stream )).intValue();
      this.path = (String) RecordSerializer.readObject( stream );
   }

   public void writeTo(final DataOutputStream stream) throws IOException {
      RecordSerializer.writeObject( this.displayName, stream );
      RecordSerializer.writeObject( new Integer( this.size ), stream );
      RecordSerializer.writeObject( this.path, stream );
   }
   
   public boolean equals(final Object o) {
      if (! (o instanceof FileAttachment)) {
         return false;
      }
      
      // Equality is by path only; display name and size are ignored. path must be non-null here.
      return this.path.equals(((FileAttachment) o).path);
   }
   
   /**
    * Obtains the UI label to display for this attachment.
    * @return UI label to display for this attachment
    */
   public final String getLabel() {
      // Each step divides by 1000 only above 2000 and truncates. Examples: 2000 gives "2000b",
      // 2500 gives "2K", 3500000 gives "3M".
      String metric = "b";
      int size = this.size;
      
      if (size > 2000) {
         size /= 1000;
         metric = "K";
         if (size > 2000) {
            size /= 1000;
            metric = "M";
         }
      }
      
      return this.displayName + " (" + size + metric + ")";
   }

   // Rethrows any exception, checked ones included, without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
      throw (T) thrown;
   }
}
