/*
 * Runs a setup wizard as a stack of screen fragments, showing the top one above a shared bottom
 * fragment. onCreate starts the stack with the account-choice screen and installs both fragments,
 * and pushScreen adds and shows further screens. Back navigation first offers the request to the
 * current screen and pops only when the screen declines it. wizardDone marks the wizard finished
 * in Settings, launches the next activity and closes this one.
 */
package com.valvator.applications.chronometer;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;

import java.util.Stack;

public class WizardActivity extends ActivityBase
{
    private Stack<ScreenWizardBase> screenStack = new Stack<ScreenWizardBase>();
    private FragmentWizardBottom bottomFragment = new FragmentWizardBottom();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Settings.applyTheme(this);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_container);
        findViewById(R.id.popup_press_button_to_connect_container).setVisibility(View.GONE);

        screenStack.push(new ScreenAccountChoose());

        FragmentManager      fm = getSupportFragmentManager();
        FragmentTransaction  ft = fm.beginTransaction();
        ft.replace(R.id.fragment_top_middle, getCurrentScreen());
        ft.replace(R.id.fragment_bottom, bottomFragment);
        ft.commit();

        bottomFragment.updateAll();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    final void wizardBack()
    {
        // A screen that returns true has handled back itself, so the stack is left as is.
        boolean       eaten = getCurrentScreen().onWizardBack();

        if (!eaten)
        {
            // Popping the last screen would leave nothing to show, so this throws AssertionError;
            // onBackPressed sends the system back instead whenever only one screen remains.
            if (screenStack.size() <= 1)
                throw new AssertionError();

            screenStack.pop();
            showScreen(getCurrentScreen());
        }

        bottomFragment.updateAll();
    }

    public void wizardDone()
    {
        Settings.setWizardDone();
        ChronometerApplication.launchAppropriateActivity(this);
        finish();
    }

    public boolean isFirst()
    {
        return screenStack.size() == 1;
    }

    /**
     * Only the top fragment is replaced here; the bottom fragment is not refreshed, so callers use
     * updateBottom when its buttons need to change.
     */
    public void pushScreen(ScreenWizardBase screen)
    {
        screenStack.push(screen);
        showScreen(screen);
    }

    private void showScreen(ScreenWizardBase screen)
    {
        FragmentManager      fm = getSupportFragmentManager();
        FragmentTransaction  ft = fm.beginTransaction();
        ft.replace(R.id.fragment_top_middle, screen);
        ft.commit();
    }

    @Override
    public void onBackPressed()
    {
        if (isFirst())
            super.onBackPressed();
        else
            wizardBack();
    }

    public ScreenWizardBase getCurrentScreen()
    {
        return(ScreenWizardBase)screenStack.peek();
    }

    public void updateBottom()
    {
        bottomFragment.updateAll();
    }

    public Button getNextButton()
    {
        return bottomFragment.buttonNext;
    }
}
