/*
 * Plain JUnit tests of how a waiter on a locked mutex is resumed and cancelled. Each test starts
 * with the mutex locked by holder; task's continuation records its result and the mutex owner at
 * the moment it runs, and its context only queues work, so nothing runs until runQueue drains the
 * queue. waiter ties task to mutex: resuming it keeps the mutex locked with the owner cleared, and
 * cancelling it after that unlocks the mutex.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CancellationException;

import kotlin.Unit;
import org.junit.Test;

public class MutexWaiterTest {
    private final ArrayDeque<Runnable> queue = new ArrayDeque<>();
    private final List<Object> seen = new ArrayList<>();
    private final MutexState mutex = new MutexState();
    private final Object holder = new Object();
    /**
     * The continuation records two values: the result it was resumed with and the mutex owner when
     * it ran.
     */
    private final CancellableTask task = new CancellableTask(new TaskContext(queue::add), 1,
            r -> seen.addAll(Arrays.asList(r, mutex.owner)));
    private final ContinuationAdapter waiter = new ContinuationAdapter(mutex, task);

    public MutexWaiterTest() {
        assertTrue(mutex.tryLock(holder));
    }

    private void runQueue() {
        // Also runs work that is queued while the queue is being drained.
        while (!queue.isEmpty()) {
            queue.poll().run();
        }
    }

    @Test
    public void resumedWaiterRunsWithOwnerCleared() {
        // tryResume clears the owner at once, but the task runs only after completeResume and a
        // drain; it then sees Unit and a null owner, while the mutex stays locked.
        ResumeToken token = waiter.tryResume(Unit.INSTANCE, null);
        assertNotNull(token);
        assertNull(mutex.owner);
        waiter.completeResume(token);
        runQueue();
        assertEquals(Arrays.asList(Unit.INSTANCE, null), seen);
        assertTrue(mutex.isLocked());
    }

    @Test
    public void cancelAfterResumeUnlocksThroughUnlockAction() {
        waiter.resume(Unit.INSTANCE, null);
        assertNull(mutex.owner);
        // A cancel after the resume is expected to unlock the mutex directly, and the continuation
        // then runs with something other than Unit.
        assertTrue(task.cancel(new CancellationException()));
        assertFalse(mutex.isLocked());
        runQueue();
        assertNotSame(Unit.INSTANCE, seen.get(0));
    }

    @Test
    public void failedTryResumeLeavesMutexUnchanged() {
        task.cancel(new CancellationException());
        // A cancelled task cannot be resumed: tryResume gives null and holder still owns the lock.
        assertNull(waiter.tryResume(Unit.INSTANCE, null));
        assertSame(holder, mutex.owner);
        assertTrue(mutex.isLocked());
    }
}
