/*
 * Shows a static screen by setting the screen6 layout as the activity's content when it is
 * created.
 */
package com.valvator.applications.chronometer;

import android.app.Activity;
import android.os.Bundle;

public class Screen6 extends Activity
{
    @Override public void onCreate ( final Bundle savedInstanceState )
    {
        super.onCreate ( savedInstanceState );
        setContentView ( R.layout.screen6 );
    }
}
