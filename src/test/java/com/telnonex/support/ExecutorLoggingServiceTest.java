package com.telnonex.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * The single-threaded dispatch queues of the sync helper and the device finder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ExecutorLoggingServiceTest {

    /** A task on the queue may block on the same queue, more than once, without deadlocking. */
    @Test
    public void submitAndBlockFromItsOwnQueueRunsInline() throws Exception {
        final ExecutorLoggingService queue = new ExecutorLoggingService(Executors.newSingleThreadExecutor());
        final List<String> ran = Collections.synchronizedList(new ArrayList<String>());
        try {
            Future<?> outer = queue.submit(new Runnable() {
                @Override
                public void run() {
                    for (final String step : new String[] { "first", "second" }) {
                        queue.submitAndBlock(new Runnable() {
                            @Override
                            public void run() {
                                ran.add(step);
                            }
                        });
                    }
                    ran.add("outer");
                }
            });
            outer.get(5, TimeUnit.SECONDS);
            assertEquals(java.util.Arrays.asList("first", "second", "outer"), ran);
        } finally {
            queue.shutdownNow();
        }
    }

    /** What a task throws goes to the library's log, and the queue carries on. */
    @Test
    public void taskExceptionIsLogged() throws Exception {
        SystemAccess.setContext(RuntimeEnvironment.getApplication());
        Logger.setLogFileName("executor-test.log");
        final ExecutorLoggingService queue = new ExecutorLoggingService(Executors.newSingleThreadExecutor());
        final boolean[] next = new boolean[1];
        try {
            queue.submitAndBlock(new Runnable() {
                @Override
                public void run() {
                    throw new IllegalStateException("band went away 42");
                }
            });
            queue.submitAndBlock(new Runnable() {
                @Override
                public void run() {
                    next[0] = true;
                }
            });
            assertTrue("the next task still runs", next[0]);

            File log = new File(RuntimeEnvironment.getApplication().getFilesDir(), "executor-test.log");
            String text = "";
            for (int i = 0; i < 100 && !text.contains("band went away 42"); i++) {
                Thread.sleep(50);
                text = log.exists() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
            }
            assertTrue("logged with its stack trace: " + text,
                    text.contains("IllegalStateException: band went away 42"));
        } finally {
            queue.shutdownNow();
        }
    }
}
