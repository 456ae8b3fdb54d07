package unnamed;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

/** 
 *  Provides a method for dumping the contents of an RMS to the remote log.
 */

public final class RmsDump {
	private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
	/**
	 * appends hex representation of arr to sb, clearing sb first 
	 */
	public static void toHex(byte[] arr, StringBuffer sb) {
		sb.setLength(0);
		int arrLen = arr.length;
		for (int i = 0; i < arrLen; ++i) {
			int a = (arr[i] & 0xF0) >> 4;
			int b = arr[i] & 0x0F;
			sb.append(HEX_DIGITS[a]);
			sb.append(HEX_DIGITS[b]);
		}
	}
	
	/**
	 *  Writes the statistics of the <code>RecordStore</code> and each record as hex
	 *  to the remote log, if remote logging is on.
	 * 
	 * @param rs The record store to dump
	 */
	
	public static void dump(RecordStore rs) {
		// Check the parameter
		if (rs == null) {
			return;
		}
		
		// Returns before reading the store at all when remote logging is off.
		if (AppLog.isRemoteLogging() == false){
			return;
		}
		
		try {
			// Put header
			AppLog.sendRemoteSystemMessage("Start dump of RecordStore " + rs.getName());			
			AppLog.sendRemoteSystemMessage("Last Modified: " + rs.getLastModified());
			
			// Get the count
			int count = rs.getNumRecords();
			AppLog.sendRemoteSystemMessage("Records Count: " + count);
			
			AppLog.sendRemoteSystemMessage("Bytes used: " + rs.getSize());
			AppLog.sendRemoteSystemMessage("Bytes available: " + rs.getSizeAvailable());
			
		
			StringBuffer sb = new StringBuffer(1024);  // will accommodate most records, and grow as necessary
			
			// IDs of deleted records are skipped; any other failure on a record ends the whole dump; it is logged below, not rethrown.
			int nextId = rs.getNextRecordID();
			for (int i = 1; i < nextId; i++) {
				try {
					AppLog.sendRemoteSystemMessage("Start dump of record " + i + " with size " + rs.getRecordSize(i));
					// sb is reused for every record because toHex clears it first.
					toHex(rs.getRecord(i), sb);
					AppLog.sendRemoteSystemMessage(sb.toString());
					AppLog.sendRemoteSystemMessage("End dump of record " + i);
				} catch (InvalidRecordIDException e) {
					continue;
				}
			}
			
			AppLog.sendRemoteSystemMessage("End dump of RecordStore "+ rs.getName());
		} catch(Throwable t) {
			AppLog.logErrorWithThrowable("Unexpected error in RMSDump::dump", t);
		}
	}
	
}
