/*
 * Activity that sets the screen1 layout as its content and adds no behavior of its own.
 */
package com.valvator.applications.chronometer;

import android.app.Activity;
import android.os.Bundle;

public class Screen1 extends Activity {
  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.screen1);
  }
}
