package com.telnonex.support.thread;

/*
 * If your thread wants to support breakability you must check for that yourself.
 * Code something like this:
 
        try {
            BreakableThread.checkCurrentThread();
        } catch (InterruptedException ie) {
            // return or set a boolean that tells your thread to break
        }   
 
 * Calling interrupt() on a BreakableThread sets a flag and calls through to the
 * superclass. If your thread checks the flag, it will now see true.
 */

public class BreakableThread extends Thread {

    /**
     * Volatile, so another thread's interrupt() is seen promptly.
     */
    private volatile boolean shouldStop;

    public BreakableThread() {
        super();
    }

    public BreakableThread(Runnable r) {
        super(r);
    }

    /**
     * Sets the flag first so the request survives even if the thread's interrupt status is later
     * cleared, e.g. by catching InterruptedException.
     */
    public void interrupt() {
        shouldStop = true;
        super.interrupt();
    }
   
    /**
     * Re-asserts the interrupt status before throwing so blocking calls further up still notice
     * the stop.
     */
    public void check() throws InterruptedException {
        if (shouldStop) {
            super.interrupt();
            throw new InterruptedException();
        }
    }

    /**
     * Like check() but returns the flag instead of throwing, also re-setting the interrupt status.
     */
    public boolean shouldStop() {
        if (shouldStop) {
            super.interrupt();
        }
        return shouldStop;
    }
    
    /**
     * Plain threads fall back to their interrupt status, which is left set rather than cleared.
     */
    public static void checkCurrentThread() throws InterruptedException {
        Thread thread = Thread.currentThread();
        if (thread instanceof BreakableThread) {
            ((BreakableThread)thread).check();
        } else if (thread.isInterrupted()) {
            throw new InterruptedException();
        }
    }
}
