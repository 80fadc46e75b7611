/*
 * Runs one daemon thread that takes deposited items from a Queue under that queue's lock and hands
 * each to process() outside it, so depositors never wait for processing. queued counts items not
 * yet taken and is passed to process as the number still waiting behind the current one. A Flush
 * is never given to process; the loop releases it when reached, which tells its waiter that
 * everything deposited earlier is done. stopConsuming ends the loop, after which remaining items
 * are dropped and pending flushes released.
 */
package com.telnonex.support;

import java.util.concurrent.CountDownLatch;

/**
 * A thread that consumes, in deposit order, the items other threads deposit. It starts itself when
 * constructed; stopConsuming ends it. Subclasses handle each item in process().
 */
public abstract class ConsumerThread extends Thread {
    private static final Logger log = Logger.getLogger(ConsumerThread.class);

    private final Queue queue;
    /**
     * Changed only under the queue's lock.
     */
    private int queued = 0;
    private volatile boolean consuming = true;

    /**
     * Waits until the consumer has handled everything deposited before it.
     */
    public static class Flush {
        private final CountDownLatch done = new CountDownLatch(1);

        public void blockUntilDone() {
            try {
                done.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * @param fixed       true if the queue may not grow past initialSize
     * @param initialSize the queue's initial size
     * @param name        the thread's name, or null for a default one
     */
    protected ConsumerThread(boolean fixed, int initialSize, String name) {
        queue = new Queue(fixed, initialSize);
        if (name != null) {
            setName(name);
        }
        // A daemon thread does not keep the JVM running.
        setDaemon(true);
        start();
    }

    /**
     * @param payload  the deposited item
     * @param numItems how many items are still queued behind it
     */
    protected abstract void process(Object payload, int numItems);

    public void deposit(Object item) {
        synchronized (queue) {
            // Once consuming has stopped, a Flush is released at once rather than queued, so its
            // waiter is not left blocked.
            if (!consuming && item instanceof Flush) {
                ((Flush) item).done.countDown();
                return;
            }
            queue.add(item);
            queued++;
            // Wakes the consumer if it is waiting in run().
            queue.notify();
        }
    }

    public Flush flushAndNotify() {
        Flush flush = new Flush();
        deposit(flush);
        return flush;
    }

    public void stopConsuming() {
        consuming = false;
        // The interrupt ends a wait in run(); the wait loop then sees consuming as false.
        interrupt();
    }

    @Override
    public void run() {
        while (consuming) {
            Object item;
            int remaining;
            synchronized (queue) {
                while (consuming && !queue.hasMoreItems()) {
                    try {
                        queue.wait();
                    } catch (InterruptedException e) {
                        // stopConsuming interrupts to end the wait
                    }
                }
                if (!consuming) {
                    break;
                }
                item = queue.getNext();
                remaining = --queued;
            }
            if (item instanceof Flush) {
                ((Flush) item).done.countDown();
                continue;
            }
            try {
                // Runs outside the lock, so deposit() is not blocked while an item is processed. A
                // RuntimeException is logged and the loop goes on.
                process(item, remaining);
            } catch (RuntimeException e) {
                log.error("process failed", e);
            }
        }
        // Empties the queue on exit: flushes are released, and other items are dropped without
        // processing.
        synchronized (queue) {
            while (queue.hasMoreItems()) {
                Object item = queue.getNext();
                queued--;
                if (item instanceof Flush) {
                    ((Flush) item).done.countDown();
                }
            }
        }
    }
}
