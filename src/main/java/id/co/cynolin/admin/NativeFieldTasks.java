package id.co.cynolin.admin;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

/** Runs short field work away from the UI and defers cleanup until that work is done. */
final class NativeFieldTasks implements AutoCloseable {
    private final Executor executor;
    private final List<Runnable> cleanup = new ArrayList<>();
    private boolean busy;
    private boolean closed;

    NativeFieldTasks(Executor executor) {
        this.executor = executor;
    }

    synchronized boolean busy() { return busy; }

    /** Queues one task; returns false while another task runs, after close, or when the executor rejects it. */
    boolean submit(Runnable work, Runnable show) {
        synchronized (this) {
            // Busy is set under the lock before execute, so a second submit is refused until the
            // first finishes.
            if (closed || busy) return false;
            busy = true;
        }
        try {
            executor.execute(() -> {
                try {
                    boolean shouldRun;
                    // Work still queued at close is skipped, but show and cleanup still run.
                    synchronized (this) { shouldRun = !closed; }
                    if (shouldRun) work.run();
                } finally {
                    List<Runnable> pending;
                    synchronized (this) {
                        busy = false;
                        // Cleanup is copied and cleared under the lock and run outside it, so
                        // actions may call back into this object.
                        pending = new ArrayList<>(cleanup);
                        cleanup.clear();
                    }
                    // Show runs even if the work throws, and cleanup runs even if show throws.
                    try { show.run(); }
                    finally { for (Runnable action : pending) action.run(); }
                }
            });
            return true;
        } catch (RejectedExecutionException rejected) {
            List<Runnable> pending;
            synchronized (this) {
                busy = false;
                pending = new ArrayList<>(cleanup);
                cleanup.clear();
            }
            for (Runnable action : pending) action.run();
            return false;
        }
    }

    /**
     * Runs on the caller's thread when idle; otherwise it runs on the executor thread after show.
     */
    void afterDrain(Runnable action) {
        synchronized (this) {
            if (busy) {
                cleanup.add(action);
                return;
            }
        }
        action.run();
    }

    /**
     * Close does not stop work already running; it only refuses new tasks and skips work not yet
     * started.
     */
    @Override public synchronized void close() { closed = true; }
}
