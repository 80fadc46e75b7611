/*
 * Lists every paired watch in priority order, each row showing its brand, model image and a
 * spinner while it syncs. updateAll rebuilds the adapter from the database on resume and on new
 * data. Sync events only call notifyDataSetChanged, so rows redraw their spinner from each
 * device's syncing() state without reloading the list. Tapping a row pushes ScreenBandDetails with
 * that watch's serial and "nested" set, so its "view all" button returns here.
 */
package com.valvator.applications.chronometer;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telnonex.activeband.ABBandEvent;
import com.telnonex.activeband.ABBandEventListener;
import com.telnonex.activeband.ABDatabase;
import com.telnonex.activeband.ABDefs;
import com.telnonex.activeband.ABDevice;
import com.telnonex.activeband.ABWirelessDevice;

import java.util.ArrayList;

public class ScreenBandList extends ScreenBase implements ABBandEventListener, View.OnClickListener, AdapterView.OnItemClickListener {

	private WirelessDeviceAdapter adapter;

	private ListView list;

	private final static String kMe = "ScreenBandList";

	/** Called when the fragment is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	private View root;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.screen_band_list, container, false);

        // The fragment itself handles row taps through onItemClick.
        list = (ListView)root.findViewById(R.id.list);
        list.setOnItemClickListener(this);

        return root;
    }

	@Override
	public void onResume() {
		super.onResume();
		// Band events are received only between onResume and onPause.
		CentralListener.addBandEventListener(this);
		
		setTitle(getString(R.string.band_list_title));
		
		updateAll();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		CentralListener.removeBandEventListener(this);
	}
	
	private void updateAll() {
		ABDatabase abdb = ABDatabase.database();
		// Same priority order as the details screen, so the primary watch is the first row.
		ABDevice[] devices = abdb.deviceListSortedBy(ABDefs.ABDeviceSortType.PRIORITY, true);

		ArrayList<ABWirelessDevice> items = new ArrayList<ABWirelessDevice>();
		for(ABDevice dev : devices) {
			// The cast assumes every stored device is wireless.
			items.add((ABWirelessDevice)dev);
		}

		// A new adapter is created on each refresh, replacing the old one, so onItemClick and the
		// sync runnable use the latest list.
		adapter = new WirelessDeviceAdapter(getLatchedActivity(), items);
		list.setAdapter(adapter);
	}


    //------------------------------------------------------------
    // MARK: - View.OnClickListener
    //------------------------------------------------------------

	@Override
	public void onClick(View v) {
		final Activity activity = getLatchedActivity();
		switch(v.getId()) {
		}
		
	}


	//------------------------------------------------------------
	// MARK: - List Adapter
	//------------------------------------------------------------

	public class WirelessDeviceAdapter extends ArrayAdapter<ABWirelessDevice> {

		public WirelessDeviceAdapter(Context context, ArrayList<ABWirelessDevice> items) {
			// The resource id is 0 because getView inflates list_item_watch itself, never using
			// ArrayAdapter's default layout.
			super(context, 0, items);
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			
			final LayoutInflater inflater = ScreenBandList.this.getLatchedActivity().getLayoutInflater();
			
			ABWirelessDevice device = (ABWirelessDevice) getItem(position);
			// Check if an existing view is being reused, otherwise inflate the view
			if (view == null) {
				view = inflater.inflate(R.layout.list_item_watch, parent, false);
			}
			
			int brandId = device.brandId();
			int modelId = device.modelId();

			Activity activity = getLatchedActivity();
			TextView modelNumberTextView =  (TextView) view.findViewById(R.id.settings_watch_model_name);
			ImageView watchImageView  = (ImageView) view.findViewById(R.id.settings_watch_model_image);
			ImageView brandImageView  = (ImageView) view.findViewById(R.id.settings_watch_brand_logo);

			ModelLookup.fillViewsForBrandAndModel(activity, brandId, modelId, watchImageView, brandImageView, modelNumberTextView);

			View syncSpinnerContainer = view.findViewById(R.id.sync_spinner_container);
			// GONE collapses the spinner space for rows that are not syncing.
			syncSpinnerContainer.setVisibility(device.syncing() ? View.VISIBLE : View.GONE);
			
			// Return the completed view to render on screen
			return view;
		}
	}

	@Override
	public void bandEvent(ABBandEvent event) {
		final Activity activity = getLatchedActivity();
		switch(event.event) {
		// A sync start or end only changes the spinner, so the list is redrawn rather than
		// rebuilt.
		case SYNC_START:
		case SYNC_END_OK:
		case SYNC_END_FAIL:
			if(activity != null) {
				activity.runOnUiThread(dataSetChangedRunnable);
			}
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView parent, View v, int position, long id) {
		Fragment frag = null;
		
		// Positions map directly onto the adapter's device list.
		ABWirelessDevice dev = adapter.getItem(position);
		if(dev != null) {
			frag = new ScreenBandDetails();
			Bundle bundle = new Bundle();
			// "serial" tells ScreenBandDetails which device to show. "nested" tells it that it was
			// opened from this list.
			bundle.putString("serial", dev.serialNumber());
			bundle.putBoolean("nested", true);
			frag.setArguments(bundle);
		}
		
		if(frag != null) {
            FragmentManager fm = getLatchedActivity().getSupportFragmentManager();
        	FragmentTransaction ft = fm.beginTransaction();
        	ft.replace(R.id.fragment_middle, frag);
            // Added to the back stack so Back returns to the list.
            ft.addToBackStack(null);
        	ft.commit();
		}
	}
	
	private final Runnable updateAllRunnable = new Runnable() {
		@Override
		public void run() {
			updateAll();
		}
	};
	
	private final Runnable dataSetChangedRunnable = new Runnable() {
		@Override
		public void run() {
			adapter.notifyDataSetChanged();
		}
	};

	@Override
	protected void onNewData() {
		Activity activity = getLatchedActivity();
		// Rebuilds the list on the UI thread only while the fragment has an activity.
		if(activity != null) activity.runOnUiThread(updateAllRunnable);
	}
	
}
