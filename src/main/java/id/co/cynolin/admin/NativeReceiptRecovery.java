/*
 * Retries receipt recovery for one account, site and project scope while the host is resumed,
 * running each attempt on a single worker and handling results on the main looper. update compares
 * the host's scope, cancels old work when it changes, and starts an immediate attempt. finished
 * reports changes to the host and then stops on blocked, retries with growing delays on pending,
 * or resets the backoff. A generation counter, bumped by every cancel, lets late timers and worker
 * results see that they are stale. close stops everything, and afterDrain runs an action once the
 * worker has run every task queued before it.
 */
package id.co.cynolin.admin;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;

final class NativeReceiptRecovery implements AutoCloseable {
    interface Host {
        Scope scope();
        boolean current(Scope scope);
        void changed(Scope scope);
    }

    static record Scope(NativeStore store, NativeOffice office, String accountId, String origin, String site, String projectId) {
    }

    /**
     * Backoff for pending results: 15 s, then 30 s, then 60 s for every later retry.
     */
    private static final long[] DELAYS = {15_000, 30_000, 60_000};
    private final Host host;
    private final Handler ui;
    private final ExecutorService worker;
    private final CompletableFuture<Void> drained = new CompletableFuture<>();
    /**
     * Volatile because current() reads these from the worker thread; blocked, timer, pending and
     * delayIndex are never touched by the worker task.
     */
    private volatile Scope scope;
    private volatile long generation;
    private volatile boolean closed;
    private volatile boolean resumed;
    private boolean blocked;
    private Runnable timer;
    private Future<?> pending;
    private int delayIndex;

    NativeReceiptRecovery(Host host) {
        this(host, new Handler(Looper.getMainLooper()), Executors.newSingleThreadExecutor());
    }
    NativeReceiptRecovery(Host host, Handler ui, ExecutorService worker) {
        this.host = host; this.ui = ui; this.worker = worker;
    }

    void update() {
        if (closed) return;
        Scope next = host.scope();
        if (!same(scope, next)) {
            cancel();
            scope = next;
            delayIndex = 0;
            blocked = false;
        }
        // blocked stops an attempt from restarting here until resume or a scope change clears it.
        if (resumed && scope != null && pending == null && timer == null && !blocked)
            schedule(0);
    }

    void resume() {
        if (closed) return;
        resumed = true;
        blocked = false;
        delayIndex = 0;
        update();
    }
    void pause() {
        resumed = false;
        cancel();
        scope = null;
        blocked = false;
        delayIndex = 0;
    }

    private static boolean same(Scope a, Scope b) {
        if (a == b) return true;
        if (a == null || b == null) return false;
        return a.store == b.store && a.office == b.office
            && a.accountId.equals(b.accountId) && a.origin.equals(b.origin)
            && a.site.equals(b.site) && a.projectId.equals(b.projectId);
    }

    private void cancel() {
        // Bumping the generation makes any queued timer or running task fail its current() check,
        // even one already under way.
        generation++;
        if (timer != null) {
            ui.removeCallbacks(timer);
            timer = null;
        }
        if (pending != null) {
            pending.cancel(true);
            pending = null;
        }
    }

    private boolean current(Scope expected, long expectedGeneration) {
        return !closed && resumed && expectedGeneration == generation
            && scope == expected && !Thread.currentThread().isInterrupted()
            && host.current(expected);
    }

    private void schedule(long delay) {
        Scope expected = scope;
        long expectedGeneration = generation;
        timer = new Runnable() {
            @Override
            public void run() {
                // A runnable that cancel replaced or removed, but which still fires, exits here.
                if (timer != this) return;
                timer = null;
                if (!current(expected, expectedGeneration) || pending != null) return;
                read(expected, expectedGeneration);
            }
        };
        ui.postDelayed(timer, delay);
    }

    private void read(Scope expected, long expectedGeneration) {
        pending = worker.submit(() -> {
            JSONObject result = null;
            try {
                // Rechecked between steps and passed to recoverReceipts as a callback, so a scope
                // change or pause stops the work part way.
                if (current(expected, expectedGeneration))
                    result = expected.office.hasReceiptRecovery(expected.site, expected.projectId)
                        && current(expected, expectedGeneration)
                        ? expected.office.recoverReceipts(expected.site, expected.projectId, 1,
                            () -> current(expected, expectedGeneration))
                        : null;
            } catch (Exception ignored) {
                // A failed attempt is reported as an empty result.
            } finally {
                // Always posts back, even after an exception, so pending is cleared on the ui
                // handler; a failure arrives as null and resets the backoff.
                JSONObject finished = result;
                ui.post(() -> finished(expected, expectedGeneration, finished));
            }
        });
    }

    private void finished(Scope expected, long expectedGeneration, JSONObject result) {
        // A stale result leaves pending alone, since cancel already cleared it and a newer attempt
        // may own it.
        if (expectedGeneration != generation || scope != expected) return;
        pending = null;
        if (!current(expected, expectedGeneration)) return;
        if (result != null && result.optBoolean("changed")) host.changed(expected);
        // host.changed may change the scope or pause, so the check is repeated before anything is
        // scheduled.
        if (!current(expected, expectedGeneration)) return;
        if (result != null && result.optBoolean("blocked")) {
            blocked = true;
        } else if (result != null && result.optBoolean("pending")) {
            long delay = DELAYS[Math.min(delayIndex, DELAYS.length - 1)];
            delayIndex = Math.min(delayIndex + 1, DELAYS.length - 1);
            schedule(delay);
        } else {
            delayIndex = 0;
        }
    }

    /**
     * thenRun runs the action on the worker when draining finishes later, or right away on the
     * calling thread if it already has.
     */
    void afterDrain(Runnable action) {
        close();
        drained.thenRun(action);
    }

    @Override
    public void close() {
        if (closed) return;
        closed = true;
        pause();
        // Queued behind any running attempt, so drained completes only after the worker finishes
        // it; shutdown still lets this queued task run.
        worker.execute(() -> drained.complete(null));
        worker.shutdown();
    }
}
