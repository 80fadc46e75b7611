/*
 * Splash activity that moves to the next activity only after two things have happened: a minimum
 * 2.5 second display time and application initialization. Each completion path posts maybeDone to
 * the main-thread handler. maybeDone proceeds only when both flags are set and the activity is
 * still shown. onStart and onStop report foreground and background to the band library, but
 * leaving for the next screen is not reported as going to background.
 */
package com.valvator.applications.chronometer;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.telnonex.activeband.ABLibrary;

import io.fabric.sdk.android.Fabric;

public class ScreenSplash extends Activity
{
    /**
     * Minimum display time in milliseconds.
     */
    private static final int DELAY_TIME = 2500;
    private Handler handler;
    /**
     * initted is written by the waiter thread and read on the main thread inside maybeDone, which
     * that thread posts after setting it.
     */
    private boolean initted, isShown, timeDelayFinished, goingToNextScreen;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Settings.applyTheme(this);
        super.onCreate(savedInstanceState);

        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.screen_splash);
        handler = new Handler();
    }


    @Override
    public void onResume()
    {
        super.onResume();
        isShown = true;
        // Reset on every resume, so returning to the splash starts a fresh 2.5 s delay.
        timeDelayFinished = false;
        initted = false;

        final ChronometerApplication app = ChronometerApplication.getApplication();
        initted = app.initted();
        Log.d("ScreenSplash", "onResume, already initted = " + initted);
        // If initialization is already done, only the delay is pending and the waiter thread is
        // not started.
        if (!initted)
            new Thread()
            {
                @Override
                public void run()
                {
                    Log.d("ScreenSplash", "runnable waiting for init");
                    app.waitForInitted();
                    Log.d("ScreenSplash", "runnable woke up, posting a maybeDone");
                    initted = true;
                    handler.post(maybeDone);
                }
            }.start();
        handler.postDelayed(timeDelay, DELAY_TIME);
    }

    @Override
    public void onPause()
    {
        isShown = false;
        super.onPause();

        Log.d("ScreenSplash", "onPause, goingToNextScreen = " + goingToNextScreen);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        ABLibrary.foreground();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Launching the next screen sets goingToNextScreen, so the library is not told the app
        // went to background.
        if(goingToNextScreen == false)
            ABLibrary.background();
    }

    private Runnable maybeDone = new Runnable() {
        @Override
        public void run()
        {
            Log.d("ScreenSplash", "maybeDone checking: timeDelayFinished = " + timeDelayFinished + ", initted = " + initted
                + ", isShown = " + isShown);
            // All three conditions are needed. If init finishes at 1 s, the launch happens at 2.5
            // s; if init takes 4 s, it happens at 4 s. A paused splash never launches.
            if (timeDelayFinished && initted && isShown)
            {
                Log.d("ScreenSplash", "maybeDone is going to next screen!");
                goingToNextScreen = true;
                ChronometerApplication.launchAppropriateActivity(ScreenSplash.this);
            }
            else
                Log.d("ScreenSplash", "maybeDone says nope, not done");
        }
    };

    private Runnable timeDelay = new Runnable() {
        @Override
        public void run()
        {
            Log.d("ScreenSplash", "timeDelay over, posting a maybeDone");
            timeDelayFinished = true;
            handler.post(maybeDone);
        }
    };
}
