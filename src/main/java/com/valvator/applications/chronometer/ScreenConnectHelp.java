/*
 * Presents a swipeable set of help pages with a radio-button progress row, plus FAQ, support and
 * back actions that change with the host activity. pages and buttons are parallel arrays: page i
 * is the i-th child of the page container and its indicator is buttons[i]. showPage hides the
 * current page, moves pageNum, checks the matching radio button and shows the new page. In Main
 * the FAQ and support actions open in-app screens; elsewhere the FAQ launches ActivityWebview and
 * the back button closes the host activity.
 */
package com.valvator.applications.chronometer;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.telnonex.activeband.ABDatabase;
import com.telnonex.activeband.ABWirelessDevice;

public class ScreenConnectHelp extends ScreenBase implements View.OnClickListener {

	private ViewGroup pageContainer;
	private RadioGroup radioButtons;
	private ABWirelessDevice device;
	/**
	 * Index of the visible page in both arrays; it is 0 until a swipe changes it.
	 */
	private int pageNum = 0;
	private final int[] buttons = new int[] {
			R.id.radioButtonScreen1,
			R.id.radioButtonScreen2,
			R.id.radioButtonScreen3,
			R.id.radioButtonScreen5,
	};
	
	private final View[] pages = new View[buttons.length];

	void showPage(int page) {
		// Out-of-range requests are ignored, so swiping back on page 0 (showPage(-1)) or forward
		// on the last page (showPage(4)) does nothing.
		if (page < 0 || page >= buttons.length) return;

		// Hide old
		pages[pageNum].setVisibility(View.INVISIBLE);

		// Switch
		pageNum = page;
		radioButtons.check(buttons[pageNum]);

		// Show new
		pages[pageNum].setVisibility(View.VISIBLE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.screen_connect_help, container, false);


		radioButtons = (RadioGroup) root.findViewById(R.id.tutorial_progress_group);
		pageContainer = (ViewGroup) root.findViewById(R.id.tutorial_container);

		for (int resId : buttons) {
			// The indicators are made non-clickable, so only swipes change the page.
			root.findViewById(resId).setClickable(false);
		}

		// Takes the first four children of the container as pages, in layout order, and hides them
		// all so showPage can reveal just one.
		for (int i = 0; i < pages.length; ++i) {
			pages[i] = pageContainer.getChildAt(i);
			pages[i].setVisibility(View.INVISIBLE);
		}

		pageContainer.setOnTouchListener(new OnSwipeTouchListener(getLatchedActivity()) {
			// A left-to-right swipe goes back one page and a right-to-left swipe goes forward one.
			@Override public void onSwipeLeftToRight() {
				showPage(pageNum - 1);
			}

			@Override public void onSwipeRightToLeft() {
				showPage(pageNum + 1);
			}
		});
		pageContainer.setClickable(true);
		pageContainer.setFocusable(true);
		pageContainer.setFocusableInTouchMode(true);

		root.findViewById(R.id.buttonHelpFAQ).setOnClickListener(this);
		if (getLatchedActivity() instanceof Main) {
			root.findViewById(R.id.buttonContactSupport).setOnClickListener(this);
		} else {
			root.findViewById(R.id.buttonContactSupport).setVisibility(View.GONE);
			root.findViewById(R.id.layout_support_message).setVisibility(View.GONE);
		}
		View v = root.findViewById(R.id.buttonBack);
		if (getLatchedActivity() instanceof Main) {
			v.setVisibility(View.GONE);
		} else {
			v.setOnClickListener(this);
		}

		showPage(pageNum);
		return root;
	}

	@Override public void onClick(View v) {
		if (v.getId() == R.id.buttonContactSupport) {
			showScreen(new ScreenSendFeedback());
		} else if (v.getId() == R.id.buttonHelpFAQ) {
			Bundle bundle=this.getArguments();
			Log.d("bundle",  String.valueOf(bundle));

			// Only the watch details give a "serial"; without one (or its watch) the general FAQ opens.
			String serial = bundle == null ? null : bundle.getString("serial");


			ABDatabase abdb = ABDatabase.database();

			device = serial == null ? null : (ABWirelessDevice) abdb.deviceForSerial(serial);
			String[] urls;
			// A device whose hardwareVersion is 0x1f gets the getUrlsFAQ_STRAP list; any other
			// device, or none at all, gets the general FAQ.
			if(device!=null && device.hardwareVersion()==0x1f){
				urls = Config.getUrlsFAQ_STRAP(getLatchedActivity());

			}
			else{
				urls = Config.getUrlsFAQ(getLatchedActivity());
			}


			if (getLatchedActivity() instanceof Main) {
				Bundle b = new Bundle();
				b.putStringArray("urls", urls);
				showScreen(new ScreenWebview(), b);
			} else {
				Intent i = new Intent(getLatchedActivity(), ActivityWebview.class);
				i.putExtra("urls", urls);
				startActivity(i);
			}
		} else if (v.getId() == R.id.buttonBack) {
			// Inside Main only this screen is closed; in any other host the back button closes the
			// whole activity.
			if (getLatchedActivity() instanceof Main) {
				finish();
			}
			else {
				getLatchedActivity().finish();
			}
		}
	}
}
