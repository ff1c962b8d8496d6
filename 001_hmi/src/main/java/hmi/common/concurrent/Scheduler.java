package hmi.common.concurrent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs tasks later, off the caller's stack, one after the other in the order they were scheduled.
 */
public final class Scheduler {

    private static final Scheduler INSTANCE = new Scheduler();

    /**
     * A single thread, so tasks never overlap. As a daemon thread it does not hold the JVM open,
     * and tasks still queued at exit never run.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Scheduler");
        t.setDaemon(true);
        return t;
    });

    private Scheduler() {
    }

    public static Scheduler get() {
        return INSTANCE;
    }

    public void scheduleDeferred(Runnable task) {
        // A task that throws does not stop later ones: the executor replaces its thread.
        executor.execute(task);
    }
}
