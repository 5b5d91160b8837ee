package unnamed;

// Stand-in for the holder whose worker a kind 0 TaskRunnable runs.
public final class WorkerHolder {
    public final Worker worker;

    public WorkerHolder(Worker worker) {
        this.worker = worker;
    }
}
