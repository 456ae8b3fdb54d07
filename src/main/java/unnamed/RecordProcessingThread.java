/*
 * Background loop that drains a RecordChannel's record store. Each pass gathers every record id,
 * passes them through MergeSort with a RecordIdFilter, then reads, deserialises and deletes each
 * record. Each Message is handed to every listener on the channel by scheduling a per-type handler
 * with a clone stored in a SettingsStore. Between passes it waits up to ten seconds on
 * channel.monitor unless the channel is already marked pending.
 */
package unnamed;

import com.melreno.bramble.monitor.api.messages.Message;
import com.melreno.bramble.monitor.api.messages.OneWay;
import com.melreno.bramble.monitor.api.messages.Request;
import com.melreno.bramble.monitor.api.messages.Response;
import com.melreno.bramble.monitor.api.storage.SerializationException;
import com.melreno.bramble.monitor.api.storage.Serializer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

final class RecordProcessingThread extends Thread {
   // Stop flag: the processing loop ends once this is set
   public boolean running;
   private RecordIdFilter filter;
   private final RecordChannel channel;

   private RecordProcessingThread(RecordChannel channel, byte flag) {
      this.channel = channel;
      // Starts false, so run keeps looping until another thread sets it.
      this.running = false;
      this.filter = new RecordIdFilter();
   }

   public final void run() {
      try {
         while(!this.running) {
            synchronized(this.channel.monitor) {
               // The pending mark is cleared before the scan, so a mark raised while records are
               // processed is still seen by the isPending check below, and the loop rescans
               // without waiting.
               RecordChannel.clearPending(this.channel);
            }

            // The whole scan and dispatch holds the channel's lock, so the record store is not
            // read here while that lock is held elsewhere.
            synchronized(RecordChannel.getLock(this.channel)) {
               Vector recordIds = new Vector();
               // No filter or comparator is used, and the enumeration is not kept updated. It is
               // destroyed in the finally even if reading ids fails.
               RecordEnumeration records = this.channel.store.enumerateRecords(null, null, false);

               try {
                  while(records.hasNextElement()) {
                     recordIds.addElement(new Integer(records.nextRecordId()));
                  }
               } finally {
                  records.destroy();
               }

               // Only the ids returned by mergeSort with the RecordIdFilter are fetched and
               // processed in this pass.
               Vector selectedIds = MergeSort.mergeSort(recordIds, this.filter);

               for(int i = 0; i < selectedIds.size(); ++i) {
                  try {
                     int recordId = ((Integer)selectedIds.elementAt(i)).intValue();
                     byte[] data = this.channel.store.getRecord(recordId);
                     ByteArrayInputStream stream = new ByteArrayInputStream(data);
                     Object decoded = Serializer.readObject(new DataInputStream(stream));
                     // The record is deleted after it decodes and before dispatch, so a decoded
                     // object of an unhandled type is dropped, not retried. If getRecord or
                     // readObject throws, the delete is skipped and the record stays for the next
                     // pass.
                     this.channel.store.deleteRecord(recordId);
                     if(decoded instanceof Message) {
                        Message message = (Message)decoded;
                        // Each listener gets its own handler and its own clone of the message,
                        // stored under the key its handler reads ("request", "response" or
                        // "message").
                        Enumeration clients = this.channel.listeners.elements();

                        while(clients.hasMoreElements()) {
                           MonitorClient client = (MonitorClient)clients.nextElement();
                           SettingsStore completion;
                           if(message instanceof Request) {
                              Message request = (Request)message;
                              RequestHandler handler = new RequestHandler(client);
                              (completion = new SettingsStore()).setObject("request", request.clone());
                              // Scheduled with zero delay through the shared registry, so handling
                              // runs later on the registry's side and not inside this lock.
                              MonitorClient.getRegistry().schedule(handler, completion, 0L);
                           } else if(message instanceof Response) {
                              Message response = (Response)message;
                              MonitorResponseHandler handler = new MonitorResponseHandler(client);
                              (completion = new SettingsStore()).setObject("response", response.clone());
                              MonitorClient.getRegistry().schedule(handler, completion, 0L);
                           } else if(message instanceof OneWay) {
                              Message oneWay = (OneWay)message;
                              MessageForwarder forwarder = new MessageForwarder(client);
                              (completion = new SettingsStore()).setObject("message", oneWay.clone());
                              MonitorClient.getRegistry().schedule(forwarder, completion, 0L);
                           } else {
                              // A Message that is none of the three kinds is logged once per
                              // listener.
                              AppLog.logError(new StringBuffer().append("Don't know how to deal with message of type: ").append(decoded.getClass().getName()).toString());
                           }
                        }
                     } else {
                        AppLog.logError(new StringBuffer().append("Cannot handle object of type: ").append(decoded.getClass().getName()).toString());
                     }
                  } catch (InvalidRecordIDException e) {
                     AppLog.logError(new StringBuffer().append("Channel::RecordProcessingLoop::run:").append(e.getClass().getName()).append(", message: ").append(e.getMessage()).toString());
                  } catch (RecordStoreNotOpenException e) {
                     AppLog.logError(new StringBuffer().append("Channel::RecordProcessingLoop::run:").append(e.getClass().getName()).append(", message: ").append(e.getMessage()).toString());
                  } catch (RecordStoreException e) {
                     AppLog.logError(new StringBuffer().append("Channel::RecordProcessingLoop::run:").append(e.getClass().getName()).append(", message: ").append(e.getMessage()).toString());
                  } catch (SerializationException e) {
                     AppLog.logError(new StringBuffer().append("Channel::RecordProcessingLoop::run:").append(e.getClass().getName()).append(", message: ").append(e.getMessage()).toString());
                  }
               }
            }

            synchronized(this.channel.monitor) {
               // Waits only when nothing is pending. The 10000 ms timeout caps idle time, so the
               // store is rescanned at least that often, and an interruption just starts the next
               // pass.
               if(!RecordChannel.isPending(this.channel)) {
                  try {
                     this.channel.monitor.wait(10000L);
                  } catch (InterruptedException e) {
                     ;
                  }
               }
            }
         }
      } catch (Throwable e) {
         AppLog.logError(new StringBuffer().append("Unexpected exception processing messages: ").append(e.getClass().getName()).append(", ").append(e.getMessage()).toString());
      } finally {
         AppLog.logInfo("Record processing loop is exiting");
      }

   }

   RecordProcessingThread(RecordChannel channel) {
      this(channel, (byte)0);
   }
}
