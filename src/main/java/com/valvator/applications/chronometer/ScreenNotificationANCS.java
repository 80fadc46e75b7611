/*
 * Lists the notification sources that can be forwarded to a paired wearable and relays each
 * notification event to that device as a call or SMS alert. onCreateView checks
 * notification-listener access, starts NotificationService and registers StatusReceiver for local
 * broadcasts. It then builds one row for Messages, one for Calls and one per app package, sorts
 * them and inserts section headers. For each broadcast, StatusReceiver reads the per-row toggles
 * from the default SharedPreferences and, when the sender's toggle is on, starts an alert on the
 * device. If the device is disconnected it also stores a missed flag. The receiver is unregistered
 * in onDestroyView, and bandEvent opens the pairing screen after a band delete that was started
 * for adding.
 */
package com.valvator.applications.chronometer;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.telnonex.activeband.ABBandEvent;
import com.telnonex.activeband.ABBandEventListener;
import com.telnonex.activeband.ABWirelessDevice;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Implements ABBandEventListener so that CentralListener can deliver band events to bandEvent once
 * onResume has registered this fragment.
 */
public class ScreenNotificationANCS extends ScreenBase implements ABBandEventListener {
    /**
     * A single instance is kept so that the unregister calls in onCreateView and onDestroyView
     * remove exactly the receiver that was registered.
     */
    private StatusReceiver mMessageReceiver = new StatusReceiver();
    private View root;
    private int colorResourceIdOdd;
    private int colorResourceIdEven;
    private ListView list;
    /**
     * Checked and reset on BAND_DELETE_COMPLETE. When it is true at that moment, the screen
     * switches to ScreenPairing.
     */
    private boolean deletingForAdd;
    /**
     * Dismissed and set back to null on BAND_DELETE_COMPLETE, so null means no progress dialog is
     * showing.
     */
    private AlertDialog deleteProgressDialog;
    /**
     * Looked up again on every broadcast in StatusReceiver instead of being cached across events.
     */
    private ABWirelessDevice device;

    private static final String logTag = "ScreenSettings";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Settings here is the application's own class. For that reason the system secure settings
        // in onCreateView are reached through the fully qualified android.provider.Settings name.
        Settings.clearCWT();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.screen_notification_ancs, container, false);

        // The secure setting lists the enabled notification-listener components. It reads as null
        // when no listener has ever been enabled.
        String notificationListenerString = android.provider.Settings.Secure.getString(getContext().getContentResolver(), "enabled_notification_listeners");
    
        // The test is a substring match on the package name, so any enabled listener component
        // from this package counts as access being granted.
        if (notificationListenerString == null ||
        	!notificationListenerString.contains(getContext().getPackageName()))
        {
        	AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
            // The prompt does not block the rest of the method. The list is still built and the
            // service is still started while access is missing, and the prompt appears again each
            // time the view is created without access.
            builder1.setMessage("To receive notifications you must enable MMT-365 in your settings menu.");
            builder1.setCancelable(true);

            builder1.setPositiveButton(
                "Settings",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    	// Opens the system screen where the user grants notification-listener
                    	// access. Returning from it does not refresh this view.
                    	startActivity(new Intent(
                                "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
                    }
            });
            builder1.setNegativeButton(
                "Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
            });

            AlertDialog alert11 = builder1.create();
            alert11.show();
        }

    	Log.i("SERVICE", "START SERVIVE");
        // The service is started from the application context, so its lifetime is not tied to this
        // fragment's view.
        ChronometerApplication.getApplication().startService(
        		new Intent(ChronometerApplication.getApplication(), NotificationService.class));
        
        	// Unregistering first keeps one registration when the view is recreated.
        	// LocalBroadcastManager would otherwise deliver each broadcast once per registration
        	// and fire duplicate watch alerts.
        	LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
	        // Only broadcasts with this exact action reach StatusReceiver, so whatever sends the
	        // status must use the same action string.
	        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
	                  new IntentFilter("GPSLocationUpdates"));

        // Three status labels: defaults goes on the fixed Messages and Calls rows, installed on
        // apps found on the device, and supported on apps that are absent.
        String installed = getString(R.string.ancs_installed);
        String supported = getString(R.string.ancs_supported);
        String defaults =  getString(R.string.ancs_default);
        // The arrays appPackages, appNames and appIcons are parallel, and index i must refer to the
        // same app in all three. Each holds 15 entries. Adding, removing or reordering an entry in
        // one array without doing the same in the others pairs an icon or label with the wrong
        // package.
        String[] appPackages = {"com.whatsapp","com.google.android.gm",
        				"com.instagram.android","com.facebook.katana", 
           				"com.facebook.orca", "com.twitter.android","com.linkedin.android","com.spotify.music","com.google.android.apps.inbox","com.pinterest",
           				"com.snapchat.android","com.ubercab","com.tencent.mm","com.viber.voip","com.kakao.talk"};
        String[] appNames = {"WhatsApp","Gmail","Instagram","Facebook", 
        		"Facebook Messenger" , "Twitter","LinkedIn","Spotify Music",
        		"Inbox","Pinterest","Snapchat","Uber","WeChat","Viber","KakaoTalk"};
        int[] appIcons = new int[]{R.drawable.whatsapp,R.drawable.gmail,R.drawable.instagram,R.drawable.facebook,
        								R.drawable.facebook_messenger,R.drawable.twitter,R.drawable.linkedin,R.drawable.spotify,
        								R.drawable.inbox,R.drawable.pinterest,R.drawable.snapchat,R.drawable.uber,R.drawable.wechat,
        								R.drawable.viber,R.drawable.kakaotalk};
        String[] mobileArray = {"WhatsApp","Gmail","Instagram","Facebook", "Facebook Messenger" ,
            					"Twitter","LinkedIn","Spotify Music","Inbox","Pinterest","Snapchat",
            					"Uber","WeChat","Viber","KakaoTalk"};
        ArrayList<ListCell> items = new ArrayList<>();
        // Arguments are icon, title, status text, switch visibility, install-button flag as the
        // string "FALSE" or "TRUE", and package name. The fixed rows have no package, so they
        // never offer an install.
        items.add(new ListCell(R.drawable.messages, "Messages", defaults, Boolean.TRUE,"FALSE",""));
        items.add(new ListCell(R.drawable.calls, "Calls", defaults, Boolean.TRUE,"FALSE",""));

        // Apps that are present get the installed label, "FALSE" and an empty package. Absent apps
        // get the supported label, "TRUE" and their package name so the row can point to it. For
        // example, if com.viber.voip is missing, its row is (viber icon, "Viber", supported, TRUE,
        // "TRUE", "com.viber.voip").
        for(int i = 0; i < appPackages.length; i++)
        {
        	boolean isInstalled = isAppInstalled(appPackages[i]);
        	Log.i("num[i]",appPackages[i]);
        	Log.i("isInstalled",String.valueOf(isInstalled));
        	if (isInstalled)
        	{
        		items.add(new ListCell(appIcons[i], appNames[i],installed,Boolean.TRUE,"FALSE",""));
        	}
        	else
        	{
        		items.add(new ListCell(appIcons[i], appNames[i],supported,Boolean.TRUE,"TRUE",appPackages[i]));
        	}
        }
        ListView list = (ListView) root.findViewById(R.id.awesome_list);
        // Ordering comes from ListCell's compareTo. Each header row is inserted ahead of the first
        // item of its category.
        items = sortAndAddSections(items);

        ListAdapter adapter = new ListAdapter(getLatchedActivity(), items );
        list.setAdapter(adapter);

        return root;
    }
public void startservice()
{

}
/**
 * Scans every running service the ActivityManager reports and compares fully qualified class
 * names. It returns false when nothing matches, including when the list is empty.
 */
private boolean isServiceRunning(Class<?> serviceClass) {
    ActivityManager manager = (ActivityManager) getLatchedActivity().getSystemService(Context.ACTIVITY_SERVICE);
    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
        if (serviceClass.getName().equals(service.service.getClassName())) {
            return true;
        }
    }
    return false;
}

/**
 * Sorts itemList in place, so the caller's list is reordered too. It then returns a new list with
 * a header cell before each run of items that share a category. For example, items in categories
 * X, X, Y become [header X, X1, X2, header Y, Y1]. An empty input returns an empty list.
 */
private ArrayList<ListCell> sortAndAddSections(ArrayList<ListCell> itemList) {

    //First we sort the array
	ArrayList<ListCell> tempList = new ArrayList<>();

    Collections.sort(itemList);

    //Loops thru the list and add a section
    // before each sublist starts
    //i.e. A, B, C, D...
    String header = "";
    for (int i = 0; i < itemList.size(); i++)
    {
        // The category is compared by reference against the last header. Because header starts as
        // an empty string, the first item always opens a section.
        if (header != itemList.get(i).getCategory())
        {

            // The header copies the first item's icon, flags and package, uses the category as its
            // title and has no status text. setToSectionHeader then marks it so the adapter can
            // treat it as a header.
            ListCell sectionCell = new ListCell(
            		itemList.get(i).getIconResId(), 
            		itemList.get(i).getCategory(), 
            		null,
            		itemList.get(i).getShowSwitch(),
            		itemList.get(i).getShowInstall(),
            		itemList.get(i).getPackageName()
            		);
            sectionCell.setToSectionHeader();
            tempList.add(sectionCell);
            header = itemList.get(i).getCategory();
        }

         tempList.add(itemList.get(i));
    }

    return tempList;

}
    /**
     * Checks presence by asking PackageManager for the package's info. The returned PackageInfo is
     * discarded, and NameNotFoundException is the only signal that the package is absent.
     */
    private boolean isAppInstalled(String packageName) {
        PackageManager pm = getLatchedActivity().getPackageManager();
        boolean installed;
        try {
           pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
           installed = true;
        } catch (PackageManager.NameNotFoundException e) {
           installed = false;
        }
        return installed;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        setTitle(getString(R.string.notification_title));
        // Registers on every resume. onPause only calls super, so the listener is not removed
        // here.
        CentralListener.addBandEventListener(this);
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onDestroyView()
    {
        // Mirrors the registration in onCreateView. After this, broadcasts no longer reach the
        // receiver while the view is gone.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        super.onDestroyView();
    }

    /**
     * A non-static inner class, so it can write the fragment's device field and call getArguments.
     */
    public class StatusReceiver extends BroadcastReceiver {
    	
        @Override
        public void onReceive(Context context, Intent intent) {
        	final Bundle args = getArguments();
            // When no watch is found, the whole broadcast is dropped: no toast, no preference
            // reads and no alert.
            device = Util.whichWatchForMyWatch();
            if(device!=null)
        	{
	        	// The sender must always include a "Status" string, either "ring" or a package
	        	// name. A switch on a String needs a non-null value.
	        	String message = intent.getStringExtra("Status");
	            Bundle b = intent.getBundleExtra("Location");
	
	            // A toast shows the connection state for every broadcast, even when the toggles
	            // filter out the alert.
	            if (device.connected())
	            {
	            	Toast.makeText(context, "CONNECTED", Toast.LENGTH_SHORT).show();
	            }
	            else
	            {
	            	Toast.makeText(context, "NOT CONNECTED", Toast.LENGTH_SHORT).show();
	            }
	            // Both flags start false for each broadcast. They are set to true only when an
	            // alert is triggered while the device is disconnected.
	            Boolean ANCS_not_connected_missed_call = false;
	            Boolean ANCS_not_connected_missed_message = false;
	            Log.i("FOLK","FOLK");
	            Log.i("FOLKmsg",message);
	            //=========================================================
	            // Code for checking with sharedpreferances
	            //---------------------------------------------------------
	            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	            // The preference keys are the display labels from appNames, plus "Messages" and
	            // "Calls". Renaming a label without renaming its key here means the stored toggle
	            // for that row is no longer read, so the app falls back to false and its
	            // notifications stop.
	            Boolean pref_message = prefs.getBoolean("Messages",false);
	            Boolean pref_call = prefs.getBoolean("Calls",false);
	            Boolean pref_whatsapp = prefs.getBoolean("WhatsApp",false);
	            Boolean pref_gmail = prefs.getBoolean("Gmail",false);
	            Boolean pref_instagram = prefs.getBoolean("Instagram",false);
	            Boolean pref_facebook = prefs.getBoolean("Facebook",false);
	            Boolean pref_facebook_messenger = prefs.getBoolean("Facebook Messenger",false);
	            Boolean pref_twitter = prefs.getBoolean("Twitter",false);
	            Boolean pref_linkedin = prefs.getBoolean("LinkedIn",false);
	            Boolean pref_spotify = prefs.getBoolean("Spotify Music",false);
	            Boolean pref_inbox = prefs.getBoolean("Inbox",false);
	            Boolean pref_pinterest = prefs.getBoolean("Pinterest",false);
	            Boolean pref_snapchat = prefs.getBoolean("Snapchat",false);
	            Boolean pref_uber = prefs.getBoolean("Uber",false);
	            Boolean pref_wechat = prefs.getBoolean("WeChat",false);
	            Boolean pref_viber = prefs.getBoolean("Viber",false);
	            Boolean pref_kakaotalk = prefs.getBoolean("KakaoTalk",false);
	            // Writes each toggle's value to the log as a pair of lines, a label and then the
	            // boolean.
	            Log.i("TTESTT00","Message");
	            Log.i("TTESTT0",String.valueOf(pref_message));
	            Log.i("TTESTT00","Call");
	            Log.i("TTESTT0",String.valueOf(pref_call));
	            Log.i("TTESTT00","whatsapp");
	            Log.i("TTESTT0",String.valueOf(pref_whatsapp));
	            Log.i("TTESTT00","gmail");
	            Log.i("TTESTT0",String.valueOf(pref_gmail));
	            Log.i("TTESTT00","instagram");
	            Log.i("TTESTT0",String.valueOf(pref_instagram));
	            Log.i("TTESTT00","facebook");
	            Log.i("TTESTT0",String.valueOf(pref_facebook));
	            Log.i("TTESTT00","facebook_messenger");
	            Log.i("TTESTT0",String.valueOf(pref_facebook_messenger));
	            Log.i("TTESTT00","twitter");
	            Log.i("TTESTT0",String.valueOf(pref_twitter));
	            Log.i("TTESTT00","linkdin");
	            Log.i("TTESTT0",String.valueOf(pref_linkedin));
	            Log.i("TTESTT00","spotify");
	            Log.i("TTESTT0",String.valueOf(pref_spotify));
	            Log.i("TTESTT00","inbox");
	            Log.i("TTESTT0",String.valueOf(pref_inbox));
	            Log.i("TTESTT00","pinterest");
	            Log.i("TTESTT0",String.valueOf(pref_pinterest));
	            Log.i("TTESTT00","snapchat");
	            Log.i("TTESTT0",String.valueOf(pref_snapchat));
	            Log.i("TTESTT00","uber");
	            Log.i("TTESTT0",String.valueOf(pref_uber));
	            Log.i("TTESTT00","wechat");
	            Log.i("TTESTT0",String.valueOf(pref_wechat));
	            Log.i("TTESTT00","viber");
	            Log.i("TTESTT0",String.valueOf(pref_viber));
	            Log.i("TTESTT00","kakaotalk");
	            Log.i("TTESTT0",String.valueOf(pref_kakaotalk));
	            // The receiver maps the "Status" extra to a watch alert. "ring" starts a call
	            // alert. The SMS packages and every package in appPackages start an SMS alert, and only
	            // when that app's toggle is on. Any other value is ignored. A new app must be
	            // added here as well as to the arrays in onCreateView.
	            switch(message)
	            {
	            	// A call alert needs the Calls toggle. If the watch is disconnected,
	            	// "nc_missed_call" is committed as true before beginCallNotification is still
	            	// called. For example, with Calls on and the watch off, the flag is stored and
	            	// the call alert is attempted.
	            	case "ring":
	            		if(pref_call){
							if(!device.connected()){
								ANCS_not_connected_missed_call = true;
								// commit() writes synchronously on the receiver's thread. Nothing
								// in this class sets the flag back to false.
								prefs.edit().putBoolean("nc_missed_call", ANCS_not_connected_missed_call).commit();
							}
	            			device.beginCallNotification();
	            		}
	            		break;
	            	// Both SMS sources use the Messages toggle and the same alert path.
	            	case "com.google.android.apps.messaging":
		            	if(pref_message){
							if(!device.connected()){
								ANCS_not_connected_missed_message = true;
								prefs.edit().putBoolean("nc_missed_message", ANCS_not_connected_missed_message).commit();
							}
	            			device.beginSMSNotification();
	            		}
		                break;
	            	case "com.android.mms":
		            	if(pref_message){
							if(!device.connected()){
								ANCS_not_connected_missed_message = true;
								prefs.edit().putBoolean("nc_missed_message", ANCS_not_connected_missed_message).commit();
							}
	            			device.beginSMSNotification();
	            		}
		                break;
	            	// Each app case checks that app's own toggle but stores the same
	            	// "nc_missed_message" key. The stored flag therefore records that some message
	            	// was missed, not which app sent it. For example, if the WhatsApp toggle is on
	            	// while the watch is disconnected, nc_missed_message becomes true and
	            	// beginSMSNotification is called.
	            	case "com.whatsapp":
	            		if(pref_whatsapp){
	            			if(!device.connected()){
								ANCS_not_connected_missed_message = true;
								prefs.edit().putBoolean("nc_missed_message", ANCS_not_connected_missed_message).commit();
							}
	            			device.beginSMSNotification();
	            		}
	            		break;
	            	case "com.google.android.gm":
	            		if(pref_gmail){
	            			if(!device.connected()){
								ANCS_not_connected_missed_message = true;
								prefs.edit().putBoolean("nc_missed_message", ANCS_not_connected_missed_message).commit();
							}
	            			device.beginSMSNotification();
	            		}
	            		break;
	            	case "com.instagram.android":
	            		if(pref_instagram){
	            			if(!device.connected()){
								ANCS_not_connected_missed_message = true;
								prefs.edit().putBoolean("nc_missed_message", ANCS_not_connected_missed_message).commit();
							}
	            			device.beginSMSNotification();
	            		}
	            		break;
	            	case "com.facebook.katana":
	            		if(pref_facebook){
	            			if(!device.connected()){
								ANCS_not_connected_missed_message = true;
								prefs.edit().putBoolean("nc_missed_message", ANCS_not_connected_missed_message).commit();
							}
	            			device.beginSMSNotification();
	            		}
	            		break;
	            	case "com.facebook.orca":
	            		if(pref_facebook_messenger){
	            			if(!device.connected()){
								ANCS_not_connected_missed_message = true;
								prefs.edit().putBoolean("nc_missed_message", ANCS_not_connected_missed_message).commit();
							}
	            			device.beginSMSNotification();
	            		}
	            		break;
	            	case "com.twitter.android":
	            		if(pref_twitter){
	            			if(!device.connected()){
								ANCS_not_connected_missed_message = true;
								prefs.edit().putBoolean("nc_missed_message", ANCS_not_connected_missed_message).commit();
							}
	            			device.beginSMSNotification();
	            		}
	            		break;
	            	case "com.linkedin.android":
	            		if(pref_linkedin){
	            			if(!device.connected()){
								ANCS_not_connected_missed_message = true;
								prefs.edit().putBoolean("nc_missed_message", ANCS_not_connected_missed_message).commit();
							}
	            			device.beginSMSNotification();
	            		}
	            		break;
	            	case "com.spotify.music":
	            		if(pref_spotify){
	            			if(!device.connected()){
								ANCS_not_connected_missed_message = true;
								prefs.edit().putBoolean("nc_missed_message", ANCS_not_connected_missed_message).commit();
							}
	            			device.beginSMSNotification();
	            		}
	            		break;
	            	case "com.google.android.apps.inbox":
	            		if(pref_inbox){
	            			if(!device.connected()){
								ANCS_not_connected_missed_message = true;
								prefs.edit().putBoolean("nc_missed_message", ANCS_not_connected_missed_message).commit();
							}
	            			device.beginSMSNotification();
	            		}
	            		break;
	            	case "com.pinterest":
	            		if(pref_pinterest){
	            			if(!device.connected()){
								ANCS_not_connected_missed_message = true;
								prefs.edit().putBoolean("nc_missed_message", ANCS_not_connected_missed_message).commit();
							}
	            			device.beginSMSNotification();
	            		}
	            		break;
	            	case "com.snapchat.android":
	            		if(pref_snapchat){
	            			if(!device.connected()){
								ANCS_not_connected_missed_message = true;
								prefs.edit().putBoolean("nc_missed_message", ANCS_not_connected_missed_message).commit();
							}
	            			device.beginSMSNotification();
	            		}
	            		break;
	            	case "com.ubercab":
	            		if(pref_uber){
	            			if(!device.connected()){
								ANCS_not_connected_missed_message = true;
								prefs.edit().putBoolean("nc_missed_message", ANCS_not_connected_missed_message).commit();
							}
	            			device.beginSMSNotification();
	            		}
	            		break;
	            	case "com.tencent.mm":
	            		if(pref_wechat){
	            			if(!device.connected()){
								ANCS_not_connected_missed_message = true;
								prefs.edit().putBoolean("nc_missed_message", ANCS_not_connected_missed_message).commit();
							}
	            			device.beginSMSNotification();
	            		}
	            		break;
	            	case "com.viber.voip":
	            		if(pref_viber){
	            			if(!device.connected()){
								ANCS_not_connected_missed_message = true;
								prefs.edit().putBoolean("nc_missed_message", ANCS_not_connected_missed_message).commit();
							}
	            			device.beginSMSNotification();
	            		}
	            		break;
	            	case "com.kakao.talk":
	            		if(pref_kakaotalk){
	            			if(!device.connected()){
								ANCS_not_connected_missed_message = true;
								prefs.edit().putBoolean("nc_missed_message", ANCS_not_connected_missed_message).commit();
							}
	            			device.beginSMSNotification();
	            		}
	            		break;
	            	// Packages not listed above produce no alert, even if a preference with their
	            	// name exists.
	            	default:
	            		break;
	            }
        	}
        }
    }

    @Override
    public void bandEvent(ABBandEvent event) {
        final Activity latchedActivity = getLatchedActivity();
        switch (event.event) {

            case BAND_DELETE_COMPLETE:
                latchedActivity.runOnUiThread(new Runnable() {
                    public void run() {

                        // The null check lets a repeated completion event pass without dismissing
                        // a dialog twice.
                        if (deleteProgressDialog != null) {
                            deleteProgressDialog.dismiss();
                            deleteProgressDialog = null;
                        }

                        if (deletingForAdd) {
                            // The flag is cleared before navigating so a later delete completion
                            // does not open the pairing screen again.
                            deletingForAdd = false;
                            //noinspection UnnecessaryLocalVariable
                            Fragment fragment = new ScreenPairing();
                            int id = R.id.fragment_root;

                            FragmentManager fm = getFragmentManager();
                            FragmentTransaction ft = fm.beginTransaction();
                            // Replaces the content of fragment_root with ScreenPairing and passes
                            // the same container id to Util.hideHiddenFragments within the same
                            // transaction.
                            ft.replace(id, fragment);
                            Util.hideHiddenFragments(fm, ft, id);
                            // Adding to the back stack lets Back return from the pairing screen to
                            // this one.
                            ft.addToBackStack(null);
                            ft.commit();
                        }
                    }
                });
                break;

        }
    }

}
