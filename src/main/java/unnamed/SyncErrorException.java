/*
 * Exception whose integer type picks its text from a shared table of fourteen IPC channel
 * messages, filled by the first constructor call.
 */
package unnamed;

import java.util.Hashtable;

public final class SyncErrorException extends Exception {
   private int type;
   private static Hashtable errorMessages = null;

   public SyncErrorException(int type) {
      this.type = type;
      // The class lock ensures concurrent first constructions fill the table only once.
      synchronized(SyncErrorException.class) {
      if(errorMessages == null) {
         errorMessages = new Hashtable();
         errorMessages.put(new Integer(1), "The server failed to respond, please ensure the IPC server you are attempting to connect to is running.");
         errorMessages.put(new Integer(2), "The client is not connected to the IPC server, the connection may have been terminated by the server.");
         errorMessages.put(new Integer(3), "Failed to create the Response Channel.");
         errorMessages.put(new Integer(4), "Failed to connect to the client\'s Response Channel. Please shutdown the server and client and try again.");
         errorMessages.put(new Integer(5), "Failed to create the Request Channel");
         errorMessages.put(new Integer(6), "Failed to connect to the client\'s Request Channel. Please shutdown the server and client and try again.");
         errorMessages.put(new Integer(7), "Failed to create the Command Channel, IPC clients will be unable to connect. Please shutdown and restart the server.");
         errorMessages.put(new Integer(8), "Failed to connect to the Server\'s Command Channel, please ensure the IPC server you are attempting to connect to is running.");
         errorMessages.put(new Integer(9), "Failed to delete contents of the Command Channel, please shutdown the server and restart your device");
         errorMessages.put(new Integer(10), "Failed to send data.");
         errorMessages.put(new Integer(11), "Failed to close channel.");
         errorMessages.put(new Integer(12), "Failed to destroy channel.");
         errorMessages.put(new Integer(13), "The ID for this data packet corresponds to a reserved data value, and has not been sent, please alter this ID");
         errorMessages.put(new Integer(14), "Failed to inform clients that the IPC server is shutting down. Please perform the shutdown of the clients manually");
      }
      }

   }

   /**
    * Returns only the mapped message, without the class name. A type outside 1 to 14 is absent
    * from the Hashtable, so the result is null.
    */
   public final String toString() {
      return (String)errorMessages.get(new Integer(this.type));
   }

   public final int getType() {
      return this.type;
   }
}
