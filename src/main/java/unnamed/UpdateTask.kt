package unnamed

/** A block that OneUpdatePlugin posts to the main thread, run by TaskRunnable's kind 3. */
class UpdateTask(val block: () -> Unit)
