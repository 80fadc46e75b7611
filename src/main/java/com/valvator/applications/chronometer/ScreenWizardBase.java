/*
 * Adds wizard awareness to ScreenBase. When the hosting activity is a WizardActivity, showing,
 * finishing and bottom-bar updates go to its stack methods. Otherwise they fall back to
 * ScreenBase's normal handling.
 */
package com.valvator.applications.chronometer;

import android.app.Activity;
import android.widget.Button;

public abstract class ScreenWizardBase extends ScreenBase {
	/**
	 * The base version throws, so only a subclass that overrides it can handle a next press.
	 */
	public void onWizardNext() { throw new AssertionError(); }
	public void setupWizardNextButton(Button next) {}
	public boolean onWizardBack() { return false; }
	
	public boolean isWizardChild() {
		final Activity parentActivity = getLatchedActivity();
		return parentActivity instanceof WizardActivity;
	}

	@Override
	public void showScreen(ScreenBase screen) {
		if(isWizardChild()) ((WizardActivity)getLatchedActivity()).pushScreen((ScreenWizardBase) screen);
		else super.showScreen(screen);
	}

	public void finishWizard() {
		if(isWizardChild()) ((WizardActivity)getLatchedActivity()).wizardDone();
	}

	public void updateBottom() {
		if(isWizardChild()) ((WizardActivity)getLatchedActivity()).updateBottom();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Refreshes the wizard's bottom bar each time the screen returns to the foreground.
		updateBottom();
	}
	
	@Override
	public void finish() {
		if(isWizardChild()) ((WizardActivity)getLatchedActivity()).wizardBack();
		else super.finish();
	}
}
