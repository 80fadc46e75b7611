/*
 * Shows a static screen by setting the screen8 layout as the activity's content when it is
 * created.
 */
package com.valvator.applications.chronometer;

import android.app.Activity;
import android.os.Bundle;

public class Screen8 extends Activity
{
    @Override public void onCreate ( final Bundle savedInstanceState )
    {
        super.onCreate ( savedInstanceState );
        setContentView ( R.layout.screen8 );
    }
}
