/*
 * Shows a daily coaching page with up to four cards: a movement tip, a sleep tip, and today's
 * activity and sleep stats. onCreateView adds one hidden placeholder row per type, tagged with
 * that type, so results that arrive later fill fixed slots. onTipReady finds the row by its tag,
 * replaces its content and makes it visible, while onTipFailed substitutes fallback text for the
 * stat types. onResume requests the items and registers a band listener that refetches the stats
 * after each successful sync; onPause removes that listener.
 */
package com.valvator.applications.chronometer;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telnonex.activeband.ABBandEvent;
import com.telnonex.activeband.ABBandEventListener;
import com.telnonex.activeband.ABDatabase;
import com.telnonex.activeband.ABDefs;
import com.telnonex.batman.BATUtilityBelt;

import java.util.Date;

public class ScreenCoachTip extends ScreenTip implements View.OnClickListener, ABBandEventListener {
	public static String kMe = "ScreenCoachTip"; 

	private Context context;
	ViewGroup tips;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.screen_coach_tip, container, false);
		
		tips = (ViewGroup) root.findViewById(R.id.layoutTips);
		// The order of the four placeholders, and so of the cards on screen, depends on
		// Settings.getShowSleepTipFirst: sleep items lead when it is true, movement items
		// otherwise.
		final ScreenTip.Type[] types = (
				Settings.getShowSleepTipFirst() ?
						new ScreenTip.Type[] { ScreenTip.Type.sleep_tip, ScreenTip.Type.move_tip, ScreenTip.Type.sleep_stat, ScreenTip.Type.move_stat }
					:	new ScreenTip.Type[] { ScreenTip.Type.move_tip, ScreenTip.Type.sleep_tip, ScreenTip.Type.move_stat, ScreenTip.Type.sleep_stat } 
		);
		for (ScreenTip.Type t : types) {
			View layout = View.inflate(getLatchedActivity(), R.layout.list_item_tip, null);
			tips.addView(layout);
			layout.setTag(t);
			layout.setVisibility(View.GONE);
		}
		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The context is refreshed on every resume because onTipFailed uses it to build the FAQ
		// links.
		context = getLatchedActivity();

		setTitle(getString(R.string.coach_tips_today));

		// Fetch the daily tips
		fetchCoachItem(Type.move_tip, false);
		fetchCoachItem(Type.sleep_tip, false);

		// Tell the user to sync to get today's activity and sleep stats
		Date lastSyncTime = new Date(1000L * getLastSyncTime());
		if (BATUtilityBelt.isSameDay(lastSyncTime, new Date())) {
			// Sync happened today.  Go fetch recent stats.
			fetchCoachItem(Type.sleep_stat, false);
			fetchCoachItem(Type.move_stat, false);
		}
		else {
			// Not synced today. Prompt user to sync again.
			onTipReady(Type.move_stat, null, getResources().getString(R.string.coach_message_sync_to_get_todays_activity_stat));
			onTipReady(Type.sleep_stat, null, getResources().getString(R.string.coach_message_sync_to_get_todays_sleep_stat));
		}
		
		CentralListener.addBandEventListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		CentralListener.removeBandEventListener(this);
	}
	
	/**
	 * Runs when an item can't be produced. For a stat it picks between a no-data message with FAQ
	 * links and an insufficient-data message; any other type has its row removed.
	 */
	@Override protected synchronized void onTipFailed(Type type) {
		switch (type) {
		case sleep_stat:
		{
			if (ABDatabase.database().sleepRecordingCountIncludeNaps(ABDefs.ABNapInclusionType.NO) == 0) {
				// No sleep data ever
				onTipReady(type, null, getString(R.string.coach_message_no_sleep_data), Config.getUrlsFAQ(context));
			} else {
				onTipReady(type, null, getString(R.string.coach_message_insufficient_sleep_data));
			}
			break;
		}
		
		case move_stat:
		{
			ABDefs.ABDate date = new ABDefs.ABDate();
			// The date object is handed to the database call and its year is read afterwards to
			// tell whether any activity exists.
			ABDatabase.database().mostRecentActivityDate(date, ABDefs.ABTimeMode.HOST_LOCAL);
			if (date.year < 2010) {
				// No step data ever
				onTipReady(type, null, getString(R.string.coach_message_no_step_data), Config.getUrlsFAQ(context));
			} else {
				onTipReady(type, null, getString(R.string.coach_message_insufficient_step_data));
			}
			break;
		}
		
		default:
			Log.e(kMe, "Got onTipFailed with no fallback: " + type);
			tips.removeView(findListItem(type));
		}
	}

	/**
	 * Builds a fresh popup_tip view on each call and places it in the row for the type after
	 * clearing that row, so a later result for the same type replaces the earlier card. A null
	 * title falls back to a coach name chosen by whether the type is sleep or movement.
	 */
	@Override protected synchronized void onTipReady(Type type, String title, String text, String...links) {
		View view = View.inflate(getLatchedActivity(), R.layout.popup_tip, null);
	    TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
	    if (title != null)
	    	tvTitle.setText(title);
	    else 
	    	switch (type) {
	    	case sleep_tip:
	    	case sleep_stat:
	    		tvTitle.setText("Sleep Coach");
	    		break;
	    	case move_tip:
	    	case move_stat:
	    		tvTitle.setText("Activity Coach");
	    		break;
			default:
				break;
	    	}
	    TextView tv = ((TextView) view.findViewById(R.id.tvText));
	    tv.setText(text);
	    
	    View ivSteps = view.findViewById(R.id.tip_stat_icon_steps);
	    View ivSleep = view.findViewById(R.id.tip_stat_icon_sleep);
	    View ivStatRing = view.findViewById(R.id.stat_ring);

		// Both icons start hidden; the switch then shows the one that fits the type and shows the
		// stat ring only for the stat types.
		ivSteps.setVisibility(View.INVISIBLE);
	    ivSleep.setVisibility(View.INVISIBLE);
	    
	    switch (type) {
	    case sleep_stat:
	    	ivSleep.setVisibility(View.VISIBLE);
	    	ivStatRing.setVisibility(View.VISIBLE);
	    	break;
	    case move_stat:
	    	ivSteps.setVisibility(View.VISIBLE);
	    	ivStatRing.setVisibility(View.VISIBLE);
	    	break;
	    case move_tip:
	    	ivSteps.setVisibility(View.VISIBLE);
	    	ivStatRing.setVisibility(View.INVISIBLE);
	    	break;
	    case sleep_tip:
	    	ivSleep.setVisibility(View.VISIBLE);
	    	ivStatRing.setVisibility(View.INVISIBLE);
	    	break;
		default:
			break;
	    }
	    
		View layout = findListItem(type);
		// A type with no placeholder row gets a new row appended at the end of the list.
		if (layout == null) {
			layout = View.inflate(getLatchedActivity(), R.layout.list_item_tip, null);
			tips.addView(layout);
			layout.setTag(type);
		}
		layout.setVisibility(View.VISIBLE);
		ViewGroup vg = (ViewGroup) layout.findViewById(R.id.layoutTip);
		vg.removeAllViews();
		vg.addView(view);
		view.findViewById(R.id.buttonClose).setVisibility(View.INVISIBLE);
		View v = view.findViewById(R.id.buttonOpenLink);
		// The link button stays only when the first link is non-empty; the whole array is stored
		// as its tag for onClick to read.
		if (links != null && links.length > 0 && !links[0].isEmpty()) {
			v.setClickable(true);
			v.setOnClickListener(this);
			v.setTag(links);
		} else {
			v.setVisibility(View.GONE);
		}
	}

	@Override public void onClick(View v) {
		if (v.getId() == R.id.buttonOpenLink) {
			String[] links = (String[]) v.getTag();
			if (links != null && links.length > 0) {
				Bundle b = new Bundle();
				b.putStringArray("urls", links);
				showScreen(new ScreenWebview(), b);
			}
		}
	}

	/**
	 * Receives band events through CentralListener; only SYNC_END_OK is acted on, refetching both
	 * stats so they reflect the newly synced data.
	 */
	public void bandEvent(ABBandEvent event) {
		switch(event.event) {
		case SYNC_END_OK:
			fetchCoachItem(Type.move_stat, false);
			fetchCoachItem(Type.sleep_stat, false);
			break;
		default:
			break;
		}
	}

	/**
	 * Scans the list's children in order and returns the first whose tag is this Type, or null
	 * when none is.
	 */
	private View findListItem(Type type) {
		for (int i = 0; i < tips.getChildCount(); ++i) {
			View v = tips.getChildAt(i);
			if (v.getTag() != null && v.getTag() instanceof Type && (Type) v.getTag() == type) {
				return v;
			}
		}
		return null;
	}
}
