/*
 * Runs the logger's send loop. Each pass takes the oldest pending buffer; if none is queued and
 * ten seconds have passed since the last post, it moves the current buffer into the queue instead.
 * It posts what it took, then sleeps up to ten seconds on the wake lock unless more is queued.
 * Once the logger stops, it sends every queued buffer, closes the trace and sends the remainder.
 */
package unnamed;

import java.util.Date;

/**
 * Sends asynchronous messages out to the server.
 *
 */
final class TraceSenderThread  extends Thread {
	private final NetworkTraceLogger owner;
	
	TraceSenderThread(NetworkTraceLogger owner) {
		this.owner = owner;
	}
	
	public final void run() {
		StringBuffer s;
		long lastPush = new Date().getTime();
		
		do {
			s = null;
			
			synchronized(NetworkTraceLogger.getPending(this.owner)) {
				if(NetworkTraceLogger.getPending(this.owner).size() > 0)
				{
					s = (StringBuffer)NetworkTraceLogger.getPending(this.owner).elementAt(0);
					NetworkTraceLogger.getPending(this.owner).removeElementAt(0);
				}				
			}
			
			// If there is nothing to push yet, and we've waited for more 
			// than 10 seconds, push whatever is in the current buffer.			
			if(	s == null && 
				(new Date().getTime()) - lastPush > 10000)
			{
				synchronized(NetworkTraceLogger.getBufferLock(this.owner)) {
					// Locks are taken in the same order as the writers' path, buffer lock then
					// queue, so the two cannot deadlock.
					synchronized(NetworkTraceLogger.getPending(this.owner)) {
						if(NetworkTraceLogger.getBuffer(this.owner).length() > 0) {
							NetworkTraceLogger.getPending(this.owner).addElement(NetworkTraceLogger.getBuffer(this.owner));
							NetworkTraceLogger.setBuffer(this.owner, new StringBuffer());
							// In a do-while, continue re-checks the stop flag, so the moved buffer
							// is taken on the next pass or by the final drain.
							continue;
						}
					}
				}
			}

			// Send the buffer taken from the queue, if any.
			if(s != null) {
				lastPush = new Date().getTime();
				NetworkTraceLogger.sendBuffer(this.owner, s);
			}

			synchronized(NetworkTraceLogger.getPending(this.owner)) {
				if(NetworkTraceLogger.getPending(this.owner).size() > 0) {
					continue;	
				}
			}

			try {
				synchronized(NetworkTraceLogger.getWakeLock(this.owner)) {
					NetworkTraceLogger.getWakeLock(this.owner).wait(10000);
				}
			} catch (InterruptedException e) { }
		} while(false == NetworkTraceLogger.isStopped(this.owner));

		synchronized(NetworkTraceLogger.getBufferLock(this.owner))
		{
			synchronized(NetworkTraceLogger.getPending(this.owner)) {
				while(NetworkTraceLogger.getPending(this.owner).size() > 0 ) {
					s = (StringBuffer)NetworkTraceLogger.getPending(this.owner).elementAt(0);
					NetworkTraceLogger.getPending(this.owner).removeElementAt(0);
					NetworkTraceLogger.sendBuffer(this.owner, s);
				}
			}
		
			// Closing text for the brackets opened by the header, appended to whatever remains in
			// the current buffer.
			NetworkTraceLogger.getBuffer(this.owner).append("]});\r\n");

			NetworkTraceLogger.sendBuffer(this.owner, NetworkTraceLogger.getBuffer(this.owner));
		}
	}
}
