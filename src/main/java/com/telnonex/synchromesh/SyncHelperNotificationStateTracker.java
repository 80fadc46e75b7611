package com.telnonex.synchromesh;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;

import com.telnonex.activeband.ABDatabase;
import com.telnonex.activeband.ABDefs.ABAlarmDismissedCode;
import com.telnonex.activeband.ABDefs.ABBandEventCode;
import com.telnonex.activeband.ABDefs.ABBatteryState;
import com.telnonex.activeband.ABDefs.ABButtonPressType;
import com.telnonex.activeband.ABDefs.ABDeviceSortType;
import com.telnonex.activeband.ABDefs.ABGesture;
import com.telnonex.activeband.ABDefs.ABLiveStepData;
import com.telnonex.activeband.ABDefs.ABMarker;
import com.telnonex.activeband.ABDefs.ABRecordingType;
import com.telnonex.activeband.ABDevice;
import com.telnonex.support.ExecutorLoggingService;
import com.telnonex.support.Logger;
import com.telnonex.types.commandstatus.CommandStatus;
import com.telnonex.types.commandstatus.CommandStatusBandConfigData;
import com.telnonex.types.commandstatus.CommandStatusByteData;
import com.telnonex.types.commandstatus.CommandStatusIDs;
import com.telnonex.types.commandstatus.CommandStatusShortData;
import com.telnonex.types.commandstatus.CommandStatusStepData;
import com.telnonex.types.commandstatus.CommandStatusStepData2;

/**
 * Handle incoming band notifications for user application.
 *  <p>
 * This class receives notifications from the band when 
 * something asynchronous to the BLE interface or data has occured like
 * a gesture was detected or a user has pushed a button.
 * Internal  to the SDK this class should handle those notifications,
 * updating state for the band and hand off other notifications to the 
 * client  application via the {@link com.telnonex.synchromesh.SyncHelper} 
 * instance.
 */
public class SyncHelperNotificationStateTracker extends Application
{
	private static Context context;
	private static final Logger log = Logger.getLogger(SyncHelperNotificationStateTracker.class);
	
    private int currentNotificationID = 0;
    private final SyncHelper sh;
   
    private NotificationManager notificationManager;
    private String notificationTitle;
    private String notificationText;
    private Bitmap icon;
    private int combinedNotificationCounter;

    private NotificationCompat.Builder notificationBuilder;
    // Interface
    private EditText etMainNotificationTitle;
    private EditText etMainNotificationText;
    private Button btnMainSendSimpleNotification;
    private Button btnMainSendMinPriorityNotification;
    private Button btnMainSendMaxPriorityNotification;
    private Button btnMainSendExpandLayoutNotification;
    private Button btnMainSendCombinedNotification;
    private Button btnMainClearAllNotification;
 	private Button btnMainSendNotificationActionBtn;
    
    public SyncHelperNotificationStateTracker( SyncHelper syncHelper )
	{
		sh = syncHelper;
	}
	
	/**
	 * Called when a new Notification Status (ABBandEventCode) is received
	 * from the band.
	 */
	void receivedCmdStat(CommandStatus cmdStat)
	{  	
		// Routes each band notification by its numeric command status id; ids with no case are
		// silently ignored. Each case casts data to the payload type that id carries, so a
		// mismatched payload throws ClassCastException here.
		switch( cmdStat.id )
			{
			case CommandStatusIDs.NOTF_ID_ALERT_NOTIFICATION:
			{        
				dispatchAlert( ((CommandStatusByteData)cmdStat.data).byteValue );                   
			}
			break;


		case CommandStatusIDs.NOTF_ID_BATTERY_INFO:
			{        
				dispatchBattery( ((CommandStatusByteData)cmdStat.data).byteValue );                    
			}
			break;

		case CommandStatusIDs.NOTF_ID_BUTTON_PRESS:
			{        
				dispatchButtonPress( ((CommandStatusByteData)cmdStat.data).byteValue );                 
			}
			break;

		case CommandStatusIDs.NOTF_ID_SMART_ALARM_DISMISSED:
			{        
				dispatchAlarmDismissed( ((CommandStatusByteData)cmdStat.data).byteValue );                   
			}
			break;

		case CommandStatusIDs.NOTF_ID_RECORDING_STARTED:
			{        
				// The recording state is forced first so the live-step refresh and the client
				// event that follow see the new recording type.
				sh.forceUpdateRecordingInProgressRamBack( ABRecordingType.fromValue(((CommandStatusByteData)cmdStat.data).byteValue ) );
				// update the steps when recording starts and stops
				sh.updateLiveStepsRamBack();
				dispatchStartRecordingOfType( ((CommandStatusByteData)cmdStat.data).byteValue );
				// A sync follows every recording start or stop so the data recorded up to that
				// point is pulled from the band.
				sh.sync();
			}
			break;

		case CommandStatusIDs.NOTF_ID_RECORDING_STOPPED:
			{        
				// Both stop ids clear the recording state to NONE; they differ only in the
				// autostop flag passed on.
				sh.forceUpdateRecordingInProgressRamBack( ABRecordingType.NONE );
				// update the steps when recording starts and stops
				sh.updateLiveStepsRamBack();
				dispatchStopRecordingOfType( ((CommandStatusByteData)cmdStat.data).byteValue, false );
				sh.sync();
			}
			break;
		case CommandStatusIDs.NOTF_ID_RECORDING_AUTO_STOPPED:
			{
				sh.forceUpdateRecordingInProgressRamBack( ABRecordingType.NONE );
				// update the steps when recording starts and stops
				sh.updateLiveStepsRamBack();
				// True marks a stop the band performed on its own, as opposed to the one above.
				dispatchStopRecordingOfType( ((CommandStatusByteData)cmdStat.data).byteValue, true );
				sh.sync();
			}
			break;

		case CommandStatusIDs.NOTF_ID_WORKOUT_STEPS:
			{        
				dispatchLiveSteps((CommandStatusStepData)cmdStat.data);                 
			}
			break;
		case CommandStatusIDs.NOTF_ID_BAND_PARTIAL_MIN_STEP_CUM:
			{
				dispatchPartialMinuteSteps((CommandStatusStepData2)cmdStat.data);
			}
			break;

		case CommandStatusIDs.NOTF_ID_FATAL_ERROR_DETECTED:
			{
				dispatchFatalFault(((CommandStatusByteData)cmdStat.data).byteValue);
			}
			break;
		case CommandStatusIDs.NOTF_ID_BAND_CONFIGURATION:
			{
				dispatchBandConfig((CommandStatusBandConfigData)cmdStat.data);
			}
			break;
		case CommandStatusIDs.NOTF_ID_SYNC_ME_REQUEST:
			{
				sh.syncMePingArrived();
			}
			break;
		case CommandStatusIDs.NOTF_ID_DISCONNECT_AND_DISABLE:
			{
				// disable runs on the central executor rather than on this notification thread, so
				// this handler returns before the shutdown work runs.
				ExecutorLoggingService.getCentralExecutor().submit(new Runnable(){public void run(){sh.disable();}});
			}
			break;
		case CommandStatusIDs.NOTF_ID_BLE_CONNECTION_INTERVAL:
			{
				log.debug("Connection parameters have been set");
				sh.signalConnectionParametersChanged();
			    break;
			}
		case CommandStatusIDs.NOTF_ID_BAND_GESTURE_DETECT:
			{
		  
			    // Gesture payloads are a short value, unlike the byte payloads of the other ids.
			    dispatchGesture(((CommandStatusShortData)cmdStat.data).shortValue);
			    break;
			}

		default:
			break;
		}
	}
	
	/**
	 * Called when an unrecoverable (bad) state has been achieved.
	 */
	void uhOh()
	{
		sh.notifyBandEvent(ABBandEventCode.UNRECOVERABLE_CONNECT_ERROR);
	}
	
	private void dispatchGesture(int gesture)
	{
		sh.notifyBandEvent(ABBandEventCode.GESTURE_DETECT, ABGesture.fromValue(gesture));
	}
	
	/**
	 * Handle a smart, nap, snooze or get-active alarm notification
	 * from the band.
	 */
	private void dispatchAlert(int inValue)
	{
		ABDatabase abdb = ABDatabase.database();
         
		// Devices are sorted by priority, so index 0 is the highest-priority device; an empty list
		// means the loops below do nothing.
		ABDevice[] devices = abdb.deviceListSortedBy(ABDeviceSortType.PRIORITY, true);
 
				
		switch( ABMarker.fromValue( inValue ) )
		{
		case FULLPOWER_NAP_ALARM_TRIGGER:
			log.info("FULLPOWER_NAP_ALARM_TRIGGER", "FULLPOWER_NAP_ALARM_TRIGGER");
			sh.notifyBandEvent( ABBandEventCode.NAP_ALARM_FIRED);
			break; 
		case SMART_ALARM_TRIGGER:
			log.info("SMART_ALARM_TRIGGER", "SMART_ALARM_TRIGGER");
			sh.notifyBandEvent( ABBandEventCode.SMART_ALARM_FIRED );
			
			  // The user notification fires only for the highest-priority device, matched by
			  // serial number, and only when its hardware version is 31. The client event above is
			  // sent either way.
			  for (ABDevice dev : devices) {
				  {	  
					  Boolean priority = false;
					  String priority1 = devices[0].serialNumber();
					  String priority2 = dev.serialNumber();
					  
					  priority = priority1.equals(priority2); 
					  Log.e("do","test_device: "+ dev.serialNumber() +" priority: "+priority+" HW: "+dev.hardwareVersion());

					  if (  (dev.hardwareVersion() == 31) && (priority == true))  { sh.notifyUser_alarm(); }
				  }
			  } 
			
			break;
		case SNOOZE_ALARM_TRIGGER:
			log.info("SNOOZE_ALARM_TRIGGER", "SNOOZE_ALARM_TRIGGER");
			sh.notifyBandEvent( ABBandEventCode.SNOOZE_ALARM_FIRED );
			 
			  for (ABDevice dev : devices) {
				  {	  
					  Boolean priority = false;
					  String priority1 = devices[0].serialNumber();
					  String priority2 = dev.serialNumber();
					  
					  priority = priority1.equals(priority2); 
					  Log.e("do","test_device: "+ dev.serialNumber() +" priority: "+priority+" HW: "+dev.hardwareVersion());

					  if (  (dev.hardwareVersion() == 31) && (priority == true))  { sh.notifyUser_alarm(); }
				  }
			  }  
			  
			break;
		case GET_ACTIVE_ALERT:
			log.info("GET_ACTIVE_ALERT", "GET_ACTIVE_ALERT");
			sh.notifyBandEvent( ABBandEventCode.GET_ACTIVE_ALERT_FIRED );

			 // Same priority and hardware check as the alarm cases, but this case raises the
			 // get-active user notification.
			 for (ABDevice dev : devices) {
				  {	  
					  Boolean priority = false;
					  String priority1 = devices[0].serialNumber();
					  String priority2 = dev.serialNumber();
					  
					  priority = priority1.equals(priority2); 
					  Log.e("do","test_device: "+ dev.serialNumber() +" priority: "+priority+" HW: "+dev.hardwareVersion());

					  if (  (dev.hardwareVersion() == 31) && (priority == true))  { sh.notifyUser_getactive(); }
				  }
			  } 
			break;	
		default:
			log.warn("Unknown CommandStatusIDs.ID_ALERT_NOTIFICATION value: " + inValue );
			break;
		 			
		}              
	}

	/**
	 * Handle the current charging status of the band. 
	 */
	private void dispatchBattery(int inValue)
	{
		
		// Only values 1 to 4 become battery states; anything else is logged and dropped.
		switch( inValue )
		{
		case 1:
		case 2:
		case 3:
		case 4:
			sh.notifyBandEvent(ABBandEventCode.BATTERY_STATE, ABBatteryState.fromValue(inValue) );
			break;
		default:
			log.warn("Unknown CommandStatusIDs.NOTF_ID_BATTERY_INFO value: " + inValue);
			break;		
		}
	}
	/**
	 * Handle an alarm dismissed notification from the band.
	 */
	private void dispatchAlarmDismissed(int inValue)
	{
		// Dismiss codes 0 to 2 are passed on; other values are only logged.
		switch( inValue )
		{
		case 0:
		case 1:
		case 2:
			sh.notifyBandEvent( ABBandEventCode.ALARM_DISMISSED, ABAlarmDismissedCode.fromValue(inValue) );
			break;
			
		default:
			log.warn("Unknown CommandStatusIDs.NOTF_ID_SMART_ALARM_DISMISSED value: " + inValue);
			break;
		}
	}
	
	/**
	 * Handle a user pressing the band button.
	 */
	private void dispatchButtonPress(int inValue)
	{
		// Only press types 1 and 2 are passed on.
		switch( inValue )
		{
		case 1:
		case 2:
			sh.notifyBandEvent( ABBandEventCode.BUTTON_PRESS, ABButtonPressType.fromValue(inValue) );
			break;

		default:
			log.warn("Unknown CommandStatusIDs.NOTF_ID_BUTTON_PRESS value: " + inValue);
			break;
		}
	}
	
	/**
	 * When a start of recording has been seen, this method dispatches that event
	 * to the client.
	 */
	private void dispatchStartRecordingOfType(int inValue)
	{
		// Recording types 1 to 3 are reported; the recording state above was already updated from
		// the raw value, whether or not it is in this range.
		switch( inValue )
		{
		case 1:    
		case 2:    
		case 3:
			sh.notifyBandEvent( ABBandEventCode.RECORDING_START_SEEN_BY_BAND, ABRecordingType.fromValue(inValue) );
			break;

		default:
			log.warn("Unknown CommandStatusIDs.NOTF_ID_RECORDING_STARTED type: " + inValue);
			break;
		}

	}
	
	/**
	 * When a stop of recording has been seen, this method dispatches that event
	 * to the client.
	 */
	private void dispatchStopRecordingOfType(int inValue, boolean autostop)
	{
		switch( inValue )
		{
		case 1:    
		case 2:    
		case 3:
			sh.notifyBandEvent( ABBandEventCode.RECORDING_STOP_SEEN_BY_BAND, ABRecordingType.fromValue(inValue), autostop? Boolean.TRUE : Boolean.FALSE );
			break;

		default:
			log.warn("Unknown CommandStatusIDs.NOTF_ID_RECORDING_STOPPED type: " + inValue);
			break;
		}
	}
	
	/**
	 * When a live step notification is sent from the band, dispatch it
	 */
	private void dispatchLiveSteps(CommandStatusStepData inData)
	{
		// Fields are copied into a new client-facing object so the command status payload is not
		// handed out.
		ABLiveStepData data = new ABLiveStepData();
		data.steps = inData.steps; 
		data.distM = inData.distM;
		data.kcals = inData.kcals;
		data.activeTimeS = inData.activeTimeS;

		sh.notifyBandEvent( ABBandEventCode.LIVE_STEP_DATA, (Object)data );    
	}
	
	/**
	 * Dispatches a notification of partial minute steps via interface.
	 * Does nothing in non Local Emulator Mode; null data is sent as empty step data.
	 * @param stepInData
	 */
	private void dispatchPartialMinuteSteps(CommandStatusStepData2 stepInData)
	{
		// locemu only:
		if( !sh.getGen().isLocalEmu() )return;
		
		ABLiveStepData data = new ABLiveStepData();
		if( stepInData != null )
		{
			data.steps = stepInData.steps;
			data.distM = stepInData.distM;
			data.kcals = stepInData.kcals;
			// The source field is named in milliseconds and is copied as is into activeTimeS, with
			// no unit conversion.
			data.activeTimeS = stepInData.activeTimeMs;
		}
		sh.notifyBandEvent( ABBandEventCode.PARTIAL_MINUTE_STEP_DATA, (Object)data);
	}

	/**
	 * Dispatches notification that a fatal fault has occured in the band
	 * @param nFaultCode the error code   
	 */
	private void dispatchFatalFault(int nFaultCode)
	{
		sh.notifyBandEvent(ABBandEventCode.BAND_FATAL_FAULT, new Integer(nFaultCode) );
	}
	
	private void dispatchBandConfig(CommandStatusBandConfigData cfg)
	{
		// The raw config is wrapped before being logged and stored on the SyncHelper.
		BandConfigData wrapper = new BandConfigData(cfg);
		log.info("Async band config: " + wrapper.toString());
		sh.setBandConfig(wrapper);		
	}
}
