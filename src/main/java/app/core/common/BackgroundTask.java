/*
 * Runs a task's work on one shared worker thread: execute queues the background step there and
 * posts the result back through a main-looper Handler. Status goes from PENDING to RUNNING to
 * FINISHED, and the volatile cancelled flag is read on both threads.
 */
package app.core.common;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs doInBackground on a worker thread and the other callbacks on the main thread. Tasks run
 * one after another, in the order they were started. A task runs once; its status is FINISHED
 * after onPostExecute returns. A task cancelled before its background step skips both
 * doInBackground and onPostExecute.
 */
public abstract class BackgroundTask<Params, Progress, Result> {
    public enum TaskStatus {
        PENDING, RUNNING, FINISHED
    }

    /**
     * Static and single-threaded, so every task of every subclass waits behind the one started
     * before it.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();

    private volatile TaskStatus status = TaskStatus.PENDING;
    private volatile boolean cancelled = false;

    @SafeVarargs
    public final BackgroundTask<Params, Progress, Result> execute(final Params... params) {
        if (status != TaskStatus.PENDING) {
            throw new IllegalStateException("A task can be executed only once");
        }
        status = TaskStatus.RUNNING;
        // Runs synchronously on the thread that calls execute, before the work is queued.
        onPreExecute();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        WORKER.execute(new Runnable() {
            @Override
            public void run() {
                // Checked here and again on the main thread, so a cancel that lands while
                // doInBackground runs still suppresses onPostExecute.
                final Result result = cancelled ? null : doInBackground(params);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!cancelled) {
                            onPostExecute(result);
                        }
                        // Set even for a cancelled task, so FINISHED only means the task is done.
                        status = TaskStatus.FINISHED;
                    }
                });
            }
        });
        return this;
    }

    public final TaskStatus getStatus() {
        return status;
    }

    public final boolean cancel(boolean mayInterruptIfRunning) {
        boolean wasCancelled = cancelled;
        cancelled = true;
        // True only for the first cancel made before FINISHED; a second call returns false.
        return !wasCancelled && status != TaskStatus.FINISHED;
    }

    public void onPreExecute() {
    }

    public abstract Result doInBackground(Params... params);

    public void onProgressUpdate(Progress... values) {
    }

    public void onPostExecute(Result result) {
    }
}
