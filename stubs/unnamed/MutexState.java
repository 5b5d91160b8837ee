// Plain stand-in for kotlinx.coroutines' internals: the state of a mutex. It keeps a locked flag
// and the current owner; ownerUpdater lets a waiter clear the owner when the lock is handed to it,
// and unlock(owner) releases the lock.
package unnamed;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public final class MutexState {
    public static final AtomicReferenceFieldUpdater<MutexState, Object> ownerUpdater =
            AtomicReferenceFieldUpdater.newUpdater(MutexState.class, Object.class, "owner");

    /** The owner holding the lock; null when free or when the lock was handed to a waiter. */
    public volatile Object owner;
    private boolean locked;

    /** Takes the lock for owner if it is free. */
    public synchronized boolean tryLock(Object owner) {
        if (locked) {
            return false;
        }
        locked = true;
        ownerUpdater.set(this, owner);
        return true;
    }

    public synchronized boolean isLocked() {
        return locked;
    }

    /** Releases the lock. A non-null owner must be the one holding it. */
    public synchronized void unlock(Object owner) {
        if (!locked) {
            throw new IllegalStateException("This mutex is not locked");
        }
        Object current = this.owner;
        if (owner != null && current != owner) {
            throw new IllegalStateException("This mutex is locked by " + current + ", but " + owner + " is expected");
        }
        ownerUpdater.set(this, null);
        locked = false;
    }
}
