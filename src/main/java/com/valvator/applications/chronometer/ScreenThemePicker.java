/*
 * Theme picker screen. An argument chooses between a debug and a release layout. Every Button in
 * the inflated view tree gets this screen as its click listener. Each button's String tag names a
 * theme, or matches the revert label to restore the primary device's theme. After a change the
 * back stack is popped to home and the activity is recreated so the new theme takes effect.
 */
package com.valvator.applications.chronometer;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

public class ScreenThemePicker extends ScreenBase
implements View.OnClickListener
{
    /**
     * Argument key for a boolean that selects the debug layout; a missing key or missing arguments
     * mean the release layout.
     */
    public static final String USE_DEBUG_LAYOUT = "USE_DEBUG_LAYOUT";

    private View root;
    private boolean useDebugLayout;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if(args != null)
            useDebugLayout = args.getBoolean(USE_DEBUG_LAYOUT, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState)
    {
        root = inflater.inflate(
            useDebugLayout ? R.layout.screen_theme_picker_debug : R.layout.screen_theme_picker_release, 
            container, false);

        walkViewsAndSetClickListener(root);
            
        return root;
    }
    
    /**
     * Depth-first walk of the view tree. Only Button leaves get the listener; ViewGroups are only
     * descended into.
     */
    private void walkViewsAndSetClickListener(View v)
    {
        if(v instanceof ViewGroup)
        {
            ViewGroup vg = (ViewGroup)v;
            int count = vg.getChildCount();
            
            for(int i=0; i<count; i++)
                walkViewsAndSetClickListener(vg.getChildAt(i));
        }
        else if(v instanceof Button)
            v.setOnClickListener(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        setTitle(getString(R.string.settings_brand_experience));
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    private void updateAll()
    {
        
    }

    @Override
    public void onClick(View v)
    {
        Object tagObj = v.getTag();
        // A tag that is not a String is treated as missing.
        String tag = (tagObj instanceof String ? (String)tagObj : null);
        
        if(tag == null)
        {
            Toast.makeText(getLatchedActivity(), "No tag set!", Toast.LENGTH_SHORT).show();
        }
        else if(tag.equals(getString(R.string.settings_brand_revert)))
        {
            Activity activity = getLatchedActivity();
            if(activity != null)
            {
                Util.setThemeForPrimaryDevice(activity);
                setTheme();
            }
        }
        else
        {
            // Any other tag is stored as the theme name.
            Settings.setTheme(tag);
            setTheme();
        }
    }
    
    /**
     * Pops back to home before recreating, so the rebuilt activity starts from the home screen in
     * the new theme.
     */
    private void setTheme()
    {
        FragmentManager fm = getFragmentManager();
        Util.popToHome(fm);

        getLatchedActivity().recreate();
    }
}
