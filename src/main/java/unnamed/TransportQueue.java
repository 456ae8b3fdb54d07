/*
 * Keeps outgoing messages in a store, keyed by message id as a string, and in two in-memory lists:
 * ready messages in queue and messages waiting for a server id in heldQueue. open loads and splits
 * the stored records, add and update write them, and countPending moves held messages to queue
 * once a pending folder or contact context supplies a server id. Every method except the
 * constructor and isOpen needs open to have created the store first.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Maintains a persistent queue of the messages to send.
 */
final class TransportQueue {
	private final OutgoingTransportState context;
	private boolean open;
	private Vector queue;
    private Vector heldQueue;
	private BTreeObjectStore store;
	
	public TransportQueue(OutgoingTransportState context) {
	    this.context = context;
	    open = false;
	    queue = new Vector();
	    heldQueue = new Vector();
	}
	
	public boolean isOpen() {
		return open;
	}
	public void open() throws DataStoreException, RecordSerializationException {
		// Records are read under the lock and only a fully loaded store marks the queue open; a
		// failure leaves open false, and finally still releases the lock.
		store = new BTreeObjectStore("TransportQueue", 512, 56320);
		store.open();
		store.lock();
		try {
			for (Enumeration e = store.getRecordNames().elements(); e.hasMoreElements(); ) {
				String key = (String) e.nextElement();
			    byte[] value = store.loadRecord(key);
				OutgoingMessage om = null;
				try {
					// Each record is decoded and then deserialized, the reverse of the
					// toBytes-then-encode order used by add and update.
					om = (OutgoingMessage) RecordSerializer.fromBytes(RecordSerializer.decode(value));
				} catch (CryptoException ce){
					throw new DataStoreException("Decryption error open: "+ce.getMessage());
				}
				if (om.isReady())
				    queue.addElement(om);
                else
                    heldQueue.addElement(om);
			}
			open = true;
		} finally {
		    store.unlock();
		}
	}
	public void close() throws DataStoreException {
		store.close();
		queue = null;
		heldQueue = null;
		open = false;
	}
	
	public void add(OutgoingMessage msg) throws DataStoreException, RecordSerializationException {
		store.lock();
		try {
			try {
				byte[] bytes = RecordSerializer.toBytes(msg);
				byte[] finalBytes = RecordSerializer.encode(bytes, CipherUtil.isEnabled());
				
				// The record name is the message id, so update and remove reach the same record
				// through Integer.toString(msg.getId()).
				store.add(finalBytes, Integer.toString(msg.getId()));
			} catch (CryptoException ce){
				throw new DataStoreException("Encryption error add: "+ce.getMessage());
			}
			catch (Exception e) {
				AppLog.logWarn("Failed to persist outgoing message "+msg.getId()+"."+e.getMessage());
			}
	
			if (msg.isReady()) {
	            queue.addElement(msg);
	        } else {
	            heldQueue.addElement(msg);
	        }
		} finally {
		    store.unlock();
		}
	}
	
	/** Moves held messages whose folder or contact context now has a server id
	 *  to the active queue.
	 *  @return	The number of messages in the active queue whose status is not 4.
	 */
	public int countPending() {
	    store.lock();
	    try {
	        if (!heldQueue.isEmpty()) {
	            Hashtable folderContexts = context.owner.getPendingContexts().getFolderContexts();
	            Hashtable contactContexts = context.owner.getPendingContexts().getContactContexts();
	            if (!folderContexts.isEmpty()) {
	                // The held list is copied into an array first because matching messages are
	                // removed from heldQueue inside the loop.
	                Object[] held = new Object[heldQueue.size()];
	                heldQueue.copyInto(held);
	                for (int i = 0; i < held.length; i++) {
	                    OutgoingMessage msg = (OutgoingMessage) held[i];
	                    String mcid = msg.getFolderContextId();
	                    if (!StringUtil.isEmpty(mcid)) {
	                        String folderServerId = (String) folderContexts.get(mcid);
	                        if (!StringUtil.isEmpty(folderServerId)) {
	                            msg.setServerId(folderServerId);
	                            // Removing the matched context means one server id is handed to at
	                            // most one held message.
	                            folderContexts.remove(mcid);
	                            heldQueue.removeElement(msg);
	                            queue.addElement(msg);
	                        }
	                    }
	                }
	            }
	            // The contact pass runs on what the folder pass left, so a message already moved
	            // by its folder context is not checked again.
	            if (!contactContexts.isEmpty()) {
	                Object[] held = new Object[heldQueue.size()];
	                heldQueue.copyInto(held);
	                for (int i = 0; i < held.length; i++) {
	                    OutgoingMessage msg = (OutgoingMessage) held[i];
	                    String mcid = msg.getContactContextId();
	                    String contactServerId = StringUtil.isEmpty(mcid) ? null : (String) contactContexts.get(mcid);
	                    if (!StringUtil.isEmpty(contactServerId)) {
	                        msg.setServerId(contactServerId);
	                        contactContexts.remove(mcid);
	                        heldQueue.removeElement(msg);
	                        queue.addElement(msg);
	                    }
	                }
	            }
	        }
	    } finally {
	        store.unlock();
	    }
		// Only the ready list is counted; held messages and those with status 4 are left out.
		int count = 0;
		store.lock();
		try {
			for (Enumeration e = queue.elements(); e.hasMoreElements(); ) {
				BaseMessage om = (BaseMessage) e.nextElement();
				if (om.getStatus() != 4)
					++count;
			}
			return count;
		} finally {
		    store.unlock();
		}
	}

	public Vector snapshot() {
	    store.lock();
	    try {
            // Ready messages come first, then held ones; the returned Vector is new, so later
            // queue changes do not alter it, though it holds the same message objects.
            Vector snapshot = new Vector(queue.size());
            for (Enumeration e = queue.elements(); e.hasMoreElements();) {
                snapshot.addElement(e.nextElement());
            }
            for (Enumeration e = heldQueue.elements(); e.hasMoreElements();) {
                snapshot.addElement(e.nextElement());
            }
            return snapshot;
	    } finally {
	        store.unlock();
	    }
    }

	public void update(OutgoingMessage msg) throws DataStoreException, RecordSerializationException {
		store.lock();
		try {
			byte[] bytes = RecordSerializer.toBytes(msg);
			byte[] finalBytes = RecordSerializer.encode(bytes, CipherUtil.isEnabled());
			// Rewrites the record under the same id; the in-memory lists are not touched, so a
			// message whose readiness changed stays in its current list.
			store.saveRecord(Integer.toString(msg.getId()),
					finalBytes);
		} catch (CryptoException ce){
			throw new DataStoreException("Encryption error update: "+ce.getMessage());
		} catch (Exception e) {
			AppLog.logWarn("Failed to persist outgoing message "+msg.getId()+"."+e.getMessage());
		} finally {
		    store.unlock();
		}
	}

	public void remove(OutgoingMessage msg) throws DataStoreException {
	    store.lock();
	    try {
	        try {
	            store.delete(Integer.toString(msg.getId()));
	        } catch (Exception e) {
	            AppLog.logWarn("Failed to remove persisted outgoing message "+msg.getId()+"."+e.getMessage());
	        }

	        // heldQueue is tried first; only if the message was not there is it removed from
	        // queue.
	        if (!heldQueue.removeElement(msg))
	            queue.removeElement(msg);
	    } finally {
	        store.unlock();
	    }
	}
	
	public OutgoingMessage nextPending() throws DataStoreException, RecordSerializationException {
		store.lock();
		try {
		    for (Enumeration e = queue.elements(); e.hasMoreElements(); ) {
		        OutgoingMessage msg =  (OutgoingMessage )e.nextElement();
		        // Returns the first ready message, in queue order, whose status is not 4; held
		        // messages are never returned, and null means there is none.
		        if (msg.getStatus() != 4)
		        	return msg;
		    }
		    return null;
		} finally {
		    store.unlock();
		}
	}
}
