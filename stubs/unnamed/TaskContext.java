// Plain stand-in for kotlinx.coroutines' internals: a waiter's coroutine context, reduced to the
// dispatcher that runs its resumption.
package unnamed;

import java.util.concurrent.Executor;

public final class TaskContext {
    public final Executor dispatcher;

    public TaskContext(Executor dispatcher) {
        this.dispatcher = dispatcher;
    }
}
