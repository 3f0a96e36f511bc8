/*
 * Runs submitted tasks one at a time on a single background thread and counts how many are
 * running. Each task's cleanup and then the drained callback run after every task that starts.
 * After close, new submissions are rejected, queued tasks are dropped by shutdownNow, and the
 * running one is interrupted.
 */
package id.co.cynolin.admin;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

final class NativeOfficeLane implements AutoCloseable {
    private final ExecutorService serial = Executors.newSingleThreadExecutor();
    private final AtomicInteger running = new AtomicInteger();
    private final Runnable drained;
    private volatile boolean closed;

    NativeOfficeLane(Runnable drained) { this.drained = drained; }

    Future<?> submit(Runnable task) { return submit(task, () -> {}); }

    Future<?> submit(Runnable task, Runnable cleanup) {
        if (closed) throw new RejectedExecutionException("Pemeriksaan kantor sudah ditutup.");
        return serial.submit(() -> {
            running.incrementAndGet();
            try {
                // closed is checked again here, so a task that starts after close skips its body
                // while its cleanup and drained still run.
                if (!closed) task.run();
            } finally {
                running.decrementAndGet();
                try { cleanup.run(); } finally { drained.run(); }
            }
        });
    }

    boolean isRunning() { return running.get() != 0; }

    @Override public void close() {
        closed = true;
        serial.shutdownNow();
    }
}
