/*
 * Describes one unit of scheduled work: the handler, an optional callback or owner, a priority, a
 * due time, a window length and an id. Ids come from a static counter under its own lock, so tasks
 * built on different threads get distinct ids. The first constructor skips validation and uses
 * priority 0. The second constructor checks its arguments and turns a negative due time into an
 * absolute one.
 */
package unnamed;

public final class QueuedTask {
	
	public String    name = null;
	public long      id = -1;
	public int       priority = 1;
	public long      createdTime = 0;
	
	public LongAdjuster  callback = null;
	
	public long  dueTime = 0;
	public int   windowLength = 0;
	public TaskHandler     task =  null;
	public SettingsStore owner = null;
	
	public QueuedTask(String name, TaskHandler task, LongAdjuster callback ) {
		this.name = name;
		if ( task == null ) {
			throw new NullPointerException("task may not be null in ThreadPoolTask::ctor");
		}
		
		this.task = task;
		owner = null;
		priority = 0;
		id = nextTaskId();
		createdTime = System.currentTimeMillis();
		this.callback = callback;
	}

	/**
	 * Accepts only priorities 0, 1 and 2, a nonzero dueTime only with priority 1, and a
	 * windowLength of at least 0. Example: dueTime -120000 at time T is stored as T + 120000.
	 */
	public QueuedTask(String name, TaskHandler task, SettingsStore owner, int priority, long dueTime, int windowLength ) {
		this.name = name;
		if ( task == null ) {
			throw new NullPointerException("task may not be null in ThreadPoolTask::ctor");
		}
		
		if ( priority != 0 && priority != 1 && priority != 2) {
			throw new IllegalArgumentException("Illegal priority value " + priority + " in ThreadPoolTask::ctor");
		}
		if ( dueTime != 0 && priority != 1) {
			throw new IllegalArgumentException("Illegal dueTime value " + dueTime + " for priority " + priority + " in ThreadPoolTask::ctor");
		}
		if ( windowLength < 0 ) {
			throw new IllegalArgumentException("Illegal windowLength value " + windowLength + " in ThreadPoolTask::ctor");
		}
		
		this.task = task;
		this.owner = owner;
		this.priority = priority;
		id = nextTaskId();
		createdTime = System.currentTimeMillis();
		// a negative due time is relative to now
		if (dueTime >= 0) {
			this.dueTime = dueTime;
		} else {
			this.dueTime = -1 * dueTime + System.currentTimeMillis();
		}
		this.windowLength = windowLength;
	}
	
	private static long taskCounter = 1;
	private static java.lang.Object counterLock = new java.lang.Object();
	
	private static long nextTaskId()
	{
		long result;
		
		// entering CRITICAL REGION
		synchronized(counterLock) {	
			// The counter starts at 1, so a constructed task never keeps the field default of -1.
			result = taskCounter;
			taskCounter++;
		}
		// leaving CRITICAL REGION

		return result;
	}
}
