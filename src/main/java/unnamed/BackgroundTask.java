package unnamed;

/**
 * Work run by ThreadHelper on a thread of its own.
 */
public interface BackgroundTask {
    java.lang.Object run();
}
