/*
 * Lets the user set a daily step goal and a sleep goal by dragging circular dials, with a radio
 * group switching between the two panels. onResume loads the user config and its goal from the
 * database singleton. Dial drags and tab changes edit that in-memory goal and redraw through
 * updateAll. onPause writes the config back, asks for a delayed server upload and fails with an
 * AssertionError if the write did not return OK. In wizard mode, next and back move between the
 * two tabs before leaving the screen.
 */
package com.valvator.applications.chronometer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.telnonex.activeband.ABBandEvent;
import com.telnonex.activeband.ABBandEventListener;
import com.telnonex.activeband.ABDatabase;
import com.telnonex.activeband.ABDefs;
import com.telnonex.activeband.ABGoal;
import com.telnonex.activeband.ABUserConfig;

import java.text.NumberFormat;

public class ScreenGoals extends ScreenWizardBase implements ABBandEventListener, View.OnClickListener, RadioGroup.OnCheckedChangeListener, Dial.OnDialDragListener {
  private ABUserConfig userRec;
  private ABGoal goalRec;
  /**
   * True while the sleep panel is shown; it decides which container updateAll shows and how wizard
   * next and back behave.
   */
  private boolean settingSleepGoal;
  
  private View root;
  private RadioGroup radioGroup;
  private ViewGroup containerActivity;
  private ViewGroup containerSleep;
  private TextView stepsText;
  private TextView sleepText;
  private Dial stepsRing;
  private Dial sleepRing;
  
  private static final int STEPS_GOAL_MAX = 20000;
  private static final int STEPS_GOAL_INCREMENT = 500;
  /**
   * Sleep limits are in seconds: a 12-hour maximum (43200) adjusted in 30-minute (1800) steps.
   */
  private static final int SLEEP_GOAL_MAX = 12 * 60 * 60;
  private static final int SLEEP_GOAL_INCREMENT = 30 * 60;
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override 
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    root = inflater.inflate(R.layout.screen_goals, container, false);
    
    radioGroup = (RadioGroup) root.findViewById(R.id.picker);
    radioGroup.setOnCheckedChangeListener(this);
    
    containerActivity = (ViewGroup) root.findViewById(R.id.container_activity);
    containerSleep = (ViewGroup) root.findViewById(R.id.container_sleep);
    
    stepsText = (TextView) containerActivity.findViewById(R.id.activity_goal_data);
    stepsRing = (Dial)containerActivity.findViewById(R.id.steps_ring);
    stepsRing.setOnDialDragListener(this);
    
    sleepText = (TextView) containerSleep.findViewById(R.id.sleep_goal_data);
    sleepRing = (Dial)containerSleep.findViewById(R.id.sleep_ring);
    sleepRing.setOnDialDragListener(this);

    return root;
  }
  
  @Override
  public void onResume() {
    super.onResume();
    CentralListener.addBandEventListener(this);
    if (!isWizardChild()) {
      setTitle(getString(R.string.settings_goals));
    }
    
    ABDatabase abdb = ABDatabase.database();    // database singleton object    
    userRec = abdb.userConfig(); 
    // Dial edits change goalRec and are stored back into userRec with setGoal, so both must be
    // loaded before any drag arrives.
    goalRec = userRec.goal();
    
    updateAll();
  }
  
  @Override
  public void onPause() {
    super.onPause();
    CentralListener.removeBandEventListener(this);

    // Write the current state to the database
    ABDatabase abdb = ABDatabase.database();
    ABDefs.ABResult retval = abdb.setUserConfig(userRec);
    // The upload is requested before the result check, so it is triggered even when the write
    // fails.
    ServerSync.getInstance().triggerUploadDelayed();    
    if (retval != ABDefs.ABResult.OK) {
      throw new AssertionError("Got bad return code " + retval);
    }
  }
  
  public void updateAll() {
    updateBottom();
    
    if (isWizardChild()) {
      containerActivity.findViewById(R.id.set_goal_explanation).setVisibility(View.VISIBLE);
      containerSleep.findViewById(R.id.set_goal_explanation).setVisibility(View.VISIBLE);
    } else {
      containerActivity.findViewById(R.id.set_goal_explanation).setVisibility(View.GONE);
      containerSleep.findViewById(R.id.set_goal_explanation).setVisibility(View.GONE);
    }
    
    if (settingSleepGoal) {
      containerActivity.setVisibility(View.GONE);
      containerSleep.setVisibility(View.VISIBLE);
    } else {
      containerActivity.setVisibility(View.VISIBLE);
      containerSleep.setVisibility(View.GONE);
    }
    
    int goalSteps = goalRec.completedThreshold();
    int goalSleepSecs = goalRec.sleepSecs();    
    
    // Converts seconds to fractional hours for display, e.g. 27000 seconds gives 7.5.
    double goalSleepHours = (double)goalSleepSecs / 3600.0;
    
    stepsText.setText(NumberFormat.getInstance().format(goalSteps));
    sleepText.setText(getString(R.string.goal_sleep_hours_format, goalSleepHours));
        
    // Dial position is goal over maximum, e.g. 10000 steps draws at 0.5.
    stepsRing.setProgress((float)goalSteps / (float)STEPS_GOAL_MAX);
    sleepRing.setProgress((float)goalSleepSecs / (float)SLEEP_GOAL_MAX);
  }

  @Override
  public void bandEvent(ABBandEvent bandEvent) {    
  }

  @Override
  public void onClick(View v) {    
    switch (v.getId()) {
    }
  }
  
  @Override
  public void onDialDrag(Dial dial, float progress) {
    int value;
    if (dial == stepsRing) {
      value = interpretProgress(progress, STEPS_GOAL_MAX, STEPS_GOAL_INCREMENT);
      // Drags below a tenth of the maximum (2000 steps) are ignored and leave the goal unchanged.
      if (value < STEPS_GOAL_MAX / 10) return;
    } else if (dial == sleepRing) {
      value = interpretProgress(progress, SLEEP_GOAL_MAX, SLEEP_GOAL_INCREMENT);
      // Sleep drags below a sixth of the maximum (7200 seconds, 2 hours) are ignored.
      if (value < SLEEP_GOAL_MAX / 6) return;
    } else {
      throw new AssertionError();
    }

    if (dial == stepsRing) {
      goalRec.setCompletedThreshold(value);
      goalRec.setType(ABDefs.ABGoalType.STEPS);
    } else {
      goalRec.setSleepSecs(value);
    }
    
    // The change is only in memory here; it reaches the database when onPause runs.
    userRec.setGoal(goalRec);
    
    if (!isAnyDeviceConnected()) {
      Settings.setShowToast(Settings.ConnectWatchToast.CWT_GOALS);
    }
    
    updateAll();
  }
  
  private int interpretProgress(float progress, int max, int increment) {
    // Adding half an increment and subtracting the remainder rounds to the nearest increment, e.g.
    // progress 0.33 on steps gives 6600 + 250 = 6850, minus 350 = 6500.
    int value = (int)(max * progress + (float)increment / 2.0f);
    value -= (value % increment);
    // A result of zero becomes the maximum, e.g. progress 0.01 on steps gives 450, which rounds to
    // 0 and becomes 20000.
    if (value == 0) value = max;
    return value;
  }

  @Override
  public void onCheckedChanged(RadioGroup group, int checkedId) {
    // Any id other than the two tab buttons raises an AssertionError.
    if (checkedId == R.id.button_activity) {
      settingSleepGoal = false;
    } else if (checkedId == R.id.button_sleep) {
      settingSleepGoal = true;
    } else {
      throw new AssertionError();
    }
    updateAll();    
  }
  
  @Override
  public void onWizardNext() {
    if (settingSleepGoal) {
      if (ScreenAccountChoose.skipAccount) {
        showScreen(new ScreenAcceptPolicy());    
      } else {
        showScreen(new ScreenAccountCreate());
      }
    } else {
      // Tapping next while on the activity page will move to the sleep
      // tab instead of going to the next screen.
      radioGroup.check(R.id.button_sleep);
    }
  }
  
  @Override
  public boolean onWizardBack() {
    if (settingSleepGoal) {
      // Tapping back while on the sleep page will move to the activity
      // tab instead of going to the previous screen.
      radioGroup.check(R.id.button_activity);
      // True reports that back was handled here by switching tabs.
      return true;
    } else {
      return false;
    }
  }
  
}
