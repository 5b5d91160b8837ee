package unnamed;

/**
 * Work run by ThreadHelper on a thread of its own.
 */
public interface BackgroundTask {
    Object run();
}
