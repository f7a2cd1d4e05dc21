/*
 * Runs Task objects on a shared scheduled pool and posts their outcome to the main thread through
 * AppExecutors. A concurrent map links each running task to its Future, and cancel uses that
 * Future to stop it. Cancelling is cooperative: a volatile flag is checked before doInBackground
 * runs and again when a posted result is delivered, so a result not yet delivered is dropped once
 * the flag is set.
 */
package com.belrazo.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs tasks off the main thread and hands their result (or failure) back on the main thread.
 */
public class ThreadHelper {

    private static final ScheduledExecutorService cpuPool =
            Executors.newScheduledThreadPool(Math.max(2, Runtime.getRuntime().availableProcessors()));
    private static final Map<Task<?>, Future<?>> running = new ConcurrentHashMap<>();

    /**
     * Work done in the background; its outcome is reported on the main thread.
     */
    public abstract static class Task<T> {
        private volatile boolean cancelled;

        public abstract T doInBackground() throws Throwable;

        public abstract void onSuccess(T result);

        public abstract void onFail(Throwable t);

        public abstract void onCancel();

        void run() {
            if (cancelled) {
                return;
            }
            try {
                final T result = doInBackground();
                AppExecutors.mainHandler().post(() -> {
                    if (!cancelled) {
                        onSuccess(result);
                    }
                });
            } catch (final Throwable t) {
                AppExecutors.mainHandler().post(() -> {
                    if (!cancelled) {
                        onFail(t);
                    }
                });
            }
        }
    }

    public static <T> void executeByCpu(final Task<T> task) {
        final FutureTask<Void> future = new FutureTask<Void>(task::run, null) {
            @Override
            protected void done() {
                // The two-argument remove drops the entry only while it still maps to this future,
                // so an entry from a newer run of the same task is kept.
                running.remove(task, this);
            }
        };
        running.put(task, future);
        cpuPool.execute(future);
    }

    /**
     * Runs the task now and then every period until it is cancelled.
     */
    public static <T> void executeByCpuAtFixRate(final Task<T> task, long period, TimeUnit unit) {
        // A periodic Future does not complete on its own, so its entry stays until cancel removes
        // it; run catches every Throwable, so one failed run does not stop the schedule.
        running.put(task, cpuPool.scheduleAtFixedRate(task::run, 0, period, unit));
    }

    public static void cancel(Task<?> task) {
        if (task == null) {
            return;
        }
        task.cancelled = true;
        Future<?> future = running.remove(task);
        if (future != null) {
            future.cancel(false);
        }
        AppExecutors.mainHandler().post(task::onCancel);
    }
}
