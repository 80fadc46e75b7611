/*
 * Each task is wrapped by logging(), which catches and logs anything the task throws and records
 * in a ThreadLocal which service is running it. submitAndBlock reads that ThreadLocal to choose
 * between running the task inline and waiting on its Future. The central instance is created
 * lazily on a cached thread pool and shared.
 */
package com.telnonex.support;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Wraps an ExecutorService so that whatever a task throws is logged instead of being swallowed
 * by its Future. submitAndBlock runs the task inline when called from one of this service's own
 * threads, so a task may block on its own queue without deadlocking.
 */
public class ExecutorLoggingService {
    private static final Logger log = Logger.getLogger(ExecutorLoggingService.class);
    private static ExecutorLoggingService centralExecutor;
    /**
     * Set only while a wrapped task runs on the current thread; null otherwise.
     */
    private static final ThreadLocal<ExecutorLoggingService> current = new ThreadLocal<ExecutorLoggingService>();

    private final ExecutorService es;

    public ExecutorLoggingService(ExecutorService es) {
        this.es = es;
    }

    public static synchronized ExecutorLoggingService getCentralExecutor() {
        if (centralExecutor == null) {
            centralExecutor = new ExecutorLoggingService(Executors.newCachedThreadPool());
        }
        return centralExecutor;
    }

    private Runnable logging(final Runnable r) {
        return new Runnable() {
            @Override
            public void run() {
                // The previous value is restored in finally, so a task of another service run
                // inline inside this one leaves the thread's marker as it found it.
                final ExecutorLoggingService outer = current.get();
                current.set(ExecutorLoggingService.this);
                try {
                    r.run();
                } catch (Throwable t) {
                    log.error("task failed", t);
                } finally {
                    current.set(outer);
                }
            }
        };
    }

    public Future<?> submit(Runnable r) {
        return es.submit(logging(r));
    }

    public void submitAndBlock(Runnable r) {
        if (current.get() == this) {
            logging(r).run();
            return;
        }
        try {
            // If the caller is interrupted while waiting, the interrupt flag is restored and the
            // call returns while the task may still run.
            submit(r).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            log.error("task failed", e.getCause());
        }
    }

    public ScheduledFuture<?> schedule(Runnable r, long delay, TimeUnit unit) {
        // Works only when es is a ScheduledExecutorService; otherwise the cast throws
        // ClassCastException.
        return ((ScheduledExecutorService) es).schedule(logging(r), delay, unit);
    }

    public List<Runnable> shutdownNow() {
        return es.shutdownNow();
    }
}
