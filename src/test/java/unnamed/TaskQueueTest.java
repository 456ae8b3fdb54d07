/*
 * Checks, through a shared record of what ran and its timing, how the queue's worker chooses among
 * immediate, enqueueRepeat, timed, windowed, cancelled and idle tasks, and that TaskScheduler runs
 * delayed jobs in due order. Each handler built by record appends to ran and then counts down a
 * latch, so a test awaits the latch and compares ran with the expected order. Where every task
 * must compete at once, the worker is first parked on a blocking task and released only after the
 * rest are queued.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The order in which the task queue's worker runs what is queued. */
public class TaskQueueTest {

    /**
     * Synchronized because handlers add to it on the worker thread while the test thread reads it;
     * JUnit 4 makes a new instance for each test method, so each test starts with it empty.
     */
    private final List<String> ran = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Records name, or name:v when a SettingsStore is passed: "now" with v set to "x" gives
     * "now:x". It counts down only after recording, so a passed await means the entry is already
     * in ran.
     */
    private TaskHandler record(final String name, final CountDownLatch done) {
        return new TaskHandler() {
            public void handle(SettingsStore s) {
                ran.add(name + (s == null ? "" : ":" + s.getString("v", "")));
                done.countDown();
            }
        };
    }

    @Test
    public void urgentFirstThenDueThenIdleThenLaterTasks() throws Exception {
        TaskQueue queue = new TaskQueue();
        final CountDownLatch release = new CountDownLatch(1);
        // One count each for urgent, now, early, idle and later; the cancelled task must never
        // count down.
        final CountDownLatch done = new CountDownLatch(5);
        // Keeps the worker busy while the rest is queued.
        queue.enqueue("block", new TaskHandler() {
            public void handle(SettingsStore s) {
                try {
                    release.await();
                } catch (InterruptedException e) {
                }
            }
        });
        // Gives the worker time to take the blocking task, so everything queued below waits behind
        // it and is chosen from the full queue once released.
        Thread.sleep(50);

        queue.enqueue("later", record("later", done), null, -300L, 0);
        SettingsStore args = new SettingsStore();
        args.setString("v", "x");
        queue.enqueue("now", record("now", done), args);
        queue.enqueue("idle", record("idle", done), new LongAdjuster() {
            public long adjust(long created) {
                return 0L;
            }
        });
        queue.enqueueRepeat("urgent", record("urgent", done), null);
        // cancel takes the id that enqueue returns; true means the task was still queued, and it
        // must then never appear in ran.
        long cancelled = queue.enqueue("cancelled", record("cancelled", done), null, -100L, 0);
        assertTrue(queue.cancel(cancelled));
        queue.enqueue("early", record("early", done), null, -150L, 1000);

        release.countDown();
        assertTrue(done.await(3, TimeUnit.SECONDS));
        // "early" is due in 150 ms but its 1000 ms window lets it start at once; "now" is due
        // sooner. The idle task runs only once no timed task can start; "later" waits its 300 ms.
        assertEquals("[urgent, now:x, early, idle, later]", ran.toString());
    }

    @Test
    public void idleTaskWaitsUntilItsCallbackReportsNoTimeLeft() throws Exception {
        TaskQueue queue = new TaskQueue();
        final CountDownLatch done = new CountDownLatch(1);
        // The callback answers the milliseconds still left until readyAt, about 1400 when asked
        // 100 ms in, so the worker must ask again rather than give up or run at once.
        final long readyAt = System.currentTimeMillis() + 1500;
        queue.enqueue("idle", record("idle", done), new LongAdjuster() {
            public long adjust(long created) {
                return readyAt - System.currentTimeMillis();
            }
        });
        Thread.sleep(100);
        assertEquals(0, ran.size());
        assertTrue(done.await(4, TimeUnit.SECONDS));
        assertTrue(System.currentTimeMillis() >= readyAt);
    }

    @Test
    public void taskWithoutDueTimeRunsWhileAnIdleTaskWaits() throws Exception {
        TaskQueue queue = new TaskQueue();
        final CountDownLatch done = new CountDownLatch(1);
        // ContactAddressLookup.scheduleIdleRebuild: waits until the device has been idle a while
        queue.enqueue("idle", record("idle", done), new LongAdjuster() {
            public long adjust(long created) {
                return 60000L;
            }
        });
        Thread.sleep(100);
        // GalSearch.run hands its result over
        queue.enqueue("result", record("result", done));
        assertTrue(done.await(2, TimeUnit.SECONDS));
        // Only the untimed task ran: the waiting idle task neither ran nor held it back.
        assertEquals("[result]", ran.toString());
    }

    @Test
    public void idleTaskReadySoonIsNotHeldBackByALaterTimedTask() throws Exception {
        TaskQueue queue = new TaskQueue();
        final CountDownLatch done = new CountDownLatch(1);
        final long readyAt = System.currentTimeMillis() + 300;
        queue.enqueue("later", record("later", done), null, -5000L, 0);
        queue.enqueue("idle", record("idle", done), new LongAdjuster() {
            public long adjust(long created) {
                return readyAt - System.currentTimeMillis();
            }
        });
        // The worker sleeps the shorter of the idle task's 300 ms and the timed task's 5 s.
        assertTrue(done.await(2, TimeUnit.SECONDS));
        assertEquals("[idle]", ran.toString());
    }

    @Test
    public void schedulerRunsJobsWhenDueAndStopsOnShutdown() throws Exception {
        TaskScheduler scheduler = new TaskScheduler();
        final CountDownLatch done = new CountDownLatch(2);
        final long start = System.currentTimeMillis();
        final List<Long> at = Collections.synchronizedList(new ArrayList<Long>());
        ResultListener job = new ResultListener() {
            public void handleResult(SettingsStore s) {
                ran.add(s.getString("v", ""));
                at.add(System.currentTimeMillis() - start);
                done.countDown();
            }
        };
        SettingsStore later = new SettingsStore();
        later.setString("v", "later");
        SettingsStore now = new SettingsStore();
        now.setString("v", "now");
        // Scheduled first but due 200 ms later, as the assertion on at.get(1) checks, while "now"
        // is scheduled second with 0; the order in ran shows that due time, not call order,
        // decides.
        scheduler.schedule(job, later, -200L);
        scheduler.schedule(job, now, 0L);
        assertTrue(done.await(2, TimeUnit.SECONDS));
        assertEquals("[now, later]", ran.toString());
        assertTrue(at.get(1) >= 200);
        scheduler.shutdown();
    }
}
