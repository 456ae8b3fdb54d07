/*
 * Keeps a folder's messages in two record stores: a summary store for headers and a content store
 * for full messages, with an optional ItemBuffer cache in front of content reads. Adds and saves
 * write summaries first. Any uids the summary store reports as overflow are removed from the
 * caller's vector and their content is deleted; only the remaining messages get full content
 * written. Content writes and deletes are wrapped in beginUpdate/endUpdate. Uids come from a
 * static counter, saved in record 1 of the "msgguid" store and shared by every instance.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.rms.RecordStoreException;

/**
 * Class for reading and writing messages using the device's RMS mechanisms.
 */
public final class MessageStore {
	private IdentifiedRecord folder;
	private MailSummaryStore headerStore;
	private MessageContentStore contentStore;
	/**
	 * Last uid handed out. The static initializer loads it once, and after that only nextUid
	 * changes it.
	 */
	private static int lastUid = -1;
	private static ObjectStore uidStore;
	private boolean opened = false;
	private ItemBuffer cache;

	static {
		// Exactly one record means a saved counter is present. Any other count starts the counter
		// at 1 and adds a record. If a store call fails, the counter starts at 1 in memory only.
		try {
			uidStore = new ObjectStore("msgguid");

			if (uidStore.getNumRecords() == 1) {
				Object record = uidStore.get(1);
				lastUid = ((Integer) record).intValue();
			} else {
				lastUid = 1;
				uidStore.add(new Integer(lastUid));
			}
		} catch (RecordStoreException rse) {
			AppLog.logErrorWithThrowable("Could get last UID from store", rse);
			lastUid = 1;
		} catch (SerializationException se) {
			AppLog.logErrorWithThrowable("Could get last UID from store", se);
			lastUid = 1;
		} catch (CryptoException ce) {
			AppLog.logErrorWithThrowable("Could get last UID from store", ce);
			lastUid = 1;
		}
	}

	public MessageStore(IdentifiedRecord folder, int slotNum, int summaryCapacity, ItemBuffer cache) {
		this.folder = folder;

		String base = null;
		// Folders of type 2 use the fixed name "Inbox"; others use the slot number, so slot 3
		// gives the stores "MailStore3H" and "MailStore3C".
		if (folder.type == 2) {
			base = "Inbox";
		} else {
			base = "MailStore" + slotNum;
		}

		headerStore = new MailSummaryStore(base + "H", summaryCapacity);
		contentStore = new MessageContentStore(base + "C", slotNum);

		this.cache = cache;
	}

	/**
	 * The header store opens first. If the content store then fails, opened stays false and the
	 * header store is left open.
	 */
	public final void open() throws DataStoreException, RecordStoreException {
		headerStore.open();
		contentStore.open();
		opened = true;
	}

	public final void close() {
		// The null and isOpen checks let close run on a store that is only partly open.
		if ((headerStore != null) && headerStore.isOpen()) {
			headerStore.close();
		}

		if ((contentStore != null) && contentStore.isOpen()) {
			contentStore.close();
		}

		opened = false;
	}

	public final boolean isOpen() {
		return opened;
	}

	public final IdentifiedRecord getFolder() {
		return folder;
	}

	/**
	 * Synchronized because the counter is static and shared. It increments before saving, so a
	 * fresh store at 1 hands out 2 first. A failed save is ignored and the in-memory counter still
	 * advances.
	 */
	public static synchronized int nextUid() {
		lastUid++;

		try {
			uidStore.set(1, new Integer(lastUid));
		} catch (RecordStoreException rse) {
		} catch (SerializationException se) {
		} catch (CryptoException ce) {
		}

		return lastUid;
	}

	public final String describe() {
		// Format is id:name:summary size:content record count.
		String msg = folder.id + ":" + folder.name;
		msg += ":" + headerStore.getSize();
		msg += ":" + contentStore.getNumRecords();
		return msg;
	}

	/**
	 * Adds a single message object to this store.
	 *
	 * @param message
	 *            The message to add
	 */
	public final void addMessage(SyncItem message) throws MessageStoreException {
		// Wraps the message in a one-element vector for addMessages.
		Vector msgs = new Vector();
		msgs.addElement(message);
		addMessages(msgs, true);
	}

	public final void addMessages(Vector messages, boolean saveFullMessages) throws MessageStoreException {
		MethodTrace t = new MethodTrace("RMSMessageStore", "addMessages");
		t.logEntry();

		try {
			if (messages == null) {
				throw new IllegalArgumentException("Null messages argument");
			}

			// An empty vector returns before any store is touched.
			if (messages.size() == 0) {
				return;
			}

			Vector summaries = new Vector(messages.size());

			for (Enumeration e = messages.elements(); e.hasMoreElements();) {
				// Every element must be a BaseMessage. Throughout this class getRecurrence serves
				// as the local uid, and -1 means none yet, so a fresh uid is assigned before the
				// summary is built.
				BaseMessage msg = (BaseMessage) e.nextElement();
				if (msg.getRecurrence() == -1) {
					msg.setUid(MessageStore.nextUid());
				}

				ToDoItem summ = new ToDoItem(msg);
				summaries.addElement(summ);
			}

			// The summary store fills this with Integer uids through the collector.
			// processOverflows then removes those messages from messages, changing the caller's
			// vector, before full content is saved.
			Vector overflow = new Vector();

			// A summary failure stops the method before any content is written and reaches the
			// caller as MessageStoreException.
			try {
				headerStore.addMessages(summaries, new IntVectorCollector(overflow));
			} catch (RecordStoreException rse) {
				AppLog.logErrorWithThrowable("Exception adding messages to list", rse);
				throw new MessageStoreException("Error adding messages: " + rse.getMessage());
			} catch (SerializationException se) {
				AppLog.logErrorWithThrowable("Exception adding messages to list", se);
				throw new MessageStoreException("Error adding messages: " + se.getMessage());
			} catch (CryptoException ce) {
				AppLog.logErrorWithThrowable("Encryption exception adding messages to list", ce);
				throw new MessageStoreException("Error adding messages: " + ce.getMessage());
			}

			processOverflows(overflow, messages, contentStore);
			saveFullMessages(messages);
		} finally {
			t.exit();
		}
	}

	public final Vector getMessages() {
		MethodTrace t = new MethodTrace("RMSMessageStore", "getMessages");
		t.logEntry();

		try {
			// If any store call fails, the error is logged and a new empty Vector is returned
			// instead.
			return headerStore.getMessages();
		} catch (RecordStoreException rse) {
			AppLog.logErrorWithThrowable("Unable to retrieve messages from message store", rse);
		} catch (SerializationException se) {
			AppLog.logErrorWithThrowable("Unable to retrieve messages from message store", se);
		} catch (CryptoException ce) {
			AppLog.logErrorWithThrowable("Unable to retrieve messages from message store", ce);
		} finally {
			t.exit();
		}

		return new Vector();
	}

	public final BaseMessage getMessage2(int uid) {
		MethodTrace t = new MethodTrace("RMSMessageStore", "getMessage");
		t.logEntry();

		try {
			BaseMessage m = null;

			// The cache is checked first. A message found in the content store is added to the
			// cache, so the next lookup skips the store.
			if (cache != null) {
				m = cache.findById(uid);
			}

			if (m == null) {
				// An IllegalArgumentException from the store counts as not found and leaves m null
				// without logging.
				try {
					m = contentStore.getMessage(uid);
				} catch (IllegalArgumentException iae) {
				} catch (DataStoreException ste) {
					AppLog.logErrorWithThrowable("Unable to retrieve message from content store", ste);
				}

				if ((m != null) && (cache != null)) {
					cache.add(m);
				}
			}

			if (m != null) {
				// The folder is set on every message returned, whether it came from the cache or
				// the store.
				m.setFolder(folder);
			}

			return m;
		} finally {
			t.exit();
		}
	}

	/**
	 * The message with this local uid, from the cache or the content store; null if none.
	 */
	public final BaseMessage findMessageByUid(int uid) {
		return getMessage2(uid);
	}

	public final void removeMessage2(int uid) {
		MethodTrace t = new MethodTrace("RMSMessageStore", "removeMessage(uid)");
		t.logEntry();

		try {
			// endUpdate sits in finally so the update is always closed. If delete throws, the
			// exception jumps to the catch and the summary removal below is skipped.
			contentStore.beginUpdate();
			try {
				if (contentStore.containsKey(Integer.toString(uid))) {
					contentStore.delete(uid);
				}
			} finally {
				contentStore.endUpdate();
			}

			//remove the message summary data as well
			headerStore.removeMessagesById(new int[] { uid });
		} catch (DataStoreException ste) {
			// Failures are only logged; the caller gets no sign that removal failed.
			AppLog.logErrorWithThrowable("Couldn't delete message", ste);
		} catch (RecordStoreException e) {
			AppLog.logErrorWithThrowable("Couldn't delete message", e);
		} catch (SerializationException se) {
			AppLog.logErrorWithThrowable("Couldn't delete message", se);
		} catch (CryptoException ce) {
			AppLog.logErrorWithThrowable("Couldn't delete message", ce);
		} finally {
			t.exit();
		}
	}

	/**
	 * Deletes the given message from the data store.
	 *
	 * @param message
	 *            The message you wish to delete
	 */

	public final void removeMessageObject(SyncItem message) {
		Vector removalList = new Vector();
		removalList.addElement(message);
		removeMessages(removalList);
	}

	/**
	 * Deletes the given messages from the data store.
	 *
	 * @param messages
	 *            The messages you wish to delete
	 */
	public final void removeMessages(Vector messages) {
		MethodTrace t = new MethodTrace("RMSMessageStore", "removeMessages");
		t.logEntry();

		try {
			contentStore.beginUpdate();
			try {
				for (Enumeration e = messages.elements(); e.hasMoreElements();) {
					SyncItem message = (SyncItem) e.nextElement();

					int msgUid = -1;

					// The item's recurrence value is its uid. containsKey takes it as a decimal
					// string and delete takes the int.
					msgUid = message.getRecurrence();

					if (contentStore.containsKey(Integer.toString(msgUid))) {
						contentStore.delete(msgUid);
					}
				}
			} finally {
				contentStore.endUpdate();
			}

			//remove the message summary data as well
			headerStore.removeMessages(messages);
		} catch (DataStoreException ste) {
			AppLog.logErrorWithThrowable("Couldn't delete message", ste);
		} catch (RecordStoreException e) {
			AppLog.logErrorWithThrowable("Couldn't delete message", e);
		} catch (SerializationException se) {
			AppLog.logErrorWithThrowable("Couldn't delete message", se);
		} catch (CryptoException ce) {
			AppLog.logErrorWithThrowable("Couldn't delete message", ce);
		} finally {
			t.exit();
		}
	}

	/**
	 * Same steps as removeMessages, but keyed by raw uids instead of message objects.
	 */
	public final void removeMessagesByUid(int[] uids) {
		MethodTrace t = new MethodTrace("RMSMessageStore", "removeMessages");
		t.logEntry();

		try {
			contentStore.beginUpdate();
			try {
				for (int i = 0; i < uids.length; i++) {
					int uid = uids[i];
					if (contentStore.containsKey(Integer.toString(uid))) {
						contentStore.delete(uid);
					}
				}
			} finally {
				contentStore.endUpdate();
			}

			//remove the message summary data as well
			headerStore.removeMessagesById(uids);
		} catch (DataStoreException ste) {
			AppLog.logErrorWithThrowable("Couldn't delete message", ste);
		} catch (RecordStoreException e) {
			AppLog.logErrorWithThrowable("Couldn't delete message", e);
		} catch (SerializationException se) {
			AppLog.logErrorWithThrowable("Couldn't delete message", se);
		} catch (CryptoException ce) {
			AppLog.logErrorWithThrowable("Couldn't delete message", ce);
		} finally {
			t.exit();
		}
	}

	/**
	 * Updates the state of multiple messages. The arrays are parallel: entry i of each array applies to the message
	 * with UID uids[i]; null or -1 entries leave that value unchanged.
	 */
	public final Vector updateMessages(int[] uids, Boolean[] readFlags, short[] flagVals, int[] priorities) {
		MethodTrace t = new MethodTrace("RMSMessageStore", "updateMessages");
		t.logEntry();

		try {
			// priorities is read with the same index, but its length is not compared, so it must
			// be at least as long as uids.
			if ((uids.length != readFlags.length) || (uids.length != flagVals.length)) {
				throw new IllegalArgumentException("Each update value must have an associted UID");
			}

			Vector mobilizedFlags = null;

			try {
				// The summary store gets only the read flags and flag values; priorities change
				// only the full message. This vector is what the method returns, and it stays null
				// if the summary call throws.
				mobilizedFlags = headerStore.updateMessageFlags(uids, readFlags, flagVals);

				contentStore.beginUpdate();
				try {
					// Each requested change reloads and rewrites the message, so a uid can cost up
					// to three get/put pairs. For example, uids {7}, readFlags {TRUE}, flagVals
					// {-1} and priorities {-1} only sets flag 1 on message 7 and evicts it from
					// the cache.
					for (int i = 0, len = uids.length; i < len; i++) {
						boolean updated = false;
						if (readFlags[i] != null) {
							Boolean newFlag = readFlags[i];
							BaseMessage msg = contentStore.getMessage(uids[i]);
							if (msg != null) {
								msg.setFlag(1, newFlag);
								contentStore.putMessage(msg);
							}

							updated = true;
						}

						if (flagVals[i] != -1) {
							short state = flagVals[i];
							BaseMessage msg = contentStore.getMessage(uids[i]);
							if (msg != null) {
								msg.setFlags(state);
								contentStore.putMessage(msg);
							}

							updated = true;
						}

						if (priorities[i] != -1) {
							int priority = priorities[i];
							BaseMessage msg = contentStore.getMessage(uids[i]);
							if (msg != null) {
								msg.setPriority(priority);
								contentStore.putMessage(msg);
							}

							updated = true;
						}

						// Eviction makes the next getMessage2 reload the updated copy from the
						// content store.
						if (updated && cache != null) {
							cache.remove(uids[i]);
						}
					}
				} finally {
					contentStore.endUpdate();
				}
			} catch (DataStoreException ste) {
				AppLog.logErrorWithThrowable("Couldn't update messages", ste);
			} catch (RecordStoreException e) {
				AppLog.logErrorWithThrowable("Couldn't update messages", e);
			} catch (SerializationException se) {
				AppLog.logErrorWithThrowable("Couldn't update messages", se);
			} catch (CryptoException ce) {
				AppLog.logErrorWithThrowable("Couldn't update messages", ce);
			}

			return mobilizedFlags;
		} finally {
			t.exit();
		}
	}

	/**
	 * Saves a message to the data store.
	 */
	public final void saveMessage(SyncItem message) {
		Vector msgs = new Vector();
		msgs.addElement(message);
		saveMessages(msgs);
	}

	/**
	 * Saves messages to the data store.
	 */
	public final void saveMessages(Vector messages) {
		MethodTrace t = new MethodTrace("RMSMessageStore", "saveMessages");
		t.logEntry();

		try {
			Vector overflow = new Vector();

			try {
				// Unlike addMessages, a summary failure here is only logged and the full content
				// is still saved.
				headerStore.updateMessages(messages, new IntVectorCollector(overflow));
			} catch (RecordStoreException rse) {
				AppLog.logErrorWithThrowable("Exception saving message summary", rse);
			} catch (SerializationException se) {
				AppLog.logErrorWithThrowable("Exception saving message summary", se);
			} catch (CryptoException ce) {
				AppLog.logErrorWithThrowable("Exception saving message summary", ce);
			}

			processOverflows(overflow, messages, contentStore);
			saveFullMessages(messages);
		} finally {
			t.exit();
		}
	}

	private void saveFullMessages(Vector messages) {
		MethodTrace t = new MethodTrace("RMSMessageStore", "saveFullMessages");
		t.logEntry();

		try {
			contentStore.beginUpdate();
			for (Enumeration e = messages.elements(); e.hasMoreElements();) {
				Object item = e.nextElement();
				// Items that are not a BaseMessage are skipped entirely.
				if (!(item instanceof BaseMessage)) {
					continue;
				}

				// The cache gets the message before the store write, even if that write later
				// fails.
				if (cache != null) {
					cache.add((BaseMessage) item);
				}

				SyncItem message = (SyncItem) item;

				int msgUid = message.getRecurrence();
				boolean done;
				boolean tryAgain;
				// Saving needs a uid already assigned by addMessages; -1 throws.
				if (msgUid == -1) {
					throw new IllegalArgumentException("Message must already have been added before saving");
				}

				// On a serialization failure, drop 1024 characters from the end of the content and retry
				do {
					done = true;
					tryAgain = false;
					try {
						// Content is written only for messages whose isOverdue returns true.
						if (message.isOverdue()) {
							contentStore.putMessage((BaseMessage) message);
						}
					} catch (SerializationException se) {
						BaseMessage msg = (BaseMessage) message;
						int strLen = msg.getContent().length();
						// For example, content of 2500 characters that keeps failing is retried at
						// 1476, then at 452. A failure at 1024 characters or fewer is logged and
						// the message is left unsaved.
						if (strLen > 1024) {
							msg.setTruncated(true); // Mark it as having orig size gtr than saved
							msg.setContent(msg.getContent().substring(0, strLen - 1024));

							tryAgain = true;
						} else {
							AppLog.logErrorWithThrowable("Exception saving full message", se);
						}
					} catch (DataStoreException ste) {
						AppLog.logErrorWithThrowable("Exception saving full message", ste);
					} catch (CryptoException ce) {
						AppLog.logErrorWithThrowable("Encryption Error saving full message", ce);
					} finally {
						// done is set in finally, so a failure that is not retried also ends the
						// loop.
						done = !tryAgain;
					}
				} while (!done);
			}
			contentStore.endUpdate();
		} finally {
			t.exit();
		}
	}

	public final boolean destroy() {
		MethodTrace t = new MethodTrace("RMSMessageStore", "destroy");
		t.logEntry();

		try {
			headerStore.destroy();

			// The content store is opened if needed before it is destroyed; the summary store is
			// destroyed as it is.
			if (!contentStore.isOpen()) {
				contentStore.open();
			}

			contentStore.destroy();
		} catch (DataStoreException ste) {
			AppLog.logErrorWithThrowable("Unexpected exception destroying message store", ste);
			return false;
		} catch (RecordStoreException rse) {
			AppLog.logErrorWithThrowable("Unexpected exception destroying message store", rse);
			return false;
		} finally {
			t.exit();
		}

		return true;
	}

	private static void processOverflows(Vector overflows, Vector messages, MessageContentStore contentStore) {
		MethodTrace t = new MethodTrace("RMSMessageStore", "processOverflows");
		t.logEntry();

		try {
			// With no overflow, no update is started.
			if (overflows.size() <= 0) {
				return;
			}
			contentStore.beginUpdate();
			try {
				for (int i = 0; i < overflows.size(); i++) {
					int uid = ((Integer) overflows.elementAt(i)).intValue();
					if (messages != null) {
						// Only the first message with a matching uid is removed, so it is not
						// saved afterward. A null messages vector just deletes the content.
						for (int j = 0; j < messages.size(); j++) {
							BaseMessage msg = (BaseMessage) messages.elementAt(j);
							if (msg.getRecurrence() == uid) {
								messages.removeElementAt(j);
								break;
							}
						}
					}

					try {
						contentStore.delete(uid);
					} catch (DataStoreException ste) {
						// A failed delete is logged and the loop moves on to the next uid.
						AppLog.logError("Error handling mail summary overflow for " + uid + ". " + ste.getMessage());
					}
				}
			} finally {
				contentStore.endUpdate();
			}

		} finally {
			t.exit();
		}
	}
}
