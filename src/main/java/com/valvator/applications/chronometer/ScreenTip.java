/*
 * Base screen for daily coaching tips and statistics. fetchCoachItem picks one of four static
 * managers, which all instances share, by item type. It loads today's item on the thread pool,
 * then passes Category, Text and Link to onTipReady, or calls onTipFailed when nothing came back.
 * The default onTipReady shows a popup with a sleep or steps icon and an optional button that
 * opens the links in a web view. Subclasses override the hooks to show items differently.
 */
package com.valvator.applications.chronometer;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.telnonex.coach.FPCoach;
import com.telnonex.coach.stats.FPAbstractCoachingManager;
import com.telnonex.coach.stats.FPActivityCoachingManager;
import com.telnonex.coach.stats.FPSleepCoachingManager;
import com.telnonex.coach.tips.FPMoveTips;
import com.telnonex.coach.tips.FPSleepTips;

import java.util.Map;

public abstract class ScreenTip extends ScreenBase {

    enum Trigger
    {
        deepsleepratio,
        highbmi,
        durationshort,
        poor,
        timetosleep,
        durationlong,
        awake,
        general
    }

    /**
     * Selects which coaching manager is used and which icon the popup shows.
     */
    enum Type
    {
        sleep_tip,
        move_tip,
        sleep_stat,
        move_stat
    }

    private final String TAG = ScreenTip.class.getSimpleName();


    // Tip and statistics coaching managers
    protected static FPCoach sleepTipMgr = new FPSleepTips("sleeptips.properties");
    protected static FPCoach moveTipMgr = new FPMoveTips("movetips.properties");
    protected static FPAbstractCoachingManager sleepStatMgr = new FPSleepCoachingManager("sleepstats.properties");
    protected static FPAbstractCoachingManager moveStatMgr = new FPActivityCoachingManager("movestats.properties");


    /**
     * Called when a tip is ready to be displayed; shows it to the user in a popup.
     */
    @SuppressWarnings("unused")
    protected void onTipReady(Type type, final String title, final String tip, final String ... links) {
        //
        // Show the popup window with the tip
        //
        final View view = View.inflate(getLatchedActivity(), R.layout.popup_tip, null);
        final TextView tv = (TextView) view.findViewById(R.id.tvTitle);
        tv.setText(title);
        final TextView tvText = (TextView) view.findViewById(R.id.tvText);
        tvText.setText(tip);
        final View ivSteps = view.findViewById(R.id.tip_stat_icon_steps);
        final View ivSleep = view.findViewById(R.id.tip_stat_icon_sleep);

        // Setting visibility to tip/stat icons
        ivSteps.setVisibility(View.INVISIBLE);
        // Both icons are hidden first; every Type value then makes exactly one of them visible.
        ivSleep.setVisibility(View.INVISIBLE);
        switch(type)
        {
            case move_tip:
            case move_stat:
                ivSteps.setVisibility(View.VISIBLE);
                break;
            case sleep_tip:
            case sleep_stat:
                ivSleep.setVisibility(View.VISIBLE);
                break;
        }

        final AlertDialog dialog = (new AlertDialog.Builder(getLatchedActivity(), R.style.DialogTheme_Tip))
                .setView(view).create();

        // Tapping outside the popup closes it, as does the close button.
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
        dialog.show();

        view.findViewById(R.id.buttonClose).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        final View v = view.findViewById(R.id.buttonOpenLink);
        // A null or empty links array hides the link button completely.
        if (links != null && links.length > 0) {
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();

                    Bundle b = new Bundle();
                    // All links go to the web view under the "urls" key.
                    b.putStringArray("urls", links);
                    showScreen(new ScreenWebview(), b);
                }
            });
        }
        else {
            v.setVisibility(View.GONE);
        }

    }

    @SuppressWarnings("unused")
    protected void onTipFailed(Type type) {

    }

    /**
     * Asks the manager for this type whether today's item was already viewed. The default branch
     * returns false.
     */
    boolean isTodaysTipViewed(Type type) {
        switch (type)
        {
            case move_tip:
                return ScreenTip.moveTipMgr.isTodaysTipViewed();

            case move_stat:
                return ScreenTip.moveStatMgr.isTodaysTipViewed();

            case sleep_tip:
                return ScreenTip.sleepTipMgr.isTodaysTipViewed();

            case sleep_stat:
                return ScreenTip.sleepStatMgr.isTodaysTipViewed();

            default:
                return false;
        }
    }

    
    /**
     * synchronized only covers creating and submitting the task. The manager calls run in parallel
     * on the shared thread pool.
     */
    public synchronized void fetchCoachItem(final Type type, final boolean showNew)
    {
        new AsyncTask<Void, Void, Map<String, String>>()
        {
            @Override
            protected Map<String, String> doInBackground(Void... params) {
                switch (type) {
                    case move_tip:
                        return ScreenTip.moveTipMgr.todaysCoach(showNew);

                    case move_stat:
                        return ScreenTip.moveStatMgr.todaysCoach(showNew);

                    case sleep_tip:
                        return ScreenTip.sleepTipMgr.todaysCoach(showNew);

                    case sleep_stat:
                        return ScreenTip.sleepStatMgr.todaysCoach(showNew);

                    default:
                        return null;
                }
            }

            @Override
            protected void onPostExecute(Map<String, String> result) {
                // A null map, from no item or an unmatched type, goes to onTipFailed.
                if(result != null) {
                    final String title = result.get("Category");
                    final String text = result.get("Text");
                    final String link = result.get("Link");

                    // Skip the callback if the fragment is detached
                    if(isDetached())
                        return;

                    try
                    {
                        // With a link, the tip's own link comes first and the default tip link
                        // second, for example ["x", default]. With no link, the link button is
                        // hidden.
                        if (link != null && !link.isEmpty()) {
                            onTipReady(type, title, text, link, Config.getUrlDefaultTipLink());
                        }
                        else {
                            onTipReady(type, title, text);
                        }
                    }
                    catch(Exception e) {
                        Log.e(TAG, "Error onTipReady: " + e.getMessage());
                    }
                }
                else {
                    try {
                        onTipFailed(type);
                    }
                    catch(Exception e) {
                        Log.e(TAG, "Error onTipReady: " + e.getMessage());
                    }
                    Log.w(TAG, "Unable to find any tips!");
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

}
