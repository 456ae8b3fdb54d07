/*
 * Buffers log and trace entries as JSON-like text and posts them to a logging endpoint on the
 * given host. Writers append to the current buffer under bufferLock. When an entry would overflow
 * the size limit, the full buffer moves to the pending queue and wakeLock wakes the sender thread,
 * which posts queued buffers through sendBuffer. stop, or a non-OK server response, sets a flag
 * that ends writing and lets the thread drain the queue and close the trace.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

/**
 * Tiny logger to grab network traces for offline analysis.
 */
public final class NetworkTraceLogger extends LogWriter {
	/** Maximum size the buffer can be before pushing to the server  */		
	private static final int FLUSH_INTERVAL = 1024 * 15;
	
	// Members	
	private Vector pending;
	private StringBuffer buffer;
	/**
	 * Guards buffer and first together; the sender thread also holds it while swapping buffers, so
	 * an entry is never split across a swap.
	 */
	private Object bufferLock = new Object();
	/**
	 * True until the first entry, which writes the header and is prefixed with a space instead of
	 * a comma.
	 */
	private boolean first = true;
	private Thread sendThread = null;
	private Object wakeLock = new Object();
	private boolean stopped = false;
	private String sessionTime = null;
	private String url = null;

	/**
	 * Creates a new logger
	 * @param sessionID
	 * @param host
	 * @param platform
	 * @param version
	 * @param query
	 * @param useHttps
	 */
	public NetworkTraceLogger(String sessionID, String host, String platform, String version, String query, boolean useHttps) {
		
		sessionTime = String.valueOf(new java.util.Date().getTime());
				
		StringBuffer u = new StringBuffer();

		if (useHttps) {
			u.append("https://");
		}
		else {			
			u.append("http://");
		}

		u.append(host + "/Logging/log.ashx");
		
		u.append("?u=");
		if (null != version)
			u.append(version);
		
		u.append("&c=");
		if (null != platform)
			u.append(platform);
		
		u.append("&d=");
		u.append(sessionID);
		u.append("&t=");
		u.append(sessionTime);
		// query is appended verbatim after the time value, so it needs its own leading separator
		// to form further parameters.
		u.append(query);
		
		this.url = u.toString();
		
		this.pending = new Vector();
		this.buffer = new StringBuffer(FLUSH_INTERVAL);
		this.sendThread = new TraceSenderThread(this);
		this.sendThread.start();
	}

	private void writeHeader() {
		this.buffer.append("// Beginning trace capture\r\n");
		this.buffer.append("if(!window.EventCaptureTraces) window.EventCaptureTraces = {};\r\n");
		this.buffer.append("window.EventCaptureTraces[").append(this.sessionTime).append("] = ();\r\n");
		this.buffer.append("{\"events\":[\r\n");
	}
	
	public final void writeEvent(String msg) {
		
		if(this.stopped) return;
		
		String tname = "{\"" + Thread.currentThread().getName() + "\":";

		synchronized (this.bufferLock) {
			if (this.first) {
				this.first = false;
				this.writeHeader();
				// Space reserved for one separator character, the thread-name prefix, the message
				// and the three characters of "}\r\n".
				this.flushIfFull(1 + tname.length() + msg.length() + 3);
				this.buffer.append(" ");
				this.buffer.append(tname);
				this.buffer.append(msg);
				this.buffer.append("}\r\n");
			} else {
				this.flushIfFull(1 + tname.length() + msg.length() + 3);
				this.buffer.append(",");
				this.buffer.append(tname);
				this.buffer.append(msg);
				this.buffer.append("}\r\n");
			}
		}
	}
	
	public final void traceMessage(String msg) {
		this.appendEntry(msg, null, "TRACE");
	}
	
	public final void logMessage(String msg, Throwable e, int level) {
		this.appendEntry(msg, e, AppLog.levelName(level));
	}
	
	/**
	 * Appends a log entry to the trace buffer.
	 * @param msg
	 * @param e
	 * @param levelName
	 */
	private void appendEntry(String msg, Throwable e, String levelName) {
		// Leave if stopped
		if(this.stopped) return;
		
		StringBuffer s = new StringBuffer();
		s.append("{\"");
		s.append(Thread.currentThread().getName());		
		s.append("\":{\"m\":\""); 
		JsonUtil.appendEscaped(msg, s);
		if (null != e) {
			JsonUtil.appendEscaped(". Exception details: ", s);
			JsonUtil.appendEscaped(e.toString(), s);
		}

		s.append("\",\"jst\":");

		// Insert date/time of production as integer.
		long time = new Date().getTime();
		s.append(String.valueOf(time) + ",");

		//Insert log level
		s.append("\"c\":\"" + levelName + "\"}}\r\n");

		synchronized (this.bufferLock) {
			if (this.first) {
				this.first = false;
				this.writeHeader();
				// Reserves the prebuilt entry plus one separator; flushing before appending keeps
				// each entry whole within a single posted buffer.
				this.flushIfFull(1 + s.length());
				this.buffer.append(" ");
			} else {
				this.flushIfFull(1 + s.length());
				this.buffer.append(",");
			}

			this.buffer.append(s.toString());
		}
	}

	private void flushIfFull(int spaceNeeded) {
		// With the 15360-character limit, a 15000-character buffer and a 400-character entry give
		// 15400, so the buffer is queued and a fresh one is started. An empty buffer is never
		// queued, so an oversized entry still lands in a new buffer.
		if (this.buffer.length() > 0 && this.buffer.length() + spaceNeeded > FLUSH_INTERVAL ) {		
			synchronized (this.pending) {
				// The buffer object itself is queued and replaced rather than copied, so later
				// appends go to the new one.
				this.pending.addElement(this.buffer);
				this.buffer = new StringBuffer(FLUSH_INTERVAL);
			}
			synchronized(this.wakeLock)
			{
				this.wakeLock.notify();
			}
		} 
	}

	public final void stop() {
		// The flag makes later writes return at once; the notify wakes the sender thread so it can
		// leave its loop and flush.
		this.stopped = true;
		synchronized(this.wakeLock) {
			this.wakeLock.notify();
		}
	}

	static void sendBuffer(NetworkTraceLogger logger, StringBuffer s) {
		if( 0 == s.length() ) return;
		
		HttpConnection connection = null;
		OutputStream out = null;
		InputStream in = null; 
		
		try
		{
			// Any failure here, from encoding to the response check, is logged and swallowed, so a
			// failed post drops that buffer.
			byte[] data = s.toString().getBytes("utf-8");
			
			connection = (HttpConnection) Connector.open(logger.url);
			connection.setRequestMethod(HttpConnection.POST);
			connection.setRequestProperty("Content-Type", "application/x-mailbridge-log");
			connection.setRequestProperty("Content-Language", "en-US");
			
			out = ((OutputConnection) connection).openOutputStream();
			out.write(data);
			out.flush();
			
			// A non-OK response sets stopped, which blocks further entries and ends the sender
			// loop after its current pass.
			if(HttpConnection.HTTP_OK != connection.getResponseCode()) {
				logger.stopped = true;
				String warningMessage = 
					"Error writing network trace message.\r\n" +
					"Invalid response received from server.\r\n" +
					"Terminating network diagnostic logging.";
					
				AppLog.getLogger().logMessage(warningMessage, null, 4);
			}
			
			in = ((InputConnection) connection).openInputStream();
		}
		catch(Exception ex) {
			AppLog.getLogger().logMessage("Error writing network trace message", ex, 4);
		}
		finally{
			// Each close is attempted separately with its IOException ignored, so one failing
			// close does not skip the others.
			if(out != null) try{out.close();}catch(IOException ex){}
			if(in != null) try{in.close();}catch(IOException ex){}
			if(connection != null) try{((Connection) connection).close();}catch(IOException ex){}
		}	
	}
	
	// Safe accessors	
	static Vector getPending(NetworkTraceLogger logger) {
		// These static accessors let the sender thread reach the logger's private queue, buffer,
		// locks and stop flag.
		return logger.pending;
	}

	static Object getBufferLock(NetworkTraceLogger logger) {
		return logger.bufferLock;
	}

	static StringBuffer getBuffer(NetworkTraceLogger logger) {
		return logger.buffer;
	}

	static StringBuffer setBuffer(NetworkTraceLogger logger, StringBuffer newBuff) {
		logger.buffer = newBuff;
		return newBuff;
	}

	static Object getWakeLock(NetworkTraceLogger logger) {
		return logger.wakeLock;
	}

	static boolean isStopped(NetworkTraceLogger logger) {
		return logger.stopped;
	}
}
