/*
 * Configures power-nap mode on top of the sleep-mode screen, using the power-nap recording type
 * and its own layout. onResume loads the default and maximum nap durations (in seconds) from the
 * stored user config, and two pickers let the user choose each from a fixed list of minute values.
 * verifyAndSet saves both durations and requests a delayed upload only when the default does not
 * exceed the maximum; the mode button is refused with a toast otherwise.
 */
package com.valvator.applications.chronometer;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import com.telnonex.activeband.ABDatabase;
import com.telnonex.activeband.ABDefs;
import com.telnonex.activeband.ABPowerNap;
import com.telnonex.activeband.ABUserConfig;

public class ScreenPowernapMode extends ScreenSleepMode {
	protected ABDefs.ABRecordingType getRecordingType() { return ABDefs.ABRecordingType.POWER_NAP; }
	protected int getLayoutId() { return R.layout.screen_powernap_mode; }
	private int sleepDuration;
	private int maxDuration;
	private TextView tvDuration;
	private TextView tvMaxDuration;
	private TextView tvValid;
	private TextView tvError;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);

        root.findViewById(R.id.buttonSetDuration).setOnClickListener(this);
        root.findViewById(R.id.buttonSetMaxDuration).setOnClickListener(this);
        tvDuration = (TextView)root.findViewById(R.id.duration_time);
		tvMaxDuration = (TextView)root.findViewById(R.id.max_duration_time);
		tvValid = (TextView)root.findViewById(R.id.textViewValid);
		tvError = (TextView)root.findViewById(R.id.textViewError);
		return root;
    }
    
    @Override
    public void onResume() {
    	super.onResume();
		setTitle(getString(R.string.watchmode_powernap));
		ABDatabase db = ABDatabase.database();
		ABUserConfig uc = db.userConfig();
	       ABPowerNap nap = uc.nap();
	       // Both durations are kept in seconds and only turned into minutes for display and for
	       // the pickers.
	       sleepDuration = nap.defaultDurationSecs();
	       maxDuration = nap.maxDurationSecs();
    	updateAll();
    }
    
    private void updateAll() {
    	// Integer division by 60 drops any seconds, e.g. 1500 shows as 25 and 90 shows as 1.
    	tvDuration.setText(String.format("%d", sleepDuration/60));
		tvMaxDuration.setText(String.format("%d", maxDuration/60));
		if (isValid()) {
			tvValid.setVisibility(View.VISIBLE);
			tvError.setVisibility(View.GONE);
		} else {
			tvValid.setVisibility(View.GONE);
			tvError.setVisibility(View.VISIBLE);
		}
    }
    
    @Override
    public void onClick(View v) {
    	if (v.getId() == R.id.buttonSetDuration) {
    		// Minute choices; the picker's value is an index into this array, not a minute count.
    		final int values[] = {10, 15, 20, 25, 30, 35, 40, 50, 60, 75, 90, 120};
    		final NumberPicker np = newNumberPicker(values, sleepDuration/60);
			newDialogBuilder()
				.setTitle(R.string.popup_title_powernap_duration)
				.setView(np)
				.setNegativeButton(R.string.general_button_cancel, null)
				.setPositiveButton(R.string.general_button_done, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Converts the chosen minutes to seconds, e.g. index 3 gives 25 minutes
						// and stores 1500.
						sleepDuration = values[np.getValue()] * 60;
						// The field keeps the new value even when it is invalid; verifyAndSet then
						// skips saving and updateAll shows the error.
						verifyAndSet();
					}
				})
				.show();
    	} else if (v.getId() == R.id.buttonSetMaxDuration) {
    		final int values[] = {10, 15, 20, 25, 30, 35, 40, 50, 60, 75, 90, 120};
    		final NumberPicker np = newNumberPicker(values, maxDuration/60);
			newDialogBuilder()
				.setTitle(R.string.popup_title_powernap_max_duration)
				.setView(np)
				.setNegativeButton(R.string.general_button_cancel, null)
				.setPositiveButton(R.string.general_button_done, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						maxDuration = values[np.getValue()] * 60;
						verifyAndSet();
					}
				})
				.show();
    	} else if (v.getId() == R.id.buttonMode) {
    		// Only lets the base class act on the mode button while default and maximum are
    		// consistent.
    		if (isValid()) {
    			super.onClick(v);
    		} else
    			Toast.makeText(getLatchedActivity(), R.string.set_watch_mode_powernap_invalid_durations, Toast.LENGTH_SHORT).show();
    	} else super.onClick(v);
    }
    
    private void verifyAndSet() {
		if (isValid()) {
			ABDatabase db = ABDatabase.database();
		       ABUserConfig uc = db.userConfig();
		       ABPowerNap nap = uc.nap();
		       nap.setDefaultDurationSecs(sleepDuration);
		       nap.setMaxDurationSecs(maxDuration);
		       // The changed nap object is put back into the user config and the config written to
		       // the database, which is how the change is persisted.
		       uc.setNap(nap);
			   db.setUserConfig(uc);
		       ServerSync.getInstance().triggerUploadDelayed();
		}

		updateAll();
    }
    private boolean isValid() {
		// Equal durations count as valid, e.g. 30 and 30 minutes.
		return sleepDuration <= maxDuration;
	}
}
