/*
 * Turns a running count of finished work units into whole-number percentages of a fixed total. It
 * logs each percentage and passes it to an optional callback, but only when the value differs from
 * the last one sent. The no-argument form uses a total of 100 and no callback.
 */
package com.telnonex.synchromesh;

import com.telnonex.support.Logger;

public class ProgressReporter
{
    private static final Logger log = Logger.getLogger(ProgressReporter.class);
    private final int TOTAL;
    private ProgressFunction PROGRESS_FUNCTION;
    private int done;
    private int lastPercentSent;

    public ProgressReporter(int total, ProgressFunction pf)
    {
        TOTAL = total;
        PROGRESS_FUNCTION = pf;
    }

    public ProgressReporter()
    {
        this(100, null);
    }

    public void reportStart()
    {
        // Setting this to 1 means the following callWith(0) never equals it, so the 0% start is
        // always sent, even after an earlier run.
        lastPercentSent = 1;
        callWith(0);
    }

    public void reportComplete()
    {
        callWith(100);
    }

    public void reportJustDid(int did)
    {
        done += did;
        // Integer division rounds down. With TOTAL 200 and done 150 this gives 75. Repeated small
        // steps that stay within the same percent send nothing.
        int percentNow = done * 100 / TOTAL;
        callWith(percentNow);
    }

    private void callWith(int percent)
    {
        if(lastPercentSent != percent)
        {
            log.info("Progress " + percent + "%");
            if(PROGRESS_FUNCTION != null) PROGRESS_FUNCTION.reportProgress(percent);
            lastPercentSent = percent;
        }
    }

    public interface ProgressFunction
    {
        void reportProgress(int percent);
    }
}
