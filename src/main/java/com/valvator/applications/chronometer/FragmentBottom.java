/*
 * Drives the bottom navigation bar, whose red dot shows when a firmware update is pending and
 * whose home, extras and brand icons swap the middle pane. Views are looked up in onCreateView,
 * then listeners are added in onResume and removed in onPause. Band events and ServerSync
 * callbacks do no view work themselves; they post Runnables to a Handler that is built in
 * onCreateView. Each icon's pushed screen is found again by the name of its back stack entry, so a
 * second tap can toggle it off.
 */
package com.valvator.applications.chronometer;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.telnonex.activeband.ABBandEvent;
import com.telnonex.activeband.ABBandEventListener;

/**
 * This is the icons and such at the bottom of the screen.
 */
public class FragmentBottom extends Fragment implements ABBandEventListener, View.OnClickListener {

    /*
     * BackStackEntry tags are how we know what we're popping -- where if we track
     * this by ids, we get really confused about the ordering and whatnot.
     */
    private static final String BACK_STACK_TAG_PUSHED_BY_SETTINGS_ICON = "PUSHED_BY_SETTINGS_ICON";
    /**
     * The extras and brand tags are also checked by popBackStackImmediate. The extras pop keeps
     * its own entry, while the brand pop also removes its own entry.
     */
    private static final String BACK_STACK_TAG_PUSHED_BY_EXTRAS_ICON = "PUSHED_BY_EXTRAS_ICON";
    private static final String BACK_STACK_TAG_PUSHED_BY_BRAND_ICON = "PUSHED_BY_BRAND_ICON";

    /**
     * Shown only while FirmwareUpdate reports that the current watch needs new firmware; set in
     * updateAll.
     */
    private View redDot;
    private TextView serverSyncStatus;

    private View root;

    private Handler handler;

    private CompoundButton extrasButton;
    private CompoundButton homeButton;

    /*
     * The last non-null activity, used when getActivity() returns null.
     */
    private FragmentActivity latchedActivity;

    /**
     * Must run before onResume and before any click or callback, since every handler here uses the
     * views and the Handler set in this method.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_bottom, container, false);

        {
            View v;
            v = root.findViewById(R.id.branding_icon);
            v.setOnClickListener(this);
            extrasButton = (CompoundButton) root.findViewById(R.id.extras_button);
            homeButton = (CompoundButton) root.findViewById(R.id.home_button);

            // The click zones and branding_icon share this listener, and onClick sorts them by
            // view id.
            root.findViewById(R.id.extras_click_zone).setOnClickListener(this);
            root.findViewById(R.id.brand_click_zone).setOnClickListener(this);
            root.findViewById(R.id.home_click_zone).setOnClickListener(this);
        }

        redDot = root.findViewById(R.id.settings_notifier);

        serverSyncStatus = (TextView) root.findViewById(R.id.server_sync_status);

        // Built on the thread that runs onCreateView, so work posted from other threads runs on
        // that thread's looper.
        handler = new Handler();

        return root;
    }

    /**
     * getActivity() can return null while the fragment is detached, so this keeps the last
     * non-null value. If none was ever seen, it still returns null.
     */
    public FragmentActivity getLatchedActivity() {
        FragmentActivity now = getActivity();
        if (now != null) {
            latchedActivity = now;
        }
        return latchedActivity;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Added here and removed in onPause, so events and sync callbacks reach this fragment only
        // while it is resumed.
        CentralListener.addBandEventListener(this);
        ServerSync.getInstance().addListener(syncListener);

        updateAll();
    }

    @Override
    public void onPause() {
        super.onPause();

        CentralListener.removeBandEventListener(this);
        ServerSync.getInstance().removeListener(syncListener);
    }

    private ServerSync.Listener syncListener = new ServerSync.Listener() {
        // Set by onError and cleared by onStart, so a failed transfer's onFinished posts neither
        // the "complete" text nor the refresh.
        private boolean wasError;

        @Override
        public void onStart(boolean isDownload) {
            serverSyncStatusString = "Started " + (isDownload ? "download" : "upload");
            wasError = false;

            handler.post(updateServerSyncStatusRunnable);
        }

        @Override
        public void onError(boolean isDownload) {
            serverSyncStatusString = (isDownload ? "Download" : "Upload") + " failed";
            wasError = true;

            handler.post(updateServerSyncStatusRunnable);
        }

        @Override
        public void onUploadProgress(int percent) {
            serverSyncStatusString = "Upload progress " + percent + "%";
            handler.post(updateServerSyncStatusRunnable);
        }

        @Override
        public void onDownloadProgress(int page) {
            serverSyncStatusString = "Download progress " + page + " / ?";
            // Each downloaded page triggers a full refresh, which also rechecks the red dot.
            handler.post(updateAllRunnable);
        }

        @Override
        public void onFinished(boolean isDownload) {
            if (!wasError) {
                serverSyncStatusString = (isDownload ? "Download" : "Upload") + " complete";
                handler.post(updateServerSyncStatusRunnable);
                if (isDownload) {
                    handler.post(updateAllRunnable);
                }
            }
        }
    };

    private final Runnable updateAllRunnable = new Runnable() {
        @Override
        public void run() {
            updateAll();
        }
    };

    private void updateAll() {
        // doesDeviceNeedUpdate returns false for a null device, so the dot stays hidden while no
        // watch is found.
        boolean showRedDot = FirmwareUpdate.doesDeviceNeedUpdate(Util.whichWatchForMyWatch());
        redDot.setVisibility(showRedDot ? View.VISIBLE : View.GONE);

        updateServerSyncStatus();
    }

    private final Runnable updateServerSyncStatusRunnable = new Runnable() {
        @Override
        public void run() {
            updateServerSyncStatus();
        }
    };

    private String serverSyncStatusString;

    /**
     * The status view is set to GONE on every call.
     */
    private void updateServerSyncStatus() {
        int vis = View.GONE;

        serverSyncStatus.setVisibility(vis);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.home_button:
            case R.id.home_click_zone: {
                FragmentManager fm = getFragmentManager();
                // popToHome clears the pushed screens, and then the home button is shown as
                // checked.
                Util.popToHome(fm);
                setHomeButtonChecked(true);
            }
            break;

            case R.id.extras_button:
                /* fall-thru */
            case R.id.extras_click_zone: {
                extrasButton.setChecked(true);

                FragmentManager fm = getFragmentManager();
                // With flags 0, the entries above the extras entry are popped and the entry itself
                // stays. This returns false when there is no such entry, or when it is already on
                // top and nothing sits above it.
                boolean popped = fm.popBackStackImmediate(BACK_STACK_TAG_PUSHED_BY_EXTRAS_ICON, 0);
                if (!popped) {
                    int count = fm.getBackStackEntryCount();
                    // If the extras entry is already on top, a repeat tap does nothing and the
                    // screen is not pushed again.
                    if (count > 0) {
                        FragmentManager.BackStackEntry bse = fm.getBackStackEntryAt(count - 1);
                        String cur = bse.getName();
                        if (BACK_STACK_TAG_PUSHED_BY_EXTRAS_ICON.equals(cur)) {
                            // they clicked us and we're just doing a toggle, they don't want
                            // us to do anything.
                            return;
                        }
                    }
                    Fragment f = new ScreenExtras();
                    // Clearing the stack first keeps at most one icon-pushed screen on it at a
                    // time.
                    Util.popToHome(fm);
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.replace(R.id.fragment_middle, f);
                    ft.addToBackStack(BACK_STACK_TAG_PUSHED_BY_EXTRAS_ICON);
                    ft.commit();
                }
            }
            break;

            case R.id.branding_icon:
                /* fall-thru */
            case R.id.brand_click_zone: {

                FragmentManager fm = getFragmentManager();
                // With the inclusive flag, an existing brand entry is popped along with everything
                // above it, so a second tap closes the web view.
                boolean popped = fm.popBackStackImmediate(BACK_STACK_TAG_PUSHED_BY_BRAND_ICON, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                if (!popped) {
                    TypedValue tv = new TypedValue();
                    // brand_url in the theme holds a Config key. For example, if
                    // Config.getString(key) returns null, the key text itself is loaded as the
                    // URL.
                    getLatchedActivity().getTheme().resolveAttribute(R.attr.brand_url, tv, true);
                    String key = tv.string.toString();
                    String url = Config.getString(key);
                    if (url == null) {
                        Log.d("FragmentBottom", "No config url found for key " + key + ", "
                                + "assuming that's a bare URL instead.  Please update the config"
                                + " & theme accordingly.");
                        url = key;
                    }
                    Bundle b = new Bundle();
                    b.putStringArray("urls", new String[]{url});
                    Fragment fr = new ScreenWebview();
                    fr.setArguments(b);
                    Util.popToHome(fm);
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.replace(R.id.fragment_middle, fr);
                    ft.addToBackStack(BACK_STACK_TAG_PUSHED_BY_BRAND_ICON);
                    ft.commit();
                }
            }
            break;
        }
    }

    @Override
    public void bandEvent(ABBandEvent event) {
        // Only connection changes and config syncs can change the watch's update status, so only
        // these refresh the red dot. All other events are ignored.
        switch (event.event) {
            case SYNC_USER_CONFIG_SENT:
            case CONNECTED:
            case DISCONNECTED:
                handler.post(updateAllRunnable);
                break;

            default:
                break;
        }
    }

    void setHomeButtonChecked(boolean d) {
        homeButton.setChecked(d);
    }

    /**
     * Unchecks only the extras button and leaves the back stack unchanged.
     */
    void forceExtrasButtonToUnchecked() {
        extrasButton.setChecked(false);
    }
}
