package unnamed;

// Stand-in for a queued worker: execute() does its work, here counting the runs.
public class Worker {
    public boolean running;
    public int executions;

    public void execute() {
        executions++;
    }
}
