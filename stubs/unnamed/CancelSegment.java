// Plain stand-in for kotlinx.coroutines' internals: the segment of a mutex's waiter queue that
// holds a waiter; told when the waiter at index is cancelled so it can drop it.
package unnamed;

public interface CancelSegment {
    void onCancellation(int index, Throwable cause);
}
