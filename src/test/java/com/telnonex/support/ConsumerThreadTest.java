package com.telnonex.support;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The consumer the database inserter, the broadcaster and the log writer run on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ConsumerThreadTest {

    /** Records what it is given; "hold" waits for the test, "boom" throws. */
    private static class Recorder extends ConsumerThread {
        final List<Object> seen = Collections.synchronizedList(new ArrayList<Object>());
        final CountDownLatch release = new CountDownLatch(1);

        Recorder() {
            super(false, 2, "recorder");
        }

        @Override
        protected void process(Object payload, int numItems) {
            if ("hold".equals(payload)) {
                try {
                    release.await();
                } catch (InterruptedException e) {
                    return;
                }
            }
            seen.add(payload);
            if ("boom".equals(payload)) {
                throw new IllegalStateException("boom");
            }
        }
    }

    @Test(timeout = 10000)
    public void depositOrderAndFlush() {
        Recorder r = new Recorder();
        try {
            r.deposit("hold");
            List<Object> expected = new ArrayList<Object>(Arrays.<Object>asList("hold"));
            for (int i = 0; i < 20; i++) { // the queue of 2 grows while the consumer is held
                r.deposit(i);
                expected.add(i);
            }
            ConsumerThread.Flush flush = r.flushAndNotify();
            r.deposit("boom");
            r.deposit("after");
            r.release.countDown();

            flush.blockUntilDone();
            List<Object> seen = new ArrayList<Object>(r.seen);
            assertEquals("all that came before the flush, in order", expected, seen.subList(0, 21));

            r.flushAndNotify().blockUntilDone();
            expected.add("boom");
            expected.add("after");
            assertEquals("a throwing item does not stop the consumer; flush markers never reach process",
                    expected, new ArrayList<Object>(r.seen));
        } finally {
            r.stopConsuming();
        }
    }
}
