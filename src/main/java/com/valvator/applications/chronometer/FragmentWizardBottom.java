/*
 * Bottom navigation bar for a wizard, with Back and Next buttons that defer to the hosting
 * WizardActivity and its current screen. onResume calls updateAll to reset the buttons and let the
 * current screen adjust Next. Clicks route Back to wizardBack and Next to the screen's
 * onWizardNext, and both do nothing when the host is not a WizardActivity.
 */
package com.valvator.applications.chronometer;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class FragmentWizardBottom extends Fragment implements View.OnClickListener
{
	Button buttonBack;
	Button buttonSkip;
	Button buttonCreate;
	Button buttonNext;
	Button buttonFinish;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View root = inflater.inflate(R.layout.fragment_bottom_intro, container, false);

		buttonBack = (Button)root.findViewById(R.id.button_back);
		buttonBack.setOnClickListener(this);
		buttonNext = (Button)root.findViewById(R.id.button_next);
		buttonNext.setOnClickListener(this);

		return root;
	}

	private FragmentActivity latchedActivity;
	/**
	 * Returns the current activity or, once detached, the last non-null one seen.
	 */
	public FragmentActivity getLatchedActivity()
	{
		FragmentActivity current = getActivity();
		if (current != null)
		{
			latchedActivity = current;
		}
		return latchedActivity;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		updateAll();
	}

	/**
	 * Back is hidden on the first screen; Next is restored to its default text, visibility,
	 * enabled state and listener before setupWizardNextButton runs, so changes made by a previous
	 * screen don't carry over.
	 */
	public void updateAll()
	{
		Activity parentActivity = getLatchedActivity();
		if ((parentActivity != null) && (parentActivity instanceof WizardActivity))
		{
			WizardActivity activity = (WizardActivity)parentActivity;
			if (activity.isFirst())
			{
				buttonBack.setVisibility(View.INVISIBLE);
			}
			else
			{
				buttonBack.setVisibility(View.VISIBLE);
			}

			buttonNext.setText(R.string.intro_button_next);
			buttonNext.setVisibility(View.VISIBLE);
			buttonNext.setEnabled(true);
			buttonNext.setOnClickListener(this);
			activity.getCurrentScreen().setupWizardNextButton(buttonNext);

		}
	}

	@Override
	public void onClick(View v)
	{
		Activity parentActivity = getLatchedActivity();
		if ((parentActivity != null) && (parentActivity instanceof WizardActivity))
		{
			WizardActivity activity = (WizardActivity)parentActivity;
			int clickedId = v.getId();
			if (clickedId == R.id.button_back)
			{
				activity.wizardBack();
			}
			else if (clickedId == R.id.button_next)
			{
				// The current screen, not the activity, handles Next, so each screen decides
				// whether and how to advance.
				activity.getCurrentScreen().onWizardNext();
			}
		}
	}
}
