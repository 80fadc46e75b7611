/*
 * Manages Android Bluetooth LE discovery and GATT connections for bands, and keeps the band lists
 * inherited from WirelessBandManager up to date. Scan results arrive in onLeScan and are filtered
 * by advertised service, signal strength and known addresses. They are then merged on an executor
 * into mDiscoveredBands, which is sorted and handed to the listener. Connection requests go
 * through connectDevice and cancelDeviceConnection. Outcomes come back through
 * adapterConnectedToDevice, adapterFailedToConnectToDevice and adapterDisconnectedFromDevice,
 * which move bands between the pending, connected and parked lists. Adapter power changes drive
 * mReady, which gates scanning and clears every list when Bluetooth stops being on.
 */
package com.telnonex.bandwireless.android;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.telnonex.bandwireless.AdvertisementData;
import com.telnonex.bandwireless.BleAPI;
import com.telnonex.bandwireless.WirelessAPICapabilities;
import com.telnonex.bandwireless.WirelessBand;
import com.telnonex.bandwireless.WirelessBandManager;
import com.telnonex.bandwireless.WirelessBandManagerState;
import com.telnonex.bandwireless.WirelessBandState;
import com.telnonex.support.ExecutorLoggingService;
import com.telnonex.support.Logger;
import com.telnonex.support.SystemAccess;
import com.telnonex.types.band.WirelessBandUUIDs;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This class comprehends the management of the connection to all bands
 * on the platform.  It is the hub for all bands.
 *
 */
public class AndroidWirelessBandManager extends WirelessBandManager implements BluetoothAdapter.LeScanCallback {

	private static final int SERVICE_OFFSET = 5;
	private static final Logger log = Logger.getLogger(AndroidWirelessBandManager.class);

	/**
	 * Discovery drops any report whose RSSI is greater than this, so a reading of -15 is discarded
	 * while -60 passes.
	 */
	private static final int MAX_ACCEPTABLE_RSSI = -20;

	/**
	 * Bands that asked for a scan through startDiscovery(band); seeing one of their devices ends
	 * that band's kick even when no user scan is running.
	 */
	private ArrayList<WirelessBand> scanningBands;
	protected AndroidWirelessBandReceiver gattCallback;
	BluetoothManager bluetoothManager;


	/**
	 * Guards bandsPendingDisconnect and unknownRemovalCount inside removePendingDisconnect.
	 */
	protected final Object bandsPendingLock = new Object();
	private Timer connectionTimer;

	private TimerTask connectTask;
	/**
	 * Number of outstanding scan requests; the LE scan runs while this is above zero.
	 */
	private int scanCount;

	/**
	 * Orders bands by descending RSSI, so a band at -40 sorts ahead of one at -70 and the
	 * strongest signal comes first in the listener's list.
	 */
	private static final Comparator<WirelessBand> wirelessBandRssiComparator = new Comparator<WirelessBand>() {
		public int compare(WirelessBand o1, WirelessBand o2) {
			return o2.RSSI > o1.RSSI ? 1 : (o2.RSSI < o1.RSSI ? -1 : 0);
		}
	};

	/**
     * Sets up the Bluetooth adapter, the adapter state listener and the GATT callback.
     */
    public AndroidWirelessBandManager() {
    	scanningBands = new ArrayList<WirelessBand>();
    	connectionTimer = new Timer();
    	AndroidBandConfiguration.loadConfiguration();
        mDiscoveredBands = new ArrayList<WirelessBand>();
        mScanning = false;

        // BluetoothManager exists only from API 18, so older releases use the default adapter;
        // newer ones prefer the service's adapter and fall back to the default when the service is
        // unavailable.
        if (Build.VERSION.SDK_INT <= 17) {
        	adapter = BluetoothAdapter.getDefaultAdapter();
        } else {
        	Object btSvc = SystemAccess.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
    		if (btSvc != null) {
    			adapter = ((BluetoothManager) btSvc).getAdapter();
    		} else {
    			adapter = BluetoothAdapter.getDefaultAdapter();
    		}
        }

        // Forwards adapter power changes to adapterUpdatedState; a missing extra reads as 0, which
        // is neither STATE_ON nor STATE_OFF, so it only marks the manager not ready.
        stateListener = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();

                if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                	int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                	adapterUpdatedState(state);
                }
            }
        };
        // Seeds mReady from the adapter's current state before the receiver begins reporting
        // changes.
        adapterUpdatedState(adapter.getState());
        IntentFilter stateFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        SystemAccess.getContext().registerReceiver(stateListener, stateFilter);
		bluetoothManager = (BluetoothManager)SystemAccess.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
		gattCallback = new AndroidWirelessBandReceiver(this);

		// Scan-to-reconnect is reported as unsupported for every 4.3 release and for exactly 4.4,
		// 4.4.1 and 4.4.2; a release such as 4.4.4 keeps it on.
		boolean scanToReconnectBroken = false;
    	String ver = Build.VERSION.RELEASE;
    	if (ver.startsWith("4.3") || ver.equals("4.4") || ver.equals("4.4.1") || ver.equals("4.4.2") ) {
    		scanToReconnectBroken = true;
    	}

        capabilities = new WirelessAPICapabilities(4, 7, !scanToReconnectBroken, 20000);
    }

    /**
     * After this, adapter is null, so isBluetoothOn returns false; the discovery and connect
     * methods dereference adapter and must not run after shutdown.
     */
    public void shutdown() {
    	super.shutdown();
		cleanupBands(mDiscoveredBands);
		mDiscoveredBands = null;

        SystemAccess.getContext().unregisterReceiver(stateListener);
        stateListener = null;
		adapter.stopLeScan(this);
		adapter = null;
		gattCallback = null;
		bluetoothManager = null;
		connectionTimer.cancel();
		connectionTimer = null;
		connectFuture = null;
    }

	/**
	 * Reference-counted start: only the step from 0 to 1 calls startLeScan, so nested callers
	 * share one scan.
	 */
	synchronized void startDiscovery() {
		if (scanCount == 0) {
			log.debug("START DISCOVERY");
			adapter.startLeScan(this);
		}
		scanCount++;
	}

	synchronized void startDiscovery(AndroidWirelessBand band) {
		scanningBands.add(band);
		startDiscovery();
	}

	synchronized void stopDiscovery(AndroidWirelessBand band) {
		scanningBands.remove(band);
		stopDiscovery();
	}
	
	/**
	 * Mirrors startDiscovery. The count is clamped at zero so extra stops do no harm, and the scan
	 * stops only when the last request is released. Two starts give 2; the first stop leaves the
	 * scan running at 1, and the second stops it at 0.
	 */
	synchronized void stopDiscovery() {
		scanCount--;
		if (scanCount < 0) scanCount = 0;
		if (scanCount == 0) {
			adapter.stopLeScan(this);
			log.debug("STOPPED DISCOVERY");
		}

	}

	@Override
	public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
		log.debug("Found device: " + device + " RSSI: " + rssi);
		AdvertisementData ad = new AdvertisementData(scanRecord);
		if (containsFullpowerService(ad))
			adapterDiscoveredDevice(device, rssi, ad);
	}

	/**
	 * True as soon as the advertisement lists any entry of ALL_SERVICE_BYTES; an empty table gives
	 * false.
	 */
	private boolean containsFullpowerService(AdvertisementData ad) {
		byte [][] bytes = WirelessBandUUIDs.ALL_SERVICE_BYTES;
		for (byte [] i : bytes) {
			if (ad.hasService(i)) return true;
		}
		return false;
	}

	@Override
	protected void cancelDeviceConnection ( WirelessBand band ) {
		// After the base class runs, the live GATT state decides the action. When already
		// disconnected, the receiver's onConnectionStateChange is invoked directly so its
		// disconnect handling still runs, and a band still pending connect also gets disconnect on
		// its gatt. Connecting or connected states request a disconnect; while disconnecting
		// nothing more is done.
		super.cancelDeviceConnection(band);
		BluetoothGatt gatt = ((AndroidWirelessBand)band).getGatt();
		int state = bluetoothManager.getConnectionState(((AndroidWirelessBand)band).getDevice(), BluetoothProfile.GATT);
		if (state == BluetoothProfile.STATE_DISCONNECTED) {
			log.debug("BKC DEBUG NOTE: Already disconnected, so just calling callback");
			gattCallback.onConnectionStateChange(gatt, 514, state);
			if (band.getState() == WirelessBandState.PENDING_CONNECT && gatt != null) {
				gatt.disconnect();
			}
		} else if (state != BluetoothProfile.STATE_DISCONNECTING) {
			log.debug("cancel connection calling disconnect for state: " + AndroidWirelessBandReceiver.getStateName(state) + " gatt: " + gatt);
			if (gatt != null)
				gatt.disconnect();
			log.debug("BKC DEBUG back from disconnect call");
		}
	}

	/**
	 * Turns a BluetoothProfile connection state into a log label; any other value gives UNKNOWN.
	 */
	private String stateName(int state) {
		String s = "UNKNOWN";

		switch (state) {
		case BluetoothProfile.STATE_CONNECTED: s = "CONNECTED"; break;
		case BluetoothProfile.STATE_CONNECTING: s = "CONNECTING"; break;
		case BluetoothProfile.STATE_DISCONNECTED: s = "DISCONNECTED"; break;
		case BluetoothProfile.STATE_DISCONNECTING: s = "DISCONNECTING"; break;
		}

		return s;
	}

	@Override
	protected void connectDevice ( WirelessBand band  ){
		// Removes any bond first. A connected or connecting device only gets disconnect, and this
		// call starts no new connection. A disconnected device reuses the band's stored gatt
		// through connect(), or creates one with connectGatt and stores it so later calls reuse
		// it. While disconnecting nothing is done.
		log.debug("In connectDevice");
		int state = bluetoothManager.getConnectionState(((AndroidWirelessBand)band).getDevice(), BluetoothProfile.GATT);
		log.debug("Device is in state: " + stateName(state));
		unpairIfNecessary(((AndroidWirelessBand)band).getDevice());

		if (state == BluetoothProfile.STATE_CONNECTED || state == BluetoothProfile.STATE_CONNECTING) {
			BluetoothGatt gatt = ((AndroidWirelessBand)band).getGatt();
			if (gatt != null) {
				gatt.disconnect();
			}
		} else if (state == BluetoothProfile.STATE_DISCONNECTED) {
			gattCallback.tryingToConnect();
			BluetoothGatt gatt = ((AndroidWirelessBand)band).getGatt();
			if (gatt == null) {
				// autoConnect false asks Android for a direct connection attempt instead of a
				// background wait.
				boolean tryToAutoConnect = false;
				log.debug("Try to auto-connect: " + tryToAutoConnect);
				gatt = ((AndroidWirelessBand)band).getDevice().connectGatt(SystemAccess.getContext(), tryToAutoConnect, gattCallback);
				((AndroidWirelessBand)band).setGatt(gatt);
			} else {
				gatt.connect();
			}
			// Any earlier timeout task is cancelled before a new timer would be started.
			cancelConnectionTimer();
			startConnectTimer(gatt);

		}
		log.debug("Done with AndroidBandManager connectDevice");
	}

	/**
     * Cancels the pending connection timeout task, if there is one.
     */
    synchronized void cancelConnectionTimer()
    {
        // Does nothing without a task. purge drops cancelled tasks from the timer queue, and
        // connectFuture is cleared together with the task so both show no pending timeout.
        if (connectTask != null)
        {
            connectTask.cancel();
            connectionTimer.purge();
            connectTask = null;
            connectFuture = null;
        }
    }


	// No connection timeout is scheduled.
	private synchronized void startConnectTimer(BluetoothGatt gatt) {
	}

	/****
	 * 
	 * Band discovery (or disco)
	 * 
	 ****/

	protected boolean mScanning;
	
    /*
     * Track the bands found by the current scan
     */
    protected ArrayList<WirelessBand> mDiscoveredBands;

    @Override
    public ArrayList<WirelessBand> retrieveWirelessBandsMatchingAddresses(ArrayList<String> deviceAddresses)
    {
        // The platform lookup runs only when the superclass matched nothing. Null, empty or
        // unconfigured addresses are skipped, as are those getRemoteDevice rejects. The returned
        // bands are new objects and are not added to any list.
        ArrayList<WirelessBand> localBands = super.retrieveWirelessBandsMatchingAddresses(deviceAddresses);
        if (localBands.size() == 0)
        {
        	ArrayList<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
            for (String deviceAddressString : deviceAddresses)
            {
            	BluetoothDevice d = null;
            	if (deviceAddressString != null && deviceAddressString.length() != 0 &&
            			AndroidBandConfiguration.isBandKnown(deviceAddressString)) {
            		try {
                		d = adapter.getRemoteDevice(deviceAddressString);
            		} catch (IllegalArgumentException ex) {
            		}
            	} else {
            		log.warn("Going to have to scan for the device");
            	}
            	if (d == null) {
            		log.warn("null device in retrieveWirelessBandsMatching");
            		continue;
            	}
            	devices.add(d);
            }
            localBands = adapterRetrievedDevices(devices);
        }
        return localBands;
    }
    

    /**
     * Returns null on any platform other than Android, so callers that dereference the result rely
     * on PLATFORM being Android.
     */
    protected AndroidWirelessBand createBand(BluetoothDevice peripheral) {
    	AndroidWirelessBand newBand = null;
    	switch(BleAPI.PLATFORM) {
    	case Android:
    		newBand = new AndroidWirelessBand(peripheral, this);
    	}
    	return newBand;
    }

	@Override
	public boolean scanForWirelessBands()
	{
        // Clearing the UUID filter lets every band through; a scan starts only when the adapter is
        // ready and not already scanning, so repeat calls take at most one scan reference. The
        // result is false while Bluetooth is not on.
        mValidUUIDs = null;

        if (mReady && !mScanning)
        {
            // clear out any previously discovered bands
            mDiscoveredBands.clear();
            mScanning = true;
            startDiscovery();
        }

        return mScanning;
	}
	
	@Override
	public void stopScanningForWirelessBands()
	{
		// Releases the single reference taken by scanForWirelessBands, and only if one was taken,
		// which keeps scanCount balanced.
		if (mScanning) {
			stopDiscovery();
		}
		mScanning = false;
	}

    protected AndroidWirelessBand findBandMatchingPeripheral(BluetoothDevice peripheral, ArrayList<WirelessBand> array)
    {
        // Returns the first band whose device equals the peripheral, or null if none does; a null
        // peripheral matches a band whose device is null.
        for (WirelessBand band : array)
        {
            AndroidWirelessBand wirelessBand = (AndroidWirelessBand) band;
            if ( peripheral == null && wirelessBand.device == null )
            {
                return wirelessBand;
            }
            if ( wirelessBand.device.equals(peripheral) )
            {
                return wirelessBand;
            }
        }
        return null;
    }
    
    /**
     * The device address is the UUID string compared against getUUID() elsewhere; a null device
     * maps to a fixed string.
     */
    private String getUUIDStrForPeripheral(BluetoothDevice peripheral){
        if (null == peripheral)
        {
        	return "FF:FF:FF:00:00:00";
        }

        return peripheral.getAddress();
        
    }
    
    /**
     * Same as getUUIDStrForPeripheral but returns the device name, which Android may report as
     * null.
     */
    protected  String getNameStrForPeripheral(BluetoothDevice peripheral)
    {
        if (null == peripheral)
        {
        	return "FF:FF:FF:00:00:00";
        }

        return peripheral.getName();
    }

	/*
	 * Moves the pending connections to the parked list and cancels them.
	 */
	private void parkUnconnectedBands() {
		
		// Each pending band is parked and then cancelled. The list is cleared once after the loop
		// because removing inside the for-each would break its iterator. Parked bands are skipped
		// by discovery and by disconnect handling until resumed.
		for (WirelessBand band: mPendingConnectBands) {
			mParkedBands.add(band);
			log.info("PARKING pending connect Band: " + band.getUUID());
			WirelessBand discoBand = band;
			cancelDeviceConnection(discoBand);
		}
		mPendingConnectBands.clear();
	}
	
	/**
	 * Issues connectToWirelessBand again for each parked band, then empties the parked list.
	 */
	private  void resumeParkedBands() {
		for (WirelessBand band: mParkedBands) {
			log.info("Resuming connection to PARKED Band: " + band.getUUID());
			connectToWirelessBand(band);
		}
		mParkedBands.clear();
	}

	protected void adapterDiscoveredDevice(BluetoothDevice device, final int RSSI, final AdvertisementData ad)
	{
		
		// The kick check comes before the mScanning test, so a scanning band's kick ends even when
		// no user scan is active.
		final AndroidWirelessBand scanBand = findBandMatchingPeripheral(device, scanningBands);
		if(scanBand != null){
			log.info("Saw the band we are scanning to connect to. stop scanning.");
			scanBand.endKick();
		}
		
		if (!mScanning){
			log.debug("Scanning was declared over so we don't care about any further results.");
			return;
		}
		
		final String discoveredUUIDstr = getUUIDStrForPeripheral(device);
		final String discoveredNameStr = getNameStrForPeripheral(device);
		log.info("rssi: " + RSSI);
		log.info("device UUID: " + discoveredUUIDstr);
		log.info(
				"peripheral name:%20s, UUID:%20s, rssi:%f", 
				new Object[] {discoveredNameStr, discoveredUUIDstr, (float)RSSI });

		// Reports stronger than MAX_ACCEPTABLE_RSSI are dropped before any list is touched.
		if (RSSI > MAX_ACCEPTABLE_RSSI){
			log.info("RSSI is no good, bailing out : " + RSSI);
			return;
		}
		// ignore bands that are already pending, connected or parked
		if (discoveredUUIDstr != null && discoveredUUIDstr.length() != 0) {
			// Address-based duplicate check: a band that is already pending, connected or parked
			// is not reported again.
			for (WirelessBand pendBand : mPendingConnectBands) {
				if (discoveredUUIDstr.equals(pendBand.getUUID())) {
					return;
				}
			}

			for (WirelessBand connBand: mConnectedBands) {
				if (discoveredUUIDstr.equals(connBand.getUUID())) {
					return;
				}
			}

			for (WirelessBand parkedBand : mParkedBands) {
				if (discoveredUUIDstr.equals(parkedBand.getUUID())) {
					return;
				}
			}
		}
		
		// Without a listener the result is dropped and nothing is recorded. With one, the merge
		// runs on the user queue or the central executor, not on the scan callback thread.
		if (managerListener != null)
		{
			Runnable connectTask = new Runnable()
			{
				@Override
				public void run()
				{					
					// see if we've already got this peripheral
					boolean existing = false;
					// A known device is reported again only when its RSSI moves by more than 3;
					// -70 to -74 triggers an update, -70 to -72 does not.
					boolean update = false;
					AndroidWirelessBand band = null;
					for (WirelessBand b : mDiscoveredBands){
						AndroidWirelessBand ab = (AndroidWirelessBand)b;
						if (ab.device.equals(device) ){
							existing = true;
							if (Math.abs(ab.RSSI - RSSI) > 3.0) update = true;
							band = ab;
						}
					}
					if (!existing) {
						band = createBand(device);

						// A null mValidUUIDs accepts every band; when set, a new band whose UUID
						// is missing is rejected before it is stored.
						if (mValidUUIDs != null && !mValidUUIDs.contains(band.getUUID())) {
							log.info("UUID is no good, bailing out : " + band.getUUID());
							return;
						}

						mDiscoveredBands.add(band);
					}
					// Signal strength and advertised identity are refreshed on every sighting,
					// even when the listener is not notified.
					band.setRSSI(RSSI);
					band.serial = ad.serial();
					band.brandId = ad.brandId();
					band.modelId = ad.modelId();
					
					if (!existing || update) {
						Collections.sort(mDiscoveredBands, wirelessBandRssiComparator);
						// The listener gets its own copy, so later sightings that add to or
						// re-sort mDiscoveredBands do not change the list it was handed.
						final ArrayList<WirelessBand> outDiscoveredBands = (ArrayList<WirelessBand>) mDiscoveredBands.clone();
						managerListener.discoveredWirelessBands(outDiscoveredBands);
					}
				}
			};
			if (mUserDispatchQueue != null){
				log.info("Sending connect task to mUserDispatchQueue");
				mUserDispatchQueue.submit(connectTask);

			}
			else{
				log.info("Sending connect task to getCentralExecutor");
				ExecutorLoggingService.getCentralExecutor().submit(connectTask);
			}
		}
		else
		{
			log.debug("WBM: no listener!");
		}
	}

    /**
     * Moves the band from pending to connected, records it in the configuration and starts service
     * discovery; a device that was not pending is only logged.
     */
    public void adapterConnectedToDevice(final BluetoothDevice device)
    {
    	log.info("Connected to Band: " + getNameStrForPeripheral(device));
        AndroidWirelessBand band = findBandMatchingPeripheral(device, mPendingConnectBands);
        if (band != null){
            mConnectedBands.add(band);
            mPendingConnectBands.remove(band);
            AndroidBandConfiguration.addNewBand(band);
        	band.discoverServices();
        }
        else{
            log.debug("wireless band is null in adapterConnectedToDevice");        	
        }

    } 

    /**
     * Drops the pending entry and lets the band handle the failure; the band is not moved to any
     * other list.
     */
    public void adapterFailedToConnectToDevice(final BluetoothDevice device)
    {
    	log.error("Failed to Connect to Band: %s", getNameStrForPeripheral(device));
        AndroidWirelessBand band = findBandMatchingPeripheral(device, mPendingConnectBands);
        if (band != null){
            mPendingConnectBands.remove(band);
            band.bandConnectionFailed();
        } else{
            log.debug("wireless band is null in adapterFailedToConnectToDevice");
        }
    }
    
	/**
	 * A pending-disconnect entry is consumed first. A null device or a parked band stops there,
	 * leaving the parked band for resume. Otherwise the band is looked up in connected, then
	 * pending, then the pending-disconnect match, cleaned up with the error flag and removed from
	 * whichever live list holds it.
	 */
	public void adapterDisconnectedFromDevice(BluetoothDevice device, boolean error)
	{	
		WirelessBand knownBand = removePendingDisconnect(device);
		if (device == null || findBandMatchingPeripheral(device, mParkedBands) != null){
			return;
		}

		log.info("Disconnecting from Device: " + getNameStrForPeripheral(device));
		WirelessBand b = findBandMatchingPeripheral(device, mConnectedBands);
		if (b == null) b = findBandMatchingPeripheral(device, mPendingConnectBands);
		if (b == null) b = knownBand;
		//if b is null then try to use the known band 
		if(b != null){
			b.disconnectBandCleanup(error);
			if (mConnectedBands.contains(b)){
				mConnectedBands.remove(b);
			}
			else if (mPendingConnectBands.contains(b)){
				mPendingConnectBands.remove(b);
			}
		}else{
			log.warn("wireless band is null in centralManager with error");
		}
	}

	/**
	 * Removes and returns the first pending-disconnect band whose device equals bd or is null. A
	 * null bd raises unknownRemovalCount, and once that equals the number of pending bands each is
	 * sent to adapterDisconnectedFromDevice with error false. Two pending bands and two null
	 * reports give 2 against size 2. The nested call re-enters the same monitor, which Java
	 * allows.
	 */
	private WirelessBand removePendingDisconnect(BluetoothDevice bd) {
		WirelessBand knownDevice = null;
		synchronized(bandsPendingLock) {
			if(bd != null) {
				for(WirelessBand wb : bandsPendingDisconnect) {
					AndroidWirelessBand ab  = (AndroidWirelessBand)wb;
					if(ab.getDevice() == null || ab.getDevice().equals(bd)){
						knownDevice = wb;
						bandsPendingDisconnect.remove(wb);
						break;
					}
				}
			} else {
				unknownRemovalCount ++;
			}
			if(unknownRemovalCount != 0 && unknownRemovalCount == bandsPendingDisconnect.size()) {
				for(WirelessBand wb : bandsPendingDisconnect) {
					unknownRemovalCount--;
					adapterDisconnectedFromDevice(((AndroidWirelessBand)wb).getDevice(), false);
				}
			}
		}
		return knownDevice;
	}

	/**
	 * A bonded device has its bond removed through a reflective removeBond call before connecting;
	 * failures are only logged and the connection goes ahead. This uses the default adapter, not
	 * the field.
	 */
	private void unpairIfNecessary(BluetoothDevice device) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
		if (pairedDevices.contains(device)) {
			log.debug("Device was bonded: " + device.getAddress());
			try {
				Method m = device.getClass().getMethod("removeBond", (Class[]) null);
				m.invoke(device, (Object[]) null);
			} catch (Exception e) {
				log.error(e.getMessage());
			}
		}
	}

	/**
	 * Creates one band per device in input order; no band is registered in any list.
	 */
	protected ArrayList<WirelessBand> adapterRetrievedDevices(ArrayList<BluetoothDevice> devices)
	{
		// Create a band for each retrieved device.
	    ArrayList<WirelessBand> bands = new ArrayList<WirelessBand>(devices.size());
		
	    for( BluetoothDevice p : devices)
	    {
	    	AndroidWirelessBand band = createBand( p );
			bands.add(band);
		}

	    return bands;
	}
	
    protected BluetoothAdapter adapter;
    protected BroadcastReceiver stateListener;
    
    /**
     * mReady becomes true only for STATE_ON, so every other state, including turning on, refuses
     * scans. Going from on to turning off gives wasReady true and mReady false, and every band
     * list is cleared.
     */
    protected void adapterUpdatedState(int newState)
    {
    	log.info("adapter state: " + newState);
        boolean wasReady = mReady;
        mReady = false;
                
        switch (newState)
        {
        case BluetoothAdapter.STATE_ON:
            notifyState(WirelessBandManagerState.READY);
            mReady = true;
            break;
        case BluetoothAdapter.STATE_OFF:
            notifyState(WirelessBandManagerState.POWERED_OFF);
            break;
        case BluetoothAdapter.STATE_TURNING_ON:
        	break;
        case BluetoothAdapter.STATE_TURNING_OFF:
        	break;
        case BluetoothAdapter.STATE_CONNECTED:
        	break;
        case BluetoothAdapter.STATE_CONNECTING:
        	break;
        case BluetoothAdapter.STATE_DISCONNECTING:
        	break;
        case BluetoothAdapter.STATE_DISCONNECTED:
        	break;
        }
        
        // was on, now off, cleanup bands
        if (wasReady && !mReady)
        {
			mConnectedBands.clear();
			mDiscoveredBands.clear();
			mPendingConnectBands.clear(); 
			mConnectedBands.clear();
			mParkedBands.clear();
        }
    }

	/**
	 * Returns false after shutdown, because the adapter is set to null there.
	 */
	boolean isBluetoothOn() {
		return adapter != null && adapter.getState() == BluetoothAdapter.STATE_ON;
	}

	public boolean isScanningForWirelessBands() {
		return mScanning;
	}
}
