/*
 * Presents a chain of MIDP record stores, named storeName followed by 0, 1, 2 and so on, as one
 * file of fixed-size pages, where each page is one record. seek turns a byte position into a
 * global record id, uses recordsPerStore and pageBase to pick the store that holds it, and loads
 * that record into currentPage. The read and write methods then work only on that in-memory page
 * at pageOffset. Only flush writes currentPage back, so a caller must flush before seeking to
 * another page, because seek replaces currentPage with the stored copy. Seeking at or past the end
 * appends a blank page and opens a new store when the last one is full.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class BTreeFile {
	private String name;
	private int defaultRecordSize = 512;
	private int recordSize;
	private long writePosition = 0;
	private long dataLength = 0;
	/**
	 * Open stores in index order; store i holds global record ids i*recordsPerStore+1 to
	 * (i+1)*recordsPerStore.
	 */
	private Vector stores;
	private RecordStore currentStore;
	private byte[] currentPage;
	private int currentRecordId;
	private int pageOffset;
	private byte[] emptyPage;
	/**
	 * Global id just before the first record of currentStore, so the local record id is
	 * currentRecordId-pageBase; with 100 records per store, global id 205 is local id 5 of store
	 * 2, with pageBase 200.
	 */
	private int pageBase = 0;
	/**
	 * Records held by every full store, taken from the count of store 0; it stays 0 while only one
	 * store is known, which turns off store switching in seek.
	 */
	private int recordsPerStore = 0;

	public BTreeFile() throws MailException, StorageException {
		open("UNKNOWN", defaultRecordSize, false);
	}

	public BTreeFile(String storeName, int recordSize, boolean doInit) throws MailException, StorageException {
		open(storeName, recordSize, doInit);
	}

	/**
	 * Closes currentStore and then each store in stores, ignoring per-store errors; it does not
	 * flush, so unflushed changes to currentPage are dropped.
	 */
	public final void close() throws MailException {
		try {
			try { if (currentStore != null) currentStore.closeRecordStore(); }
			catch (RecordStoreException rse_e) { }
			currentStore = null;
			for (Enumeration e = stores.elements(); e.hasMoreElements(); ) {
				RecordStore recordStore = (RecordStore)e.nextElement();
				try { if (recordStore != null) recordStore.closeRecordStore(); }
				catch (RecordStoreException rse_e) { }
			}
			currentPage = null;
		}
		catch (Exception ex) {
			throw new MailException("Error closing BTree");
		}
	}

	/**
	 * Write record cached in memory to persistent store.
	 */
	public final void flush() throws MailException {
		MethodTrace mt = new MethodTrace("BTreeMERMSFile", "flush");
		mt.logEntry();

		try
	{
			if(currentPage != null) {
				// The whole page is written to its local id in the current store; before the first
				// seek currentPage is null and nothing is written.
				currentStore.setRecord(currentRecordId-pageBase, currentPage, 0, recordSize);
			}
		}
     catch (RecordStoreNotOpenException rsnoe_e) {
          throw new MailException("Error flushing record - record Store not open");
     }
	 catch(RecordStoreFullException rsfe_e) {
           throw new MailException("Error flushing record - record Store full");
	 } catch(RecordStoreException rse_e) {
            throw new MailException("Error flushing record - record Store exception");
     } finally {
		mt.exit();
	 }
	}

	/**
	 * Opens the store files, creating them first when doInit is set.
	 */
	private void open(String storeName, int recordSize, boolean doInit) throws MailException, StorageException {

		this.recordSize = recordSize;
		if (recordSize == 0) {
			this.recordSize = defaultRecordSize;
		}

		name = storeName;
		emptyPage = new byte[this.recordSize];

		stores = new Vector<RecordStore>();
		try
		{
			if(doInit) {
				recordsPerStore = 0;

				currentStore = RecordStore.openRecordStore(storeName+stores.size(), true);
				stores.addElement(currentStore);

				try {
					// Page 0 is created first and page 1 next, as records 1 and 2, so a new file
					// starts two pages long.
					currentStore.addRecord(emptyPage, 0, this.recordSize);
				}
				catch (RecordStoreException rse_e) {
					throw new MailException("Error initializing page 0 for new data file " + storeName);
				}

				try {
					currentStore.addRecord(emptyPage, 0, this.recordSize);
				}
				catch(RecordStoreFullException rsfe_e) {
					// If store 0 cannot take a second record, page 1 goes into a new store 1 and
					// each store is taken to hold one record.
					RecordStore nextStore = RecordStore.openRecordStore(storeName+stores.size(), true);
					stores.addElement(nextStore);

					nextStore.addRecord(emptyPage, 0, this.recordSize);

					// Record Store size is not static: the first
					// Store holds only one record.
					recordsPerStore = 1;
				}
				catch (RecordStoreException rse_e) {
					throw new MailException("Error initializing page 1 for new data file " + storeName);
				}
				// This is the initial size:
				dataLength = 2*this.recordSize;
			}
			else {
				try {
					boolean done = false;

					// Look for Store name + 0, Store name + 1, etc.
					// and add all found to Vector
					currentStore = RecordStore.openRecordStore(storeName+stores.size(), false);
					// Stores are opened by increasing index until openRecordStore, called without
					// create, throws RecordStoreNotFoundException, which ends the scan; it is an
					// error only when no store is found at all.
					while(!done) {
						if(currentStore != null) {
							// Record Store size is not static:
							// We have to get number of records from
							// first Store.
							if(stores.size() == 1) {
								RecordStore rs = (RecordStore)stores.elementAt(0);
								// When the second store is found, store 0 is full, so its record
								// count fixes recordsPerStore.
								recordsPerStore = rs.getNumRecords();
							}
							stores.addElement(currentStore);

							currentStore = RecordStore.openRecordStore(storeName+stores.size(), false);
						}
						else {
							done = true;
						}
					}
				}
				catch(RecordStoreNotFoundException notFound_e) {
					if(stores.size() <= 0) {
						throw new StorageException("Error initializing tree files: files not found.");
					}
				}
				catch(Exception ex) {
					ex.printStackTrace();
					throw new MailException("Error - Record Store Exception");
				}

				// Get data length from from store size here:
				dataLength = ((stores.size()-1)*recordsPerStore
							  +((RecordStore)stores.lastElement()).getNumRecords())*recordSize;

				// Open first Store:
				currentStore = (RecordStore)stores.firstElement();
				pageBase = 0;
			}
		}
		catch(RecordStoreNotOpenException rsnoe_e) {
			throw new StorageException("Error opening Store");
		}
		catch(InvalidRecordIDException irie_e) {
			throw new MailException("Error - Invalid Record ID 0");
		}
        catch(RecordStoreException rse_e) {
            throw new MailException("Error - Record Store Exception");
		}


		// Finish setting up for reading/writing
		writePosition = 0;
		pageOffset = 0;
		emptyPage = null;
	}

	/**
	 * Returns the total size of all stores in bytes.
	 *
	 * @return			long - record count of all stores times the record size.
	 */
	public final long getSize() {

		long length = 0;
		try	{
			// Same formula as open: 3 stores of 100 records with 40 in the last and 512-byte pages
			// give (2*100+40)*512 = 122880 bytes; any store error yields 0.
			length =
				((stores.size()-1)*recordsPerStore
				 +((RecordStore)stores.lastElement()).getNumRecords())*recordSize;
		}
		catch(RecordStoreException rse_e) {
			return 0;
		}
		return length;
	}

	/**
	 * Moves the read/write position to the specified location
	 */
	public final void seek(long seekPos) throws MailException {
		int recordId = 0;
		try	{
			// Record ids start at 1: with 512-byte pages, position 1300 maps to record 1300/512+1
			// = 3 and offset 1300%512 = 276.
			recordId = (int)(seekPos/recordSize) + 1;

			if (seekPos >= getSize()) {
				// Set the "empty" page if needed
				if (emptyPage == null) {
					emptyPage = new byte[recordSize];
				}
				try {
					currentStore = (RecordStore)stores.lastElement();
					pageBase = (stores.size()-1) * recordsPerStore;
					// The new record's local id plus pageBase becomes the global id, replacing the
					// one computed from seekPos.
					recordId = currentStore.addRecord(emptyPage, 0, recordSize) + pageBase;
				}
				catch(RecordStoreFullException rsfe_e) {
					// Record Store size is not static:
					// We have to get number of records from
					// first Store.
					if(stores.size() == 1) {
						recordsPerStore = currentStore.getNumRecords();
					}
					currentStore = RecordStore.openRecordStore(name+stores.size(), true);
					stores.addElement(currentStore);
					pageBase = (stores.size()-1) * recordsPerStore;
					recordId = currentStore.addRecord(emptyPage, 0, recordSize) + pageBase;
				}
			}

			// The page is reloaded only when the record changes, so seeking within the current
			// page keeps unflushed edits.
			if (recordId == 0 || recordId != currentRecordId) {
				if(recordsPerStore != 0
				   && (recordId-pageBase <= 0 || recordId-pageBase > recordsPerStore)) {
					// Global id 205 with 100 per store selects store (205-1)/100 = 2, pageBase 200
					// and local id 5.
					int newStore = (recordId-1)/recordsPerStore;
					currentStore = (RecordStore)stores.elementAt(newStore);
					pageBase = newStore*recordsPerStore;
					currentPage = currentStore.getRecord(recordId-pageBase);

				}
				else {
					currentPage = currentStore.getRecord(recordId-pageBase);
				}
			}

			currentRecordId = recordId;
			pageOffset = (int)(seekPos % recordSize);
		}
		catch(RecordStoreNotOpenException rsnoe_e) {
			throw new MailException("Error - Store Not open");
		}
		catch(InvalidRecordIDException irie_e) {
			throw new MailException("Error - Invalid Record ID " + recordId);
		}
        catch(RecordStoreException rse_e) {
            throw new MailException("Error - Record Store Exception");
        }

	}

	public final int readByte()
		throws MailException {
		try	{
			// Masked to 0..255; running past the page end, or reading before any seek, surfaces as
			// MailException, and reads never move into the next page.
			return 0xFF & currentPage[ pageOffset++ ];
		}
		catch (Exception e)	{
			throw new MailException("Error reading file " + name + " " + e.toString());
		}
	}

	public final byte[] readBytes(int bytes)
		throws MailException {
		try	{
			byte[]  result = new byte[bytes];
			System.arraycopy(currentPage, pageOffset, result, 0, bytes);
			pageOffset += bytes;
			return result;
		}
		catch (Exception e)	{
			throw new MailException("Error reading file " + name + " " + e.toString());
		}
	}

	public final void writeShort(int l) {
		// Big-endian: 1000 is written as 3 then 232; readShort reads the high byte first because
		// Java evaluates the left operand first.
		writeByte(l / 256);
		writeByte(l % 256);
	}

	public final void writeByte(int c) {
		currentPage[ pageOffset++ ] = (byte) c;
		writePosition++;
	}

	public final void writeBytes(byte[] buf)
		throws MailException {
		try {
			int bytes = buf.length;
			System.arraycopy(buf, 0, currentPage, pageOffset, bytes);
			pageOffset += bytes;
			writePosition += bytes;
			if (writePosition > dataLength) {
				dataLength = writePosition;
			}
		}
		catch (Exception e)	{
			e.printStackTrace();

			throw new MailException("Error writing to file " + name + " " + e.toString());
		}
	}

	public final int readShort()
		throws MailException {
		return (readByte() << 8) + readByte();
	}

}
