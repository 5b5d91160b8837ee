package unnamed;

public final class ThreadHelper {
    private ThreadHelper() {
    }

    /**
     * Starts a thread of the given name running the task.
     */
    public static Thread start(String name, final BackgroundTask task) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                task.run();
            }
        }, name);
        thread.start();
        return thread;
    }
}
