/*
 * Shows the home dashboard: three progress rings and percentage labels for today's steps, today's
 * sleep and the average of the two, measured against the user's goals in the band database. The
 * lifecycle callbacks register for band events, refresh the figures, check connected devices for
 * firmware updates and, on the first resume only, may show a review prompt. Sync-end events and
 * new tip data post updateAll onto the UI thread. The nested SelectionAnimationManager cycles a
 * highlight through the rings with a phase state machine. Animator end callbacks and handler posts
 * drive that machine, and the center text follows the selected ring.
 */
package com.valvator.applications.chronometer;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentManager.OnBackStackChangedListener;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telnonex.activeband.ABActivitySummary;
import com.telnonex.activeband.ABBandEvent;
import com.telnonex.activeband.ABBandEventListener;
import com.telnonex.activeband.ABDatabase;
import com.telnonex.activeband.ABDefs;
import com.telnonex.activeband.ABDevice;
import com.telnonex.activeband.ABGoal;
import com.telnonex.activeband.ABSleepSummary;
import com.telnonex.activeband.ABUserConfig;
import com.telnonex.activeband.ABWirelessDevice;

import java.text.NumberFormat;
import java.util.Calendar;

public class ScreenHome extends ScreenTip implements ABBandEventListener, OnClickListener, OnBackStackChangedListener {
	private View root;
	private TextView progressRingCenterText;

	private int activityCompleteBackgroundId;
	private int sleepCompleteBackgroundId;
	private int goalCompleteBackgroundId;

	/**
	 * Created in onCreate. onStop clears every callback on it, which drops the delayed first-start
	 * cycle and any pending selection step.
	 */
	private Handler handler;

	private ProgressRing ringSteps;
	private ProgressRing ringSleep;
	private ProgressRing ringGoal;

	/**
	 * Set by bandEvent when a sync ends, whether it succeeded or failed. The next updateAll reads
	 * it to choose an animated fill over an instant one, then clears it.
	 */
	private boolean justSynced;

	/**
	 * Stays true until the end of the first onResume, so onStart and the first updateAll both see
	 * it as true.
	 */
	private boolean firstTime = true;
	/**
	 * The last deferred ring fill that was posted. updateAll either cancels it or replaces it with
	 * a new one.
	 */
	private DelayedAnimationRunnable delayedAnimation;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Lets onBackStackChanged show the back button while screens are pushed over home. It is
		// removed again in onDestroy.
		getFragmentManager().addOnBackStackChangedListener(this);
		handler = new Handler();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		getFragmentManager().removeOnBackStackChangedListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.screen_home, container, false);
		root.findViewById(R.id.activity_click_zone_1).setOnClickListener(this);
		root.findViewById(R.id.sleep_click_zone_1).setOnClickListener(this);
		root.findViewById(R.id.goal_click_zone_1).setOnClickListener(this);
		root.findViewById(R.id.activity_click_zone_2).setOnClickListener(this);
		root.findViewById(R.id.sleep_click_zone_2).setOnClickListener(this);
		root.findViewById(R.id.goal_click_zone_2).setOnClickListener(this);
		root.findViewById(R.id.progress_ring_container).setOnClickListener(this);

		ringSteps = (ProgressRing) root.findViewById(R.id.progress_ring_steps);
		ringSleep = (ProgressRing) root.findViewById(R.id.progress_ring_sleep);
		ringGoal = (ProgressRing) root.findViewById(R.id.progress_ring_goal);

		progressRingCenterText = (TextView) root.findViewById(R.id.progress_ring_center_text);

		// The "complete" backgrounds come from the current theme. An attribute that is not set
		// yields 0, and setBackgroundResource(0) clears the background. The TypedArray must be
		// recycled after reading.
		TypedArray backgrounds = getLatchedActivity().obtainStyledAttributes(new int[] {R.attr.exceed_activity_bg,
				R.attr.exceed_sleep_bg, R.attr.exceed_goal_bg});
		activityCompleteBackgroundId = backgrounds.getResourceId(0, 0);
		sleepCompleteBackgroundId = backgrounds.getResourceId(1, 0);
		goalCompleteBackgroundId = backgrounds.getResourceId(2, 0);
		backgrounds.recycle();

		return root;
	}

	/*
	 * 
	 * handle tip
	 */
	@Override
	public void onTipReady(Type type, String title, String text, String... links) {
		// Only the tip text is shown. Tapping anywhere in the tip container opens the coach tip
		// screen.
		TextView tv = (TextView) root.findViewById(R.id.tvText);
		tv.setText(text);

		root.findViewById(R.id.tip_coach_container).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showScreen(new ScreenCoachTip());
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		// On the first start the cycle begins after 3500 ms. If the screen stops first, onStop
		// removes that pending post.
		if (Settings.isHomeViewCycleEnabled()) {
			if (firstTime) {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						animationManager.startAnimating();
					}
				}, 3500L);
			} else {
				animationManager.startAnimating();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Band events reach this screen only between onResume and onPause, where the listener is
		// removed.
		CentralListener.addBandEventListener(this);
		setTitle(getText(R.string.titlebar_home_registered_trademark_dnl));
		setBackButtonVisible(false);
		updateAll();

		if (firstTime) {
			// only check whether bluetooth is off if bluetooth is supported
			if (checkForBluetoothSupport()) {
				checkForBluetoothOff();
			}
		}

		checkForAvailableFirmwareUpdatesAndNotifyUser();

		// Tip selection runs off the UI thread. The show-sleep-tip flag is set to the opposite of
		// the sleep-tip-first setting, and then the matching tip type is fetched. Any exception is
		// printed and swallowed.
		new Thread() {
			@Override
			public void run() {
				try {
					Settings.setShowSleepTip(!Settings.getShowSleepTipFirst() ? true : false);

					if (Settings.getShowSleepTipFirst()) {
						fetchCoachItem(Type.sleep_tip, false);
					} else {
						fetchCoachItem(Type.move_tip, false);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();

		// A missing bottom fragment or one of another type raises an exception, which is logged
		// and ignored.
		try {
			FragmentBottom f = (FragmentBottom) getFragmentManager().findFragmentById(R.id.fragment_bottom);
			f.setHomeButtonChecked(true);
		} catch (Exception e) {
			Log.e("ScreenHome", e.getMessage());
		}

		// called last, after everything else in onResume has run
		if (firstTime && firmwareUpdateDialog == null && bluetoothEnabled()) {
			checkAndMaybeDisplayReviewRequestDialog();
		}

		// Cleared last, so the bluetooth check, the review check and updateAll above all saw the
		// first-resume value.
		firstTime = false;
	}

	@Override
	public void onPause() {
		super.onPause();
		CentralListener.removeBandEventListener(this);

		try {
			FragmentBottom f = (FragmentBottom) getFragmentManager().findFragmentById(R.id.fragment_bottom);
			f.setHomeButtonChecked(false);
		} catch (Exception e) {
			Log.e("ScreenHome", e.getMessage());
		}

		// The prompt is closed when leaving the screen. Dismissing, unlike cancelling, does not
		// mark the review as asked.
		if (reviewDialog != null) {
			reviewDialog.dismiss();
			reviewDialog = null;
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Stops the highlight cycle. The deferred ring fill is posted on a separate Handler in
		// updateAll, so it is not removed here.
		animationManager.stopAnimating();
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onBackStackChanged() {
		FragmentManager fm = getFragmentManager();
		// getFragmentManager returns null while the fragment is not attached.
		if (fm != null) {
			int fragCount = fm.getBackStackEntryCount();
			setBackButtonVisible(fragCount > 0);
		}
	}

	/**
	 * Reads today's totals in host-local time, with naps counted as sleep, and turns them into
	 * fractions and percentages. Example: a 10000-step goal with 7500 steps gives 0.75 and 75%. An
	 * 8 h sleep goal (28800 s) with 21600 s gives 0.75 and 75%. The combined goal is then 0.75 and
	 * 75%.
	 */
	private void updateAll() {
		ABDatabase abdb = ABDatabase.database();
		ABUserConfig userRec = abdb.userConfig();
		ABGoal goalRec = userRec.goal();

		int goalSteps = goalRec.completedThreshold();
		int goalSleepSecs = goalRec.sleepSecs();

		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, so 1 is added to get the calendar month the database query
		// takes.
		int month = cal.get(Calendar.MONTH) + 1;
		int day = cal.get(Calendar.DAY_OF_MONTH);

		ABActivitySummary record = abdb.activitySummaryForYearMonthDay(year, month, day, ABDefs.ABTimeMode.HOST_LOCAL);
		int daySteps = record.totalSteps();

		ABSleepSummary rec = abdb.sleepSummaryForYearMonthDay(year, month, day, ABDefs.ABTimeMode.HOST_LOCAL,
				ABDefs.ABNapInclusionType.YES);
		int daySleepSecs = rec.totalSleepTimeSecs();

		// The float fractions drive the rings and can pass 1.0 when a goal is exceeded.
		float floatSteps = ((float) daySteps) / goalSteps;
		float floatSleep = ((float) daySleepSecs) / goalSleepSecs;
		float floatGoal = (floatSteps + floatSleep) / 2.0f;

		// Integer division truncates, and the combined percentage averages the truncated values.
		// Example: 99.9% steps becomes 99 and 100.9% sleep becomes 100, so the combined value is
		// 199 / 2 = 99.
		int percentSteps = 100 * daySteps / goalSteps;
		int percentSleep = 100 * daySleepSecs / goalSleepSecs;
		int percentGoal = (percentSteps + percentSleep) / 2;

		// On the first refresh the fill is deferred by the configured delay. Later, if the steps
		// ring is still animating, a new fill is queued for when that animation ends. If it is
		// idle, the rings animate after a sync and jump straight to their values otherwise.
		boolean postAnimationDelayed = false;
		long delay;
		if (firstTime) {
			postAnimationDelayed = true;
			delay = Settings.progressRingDelay();
		} else {
			// Only the steps ring's remaining time is checked. This class always starts all three
			// ring fills together.
			delay = ringSteps.remainingAnimationMillis();
			if (delay > 0) {
				// animation already in progress
				if (delayedAnimation != null) {
					// A queued fill that has not run yet is always replaced. One that has already
					// run is replaced only if any value moved by more than 0.01; otherwise nothing
					// new is posted.
					if (!delayedAnimation.started || delayedAnimation.isDifferent(floatSteps, floatSleep, floatGoal)) {
						delayedAnimation.cancel();
						postAnimationDelayed = true;
					}
				} else {
					postAnimationDelayed = true;
				}
			} else {
				if (justSynced) {
					ringSteps.animateProgress(floatSteps);
					ringSleep.animateProgress(floatSleep);
					ringGoal.animateProgress(floatGoal);

					if (delayedAnimation != null) {
						delayedAnimation.cancel();
					}
				} else {
					ringSteps.cancelAnimation();
					ringSleep.cancelAnimation();
					ringGoal.cancelAnimation();

					ringSteps.setProgress(floatSteps);
					ringSleep.setProgress(floatSleep);
					ringGoal.setProgress(floatGoal);

					if (delayedAnimation != null) {
						delayedAnimation.cancel();
					}
				}
			}
		}

		// Cleared on every branch, so a sync animates only the first refresh that follows it.
		justSynced = false;

		if (postAnimationDelayed) {
			delayedAnimation = new DelayedAnimationRunnable(floatSteps, floatSleep, floatGoal);
			// The delay counts from now. The new Handler posts to the calling thread, which is the
			// UI thread for both callers of updateAll.
			new Handler().postDelayed(delayedAnimation, delay);
		}

		TextView activityValueText = (TextView) root.findViewById(R.id.value_activity);
		activityValueText.setText(getString(R.string.general_percent_format, percentSteps));

		TextView sleepValueText = (TextView) root.findViewById(R.id.value_sleep);
		sleepValueText.setText(getString(R.string.general_percent_format, percentSleep));

		TextView goalsValueText = (TextView) root.findViewById(R.id.value_goals);
		goalsValueText.setText(getString(R.string.general_percent_format, percentGoal));

		// A second click zone takes its theme background once its value reaches 100%, and resource
		// 0 clears it below that.
		root.findViewById(R.id.activity_click_zone_2).setBackgroundResource(
				floatSteps >= 1.0f ? activityCompleteBackgroundId : 0);
		root.findViewById(R.id.sleep_click_zone_2).setBackgroundResource(
				floatSleep >= 1.0f ? sleepCompleteBackgroundId : 0);
		root.findViewById(R.id.goal_click_zone_2).setBackgroundResource(
				floatGoal >= 1.0f ? goalCompleteBackgroundId : 0);

		// Reuses the values computed above, so the center text needs no second database read.
		updateCenterText(daySteps, daySleepSecs, percentGoal);

		TextView lastSyncText = (TextView) root.findViewById(R.id.textViewLastSync);
		setLastSyncTimeColloquial(lastSyncText);
	}

	/**
	 * Repeats updateAll's queries and its integer arithmetic for the center text alone. The
	 * selection cycle calls it each time a new ring fades in.
	 */
	private void updateCenterText() {
		ABDatabase abdb = ABDatabase.database();
		ABUserConfig userRec = abdb.userConfig();
		ABGoal goalRec = userRec.goal();

		int goalSteps = goalRec.completedThreshold();
		int goalSleepSecs = goalRec.sleepSecs();

		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH) + 1;
		int day = cal.get(Calendar.DAY_OF_MONTH);

		ABActivitySummary record = abdb.activitySummaryForYearMonthDay(year, month, day, ABDefs.ABTimeMode.HOST_LOCAL);
		int daySteps = record.totalSteps();

		ABSleepSummary rec = abdb.sleepSummaryForYearMonthDay(year, month, day, ABDefs.ABTimeMode.HOST_LOCAL,
				ABDefs.ABNapInclusionType.YES);
		int daySleepSecs = rec.totalSleepTimeSecs();

		int percentSteps = 100 * daySteps / goalSteps;
		int percentSleep = 100 * daySleepSecs / goalSleepSecs;
		int percentGoal = (percentSteps + percentSleep) / 2;

		updateCenterText(daySteps, daySleepSecs, percentGoal);
	}

	private void updateCenterText(int daySteps, int daySleepSecs, int percentGoal) {
		TextView tv = progressRingCenterText;

		// NONE holds only until the first FADE_IN of the cycle. It shows the objectives label
		// instead of a figure.
		switch (animationManager.state()) {
			case STEPS:
				tv.setText(getString(R.string.home_activity_label) + "\n"
						+ NumberFormat.getInstance().format(daySteps) + "\n"
						+ getString(R.string.home_steps_selected_label));
				break;
			case SLEEP:
				tv.setText(getString(R.string.home_sleep_label) + "\n"
						+ Util.formatDurationSecondsAsHoursColonMinutes(daySleepSecs));
				break;
			case GOAL:
				tv.setText(getString(R.string.home_goals_label) + "\n"
						+ getString(R.string.general_percent_format, percentGoal));
				break;
			case NONE:
				tv.setText(R.string.home_large_rings_objectives_label);
				break;
			default:
				throw new AssertionError("Got unexpected state " + animationManager.state());
		}
	}

	/**
	 * Non-null while the update prompt is showing. It keeps a second prompt from opening and stops
	 * the first-resume review prompt.
	 */
	private AlertDialog firmwareUpdateDialog;

	/**
	 * Makes two passes over devices sorted by priority. The first opens the update screen for the
	 * first connected wireless device that needs it. If no prompt is open, the second asks about
	 * the first connected device FirmwareUpdate picks. At most one action happens per call. Band
	 * events also call this, so UI work is posted with runOnUiThread and needsMxu is checked again
	 * when the post runs.
	 */
	private void checkForAvailableFirmwareUpdatesAndNotifyUser() {
		ABDevice[] devices = ABDatabase.database().deviceListSortedBy(ABDefs.ABDeviceSortType.PRIORITY, true);
		for (ABDevice dev : devices) {
			if (dev instanceof ABWirelessDevice) {
				final ABWirelessDevice wd = (ABWirelessDevice) dev;

				if (wd.connected()) {
					// a connected device that needs an update goes straight to the update screen
					if (wd.needsMxu()) {
						getLatchedActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (wd.needsMxu()) {
									goToFirmwareUpdateScreen(wd);
								}
							}
						});
						// Returning here handles only the first matching device and skips the
						// prompt pass.
						return;
					}
				}
			}
		}

		if (firmwareUpdateDialog == null) {
			for (ABDevice dev : devices) {
				if (dev instanceof ABWirelessDevice) {
					final ABWirelessDevice wd = (ABWirelessDevice) dev;

					if (wd.connected()) {
						if (FirmwareUpdate.shouldWeBotherUserAboutUpdatingThisDevice(wd)) {
							getLatchedActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (wd.needsMxu()) {
										goToFirmwareUpdateScreen(wd);
									} else {
										// Details, Not now and cancel each record that the user
										// was asked about this device. Only the dismiss listener
										// frees the single-prompt slot.
										AlertDialog.Builder dialog = newDialogBuilder();
										dialog.setMessage(R.string.ota_update_available_message);
										dialog.setPositiveButton(R.string.ota_update_available_button_details,
												new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int whichButton) {
														goToFirmwareUpdateScreen(wd);
														FirmwareUpdate.botheredUserAboutUpdating(wd);
													}
												});
										dialog.setNegativeButton(R.string.ota_update_available_button_not_now,
												new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int whichButton) {
														FirmwareUpdate.botheredUserAboutUpdating(wd);
													}
												});
										dialog.setOnCancelListener(new OnCancelListener() {
											public void onCancel(DialogInterface dialog) {
												FirmwareUpdate.botheredUserAboutUpdating(wd);
											}
										});
										dialog.setOnDismissListener(new OnDismissListener() {
											@Override
											public void onDismiss(DialogInterface dialog) {
												firmwareUpdateDialog = null;
											}
										});
										firmwareUpdateDialog = dialog.show();
									}
								}
							});
							return;
						}
					}
				}
			}
		}
	}

	private void goToFirmwareUpdateScreen(ABWirelessDevice device) {
		FragmentManager fm = getFragmentManager();
		ScreenFirmwareUpdate.pushScreenIfNotExist(fm, device);
	}

	/**
	 * Set when the review prompt is shown. Its dismiss listener and onPause set it back to null.
	 */
	private AlertDialog reviewDialog;

	@SuppressLint("NewApi")
	private void checkAndMaybeDisplayReviewRequestDialog() {
		boolean doDialog = false;

		if (!Settings.getAskedForReview()) {
			int uniqSyncDaysReq = Config.getUniqueSyncDaysForReview();
			int minSyncDaysForAltTrigger = Config.getSyncDaysRequiredForReviewWhenUsingSleepRecordings();
			int minSleepsForAltTrigger = Config.getSleepRecordingsForReview();
			int minSleepDuration = Config.getSleepRecordingLengthRequiredForReviewInSeconds();

			if (Settings.uniqueSyncDays() > uniqSyncDaysReq && uniqSyncDaysReq != 0) {
				doDialog = true;
			}
			else if (Settings.uniqueSyncDays() > minSyncDaysForAltTrigger) {
				if (minSyncDaysForAltTrigger != 0) {
					if (minSleepsForAltTrigger != 0) {
						ABDatabase abdb =  ABDatabase.database();
						// and we've got enough long sleep recordings
						@SuppressWarnings("unused") long benchmarkStart = System.currentTimeMillis();
						int count = abdb.sleepRecordingCountOfMinimumDuration(minSleepDuration);
						@SuppressWarnings("unused") long benchmarkEnd = System.currentTimeMillis();

						if (count > minSleepsForAltTrigger) {
							doDialog = true;
						}
					}
				}
			}

			if (doDialog) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getLatchedActivity(), R.style.DialogTheme_Review);

				builder.setCancelable(true);
				// setView(int) exists from API 21 on. Older builds inflate the layout with the
				// builder's themed context so that the review dialog style applies.
				if (Build.VERSION.SDK_INT >= 21) {
					builder.setView(R.layout.popup_rate_feedback);
				} else {
					// this inflater should come from the dialog context
					LayoutInflater inflater = (LayoutInflater) builder.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View v = inflater.inflate(R.layout.popup_rate_feedback, null);
					builder.setView(v);
				}

				// Every close path inside the dialog calls cancel(), as do the system back key and
				// outside touches, so all of them record that the user was asked.
				builder.setOnCancelListener(new OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Settings.setAskedForReview();
					}
				});

				builder.setOnDismissListener(new OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						reviewDialog = null;
					}
				});

				// The view lookups run after show(), once the dialog has built its content.
				reviewDialog = builder.show();

				reviewDialog.findViewById(R.id.skip_this).setOnClickListener(reviewDialogClickListener);
				reviewDialog.findViewById(R.id.enjoy_this).setOnClickListener(reviewDialogClickListener);
				reviewDialog.findViewById(R.id.disenjoy_this).setOnClickListener(reviewDialogClickListener);

				reviewDialog.findViewById(R.id.buttonClose).setOnClickListener(reviewDialogClickListener);
				reviewDialog.findViewById(R.id.buttonBack).setOnClickListener(reviewDialogClickListener);
				reviewDialog.findViewById(R.id.app_store_button).setOnClickListener(reviewDialogClickListener);

				reviewDialog.findViewById(R.id.buttonClose_b).setOnClickListener(reviewDialogClickListener);
				reviewDialog.findViewById(R.id.buttonBack_b).setOnClickListener(reviewDialogClickListener);
				reviewDialog.findViewById(R.id.support_contact_button).setOnClickListener(reviewDialogClickListener);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// A zone click puts a detail screen into the middle container and adds it to the back
		// stack, so back returns home. A click on the ring container only advances the highlight
		// and creates no fragment.
		Fragment fragment = null;
		switch (v.getId()) {
			case R.id.activity_click_zone_1:
			case R.id.activity_click_zone_2:
				fragment = new ScreenActivity();
				break;
			case R.id.sleep_click_zone_1:
			case R.id.sleep_click_zone_2:
				fragment = new ScreenSleep();
				break;
			case R.id.goal_click_zone_1:
			case R.id.goal_click_zone_2:
				fragment = new ScreenSmartCoachMonitor();
				break;
			case R.id.progress_ring_container:
				animationManager.userClicked();
				break;
		}

		if (fragment != null) {
			FragmentManager fm = getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.replace(R.id.fragment_middle, fragment);
			ft.addToBackStack(null);
			ft.commit();
		}
	}

	/**
	 * The dialog has three pages inside one layout: question, happy and sad. Clicks toggle their
	 * visibility, and each page has its own close and back buttons.
	 */
	private OnClickListener reviewDialogClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.skip_this:
				case R.id.buttonClose:
				case R.id.buttonClose_b:
					// they skipped - just close the dialog
					reviewDialog.cancel();
					break;
				case R.id.enjoy_this:
					// they enjoy!
					reviewDialog.findViewById(R.id.question_container).setVisibility(View.GONE);
					reviewDialog.findViewById(R.id.happy_container).setVisibility(View.VISIBLE);
					reviewDialog.findViewById(R.id.sad_container).setVisibility(View.GONE);
					break;
				case R.id.disenjoy_this:
					// they're ticked off
					reviewDialog.findViewById(R.id.question_container).setVisibility(View.GONE);
					reviewDialog.findViewById(R.id.happy_container).setVisibility(View.GONE);
					reviewDialog.findViewById(R.id.sad_container).setVisibility(View.VISIBLE);
					break;
				case R.id.buttonBack: // back button from happy
				case R.id.buttonBack_b: // back button from sad
					// show the question page again
					reviewDialog.findViewById(R.id.question_container).setVisibility(View.VISIBLE);
					reviewDialog.findViewById(R.id.happy_container).setVisibility(View.GONE);
					reviewDialog.findViewById(R.id.sad_container).setVisibility(View.GONE);
					break;
				case R.id.app_store_button:
					Context context = getLatchedActivity();
					if (context != null) {
						// they clicked yes, go to the playstore
						reviewDialog.cancel();

						Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
						Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

						// The store page opens as a separate task document and is kept out of
						// history. If no app handles the store URI, the app's store web page opens
						// instead.
						goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
								| Intent.FLAG_ACTIVITY_MULTIPLE_TASK
								| Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
						try {
							startActivity(goToMarket);
						} catch (ActivityNotFoundException e) {
							uri = Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName());
							startActivity(new Intent(Intent.ACTION_VIEW, uri));
						}
					}
					break;
				case R.id.support_contact_button:
					// they clicked contact us
					reviewDialog.cancel();

					showScreen(new ScreenSendFeedback());
					break;
			}
		}
	};

	/**
	 * One shared instance is posted from both bandEvent and onNewData.
	 */
	private final Runnable updateAllRunnable = new Runnable() {
		@Override
		public void run() {
			// posted from a band event: the screen may have gone (an activity recreate) before it runs
			if (isAdded())
				updateAll();
		}
	};

	@Override
	public void bandEvent(ABBandEvent event) {
		Activity latchedActivity = getLatchedActivity();
		switch (event.event) {
			case SYNC_END_OK:
			case SYNC_END_FAIL:
				justSynced = true;
				if (latchedActivity != null) {
					latchedActivity.runOnUiThread(updateAllRunnable);
				}
				break;
			case CONNECTED:
			case SYNC_USER_CONFIG_SENT:
				checkForAvailableFirmwareUpdatesAndNotifyUser();
				break;
			default:
				break;
		}
	}

	/*
	 * implement ScreenTip
	 * update all home
	 */
	@Override
	protected void onNewData() {
		// Reuses the same refresh that a sync uses, on the UI thread, and only while an activity
		// is latched.
		Activity activity = getLatchedActivity();
		if (activity != null) {
			activity.runOnUiThread(updateAllRunnable);
		}
	}

	/**
	 * A ring fill that runs later. cancel is checked only once, when run starts. started tells
	 * updateAll whether the fill has already gone.
	 */
	private class DelayedAnimationRunnable implements Runnable {
		boolean started;
		boolean cancel;

		final float floatSteps;
		final float floatSleep;
		final float floatGoal;

		private DelayedAnimationRunnable(float floatSteps, float floatSleep, float floatGoal) {
			this.started = false;
			this.cancel = false;
			this.floatSteps = floatSteps;
			this.floatSleep = floatSleep;
			this.floatGoal = floatGoal;
		}

		@Override
		public synchronized void run() {
			started = true;

			if (!cancel) {
				ringSteps.animateProgress(floatSteps);
				ringSleep.animateProgress(floatSleep);
				ringGoal.animateProgress(floatGoal);
			}
		}

		/**
		 * Each ring has a tolerance of 0.01. For example, 0.750 and 0.755 count as the same, while
		 * 0.750 and 0.765 do not.
		 */
		public boolean isDifferent(float floatSteps, float floatSleep, float floatGoal) {
			return Math.abs(floatSteps - this.floatSteps) > 0.01f || Math.abs(floatSleep - this.floatSleep) > 0.01f
					|| Math.abs(floatGoal - this.floatGoal) > 0.01f;
		}

		public void cancel() {
			cancel = true;
		}
	}

	private SelectionAnimationManager animationManager = new SelectionAnimationManager();
	/**
	 * The cycle goes STEPS, SLEEP, GOAL and back to STEPS. NONE is only the starting state.
	 */
	private enum State {
		NONE, STEPS, SLEEP, GOAL;

		private State next() {
			switch (this) {
				case STEPS:
					return SLEEP;
				case SLEEP:
					return GOAL;
				case GOAL:
					return STEPS;
				case NONE:
					return STEPS;
				default:
					return null;
			}
		}
	}

	/**
	 * The phases loop FADE_IN, FULL, FADE_OUT, EMPTY. The first step starts from FULL, so it fades
	 * out with no ring selected and then fades the steps ring in.
	 */
	private enum Phase {
		FADE_IN, FULL, FADE_OUT, EMPTY;

		private Phase next() {
			switch (this) {
				case FADE_IN:
					return FULL;
				case FULL:
					return FADE_OUT;
				case FADE_OUT:
					return EMPTY;
				case EMPTY:
					return FADE_IN;
				default:
					return null;
			}
		}
	}

	/**
	 * Trace: FADE_IN fades the selected ring and the text in. When the text fade ends, FULL waits
	 * 1250 ms. FADE_OUT fades both out. When that ends, EMPTY posts a step at once, and FADE_IN
	 * moves to the next ring. Every step runs on the UI thread.
	 */
	private class SelectionAnimationManager implements AnimatorListener {
		/**
		 * Durations are in milliseconds. The three fade times are picked by how many clicks are
		 * pending.
		 */
		private static final int FADE_TIME_LONG = 750;
		private static final int FADE_TIME_SHORT = 250;
		private static final int FADE_TIME_SHORTEST = 10;
		private static final int PAUSE_TIME_FULL = 1250;
		private static final int PAUSE_TIME_EMPTY = 0;

		/**
		 * Once clicks have been used up, the automatic cycle restarts after this wait, but only if
		 * cycling is enabled.
		 */
		private static final int RESUME_ANIMATING_DELAY = 3000;

		Runnable startAnimationRunnable = new Runnable() {
			@Override
			public void run() {
				startAnimating();
			}
		};

		private State state = State.NONE;
		private Phase phase = Phase.FULL;
		private ObjectAnimator textAnim;
		private boolean animating = false;
		/**
		 * Counts clicks not yet used up. Each pass through FULL uses one of them.
		 */
		private int userClicked = 0;
		/**
		 * Holds the most recently created step. Creating a new one cancels the previous, so only
		 * one posted step can act.
		 */
		private StepRunnable pendingStepRunnable;

		public State state() {
			return state;
		}

		/**
		 * Steps at once from the current phase, without waiting.
		 */
		public void startAnimating() {
			animating = true;
			step();
		}

		/**
		 * Cancels the pending step and the rings' selection animations, then restores the center
		 * text to full opacity.
		 */
		public void stopAnimating() {
			animating = false;
			if (pendingStepRunnable != null) {
				pendingStepRunnable.cancel();
			}
			ringSteps.cancelSelectedAnimation();
			ringSleep.cancelSelectedAnimation();
			ringGoal.cancelSelectedAnimation();
			if (textAnim != null) {
				textAnim.cancel();
				textAnim = null;
				progressRingCenterText.setAlpha(1.0f);
			}
		}

		/**
		 * A click during a fade is only counted and takes effect when the fade ends. During FULL
		 * or EMPTY the pending wait is cancelled and the cycle steps at once. Example: one click
		 * during FULL gives a 250 ms fade out, the next ring at 250 ms, then a 3000 ms pause
		 * before automatic cycling.
		 */
		public void userClicked() {
			userClicked++;

			if (phase == Phase.FULL || phase == Phase.EMPTY) {
				if (pendingStepRunnable != null) {
					pendingStepRunnable.cancel();
				}
				step();
			}
		}

		private void step() {
			// Does nothing while the fragment is detached. Because the phase does not advance
			// either, the chain simply stops.
			if (getActivity() != null) {
				boolean doAnAnimation = false;
				boolean animateToOn = false;

				phase = phase.next();

				switch (phase) {
					case FADE_IN:
						state = state.next();
						doAnAnimation = true;
						animateToOn = true;
						updateCenterText();
						break;
					case FULL:
						// With two or more clicks pending, the pause is cut to 10 ms so that
						// repeated clicks move quickly through the rings.
						if (userClicked > 0) {
							// a click will have usurped an animation
							userClicked--;
							if (userClicked > 0) {
								// iterate quickly and frequently as long as user is clicking
								// this should advance us from Full to Empty
								handler.postDelayed(new StepRunnable(), FADE_TIME_SHORTEST);
							} else {
								if (Settings.isHomeViewCycleEnabled()) {
									handler.postDelayed(startAnimationRunnable,
											RESUME_ANIMATING_DELAY);
								}
							}
						} else if (animating) {
							handler.postDelayed(new StepRunnable(), PAUSE_TIME_FULL);
						}
						break;
					case FADE_OUT:
						doAnAnimation = true;
						animateToOn = false;
						break;
					case EMPTY:
						// Hands the next step to the handler with zero delay instead of calling
						// step directly.
						handler.postDelayed(new StepRunnable(), PAUSE_TIME_EMPTY);
						break;
					default:
						break;
				}

				if (doAnAnimation) {
					ProgressRing ring = null;

					int duration;
					// Two or more pending clicks give 10 ms, one gives 250 ms, and none gives 750
					// ms.
					if (userClicked > 1) {
						duration = FADE_TIME_SHORTEST;
					} else if (userClicked > 0) {
						duration = FADE_TIME_SHORT;
					} else {
						duration = FADE_TIME_LONG;
					}

					switch (state) {
						case STEPS:
							ring = ringSteps;
							break;
						case SLEEP:
							ring = ringSleep;
							break;
						case GOAL:
							ring = ringGoal;
							break;
						default:
							// this would be none - so ring is null
							break;
					}

					if (ring != null) {
						ring.animateSelected(animateToOn, duration);
					}

					// The text fade is paired with the ring fade, and its end drives the next
					// step. onAnimationEnd removes the listener, so each animator triggers only
					// one step.
					textAnim = ObjectAnimator.ofFloat(progressRingCenterText, "alpha", animateToOn ? 1f : 0f);
					textAnim.setDuration(duration);
					textAnim.start();
					textAnim.addListener(this);
				}
			}
		}

		/** Used to stop runnable before execution if animating is stopped **/
		private class StepRunnable implements Runnable {
			private boolean cancelled;

			public StepRunnable() {
				if (pendingStepRunnable != null) {
					pendingStepRunnable.cancel();
				}
				pendingStepRunnable = this;
			}

			private void cancel() {
				cancelled = true;
			}

			@Override
			public void run() {
				if (!cancelled) {
					step();
				}
			}
		}

		/*
		 * TextView animation listeners
		 */
		@Override
		public void onAnimationCancel(Animator animation) {
		}

		/**
		 * Moves FADE_IN on to FULL and FADE_OUT on to EMPTY.
		 */
		@Override
		public void onAnimationEnd(Animator animation) {
			animation.removeListener(this);
			step();
		}

		@Override
		public void onAnimationRepeat(Animator animation) {
		}

		@Override
		public void onAnimationStart(Animator animation) {
		}
	}
}
