/*
 * Touch listener that starts a self-reposting Runnable on touch down and stops it on up or cancel.
 * touchedView is both the view being clicked and the flag that keeps the Runnable going. For
 * example, initialInterval 400 and normalInterval 100 give clicks at 400, 500 and 600 ms after
 * touch down.
 */
package com.valvator.applications.chronometer;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that clicks the touched view again and again while it is held: the first repeat
 * comes after initialInterval ms, the following ones every normalInterval ms, until the finger is
 * lifted. It never consumes the touch, so the view's own click and long-click still work.
 */
public class RepeatListener implements View.OnTouchListener
{
    /**
     * Bound to the looper of the thread that builds the listener, so create it on the UI thread;
     * the clicks then run there too.
     */
    private final Handler handler = new Handler();
    private final boolean clickOnDown;
    private final int initialInterval;
    private final int normalInterval;
    private View touchedView;

    private final Runnable repeater = new Runnable()
    {
        @Override
        public void run()
        {
            if (touchedView != null)
            {
                // The next run is posted before clicking, so the spacing does not grow by the time
                // the click takes.
                handler.postDelayed(this, normalInterval);
                touchedView.performClick();
            }
        }
    };

    /**
     * @param clickOnDown whether the view is also clicked as soon as it is touched
     * @param initialInterval ms from touch down to the first repeated click
     * @param normalInterval ms between the following repeated clicks
     */
    public RepeatListener(boolean clickOnDown, int initialInterval, int normalInterval)
    {
        this.clickOnDown = clickOnDown;
        this.initialInterval = initialInterval;
        this.normalInterval = normalInterval;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event)
    {
        switch (event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                // A pending chain from an earlier touch is dropped, so two touches never run two
                // chains.
                handler.removeCallbacks(repeater);
                touchedView = view;
                handler.postDelayed(repeater, initialInterval);
                if (clickOnDown)
                {
                    view.performClick();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                handler.removeCallbacks(repeater);
                touchedView = null;
                break;
        }
        return false;
    }
}
