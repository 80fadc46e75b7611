/*
 * Stand-in for the activity band, a Bluetooth LE device these machines lack.
 *
 * A run puts it in range with FakeBand.inRange(serial). It then advertises to the LE scan callbacks
 * registered with the phone's BluetoothAdapter (Robolectric keeps them), and a connectGatt to its
 * device reaches it: its band service and the data, status and steps characteristics are
 * discoverable, the app's descriptor writes turn its notifications on, and the data segments the
 * app writes are gathered until the last one, decoded as a request with the project's own
 * com.telnonex.types.band.messages classes and answered with a response sent back in segments on
 * the data characteristic. It answers from its own state: what the app set on it, the records a
 * run gives it, the records of the recordings the app starts and stops on it, and the firmware
 * image the app stores into its boot loader.
 */
package com.telnonex.stubs.band;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;

import com.telnonex.bandwireless.android.AndroidWirelessBand;
import com.telnonex.support.DataUtils;
import com.telnonex.support.Logger;
import com.telnonex.types.SleepType;
import com.telnonex.types.band.AlertConfig;
import com.telnonex.types.band.FullpowerNapConfig;
import com.telnonex.types.band.GoalConfig;
import com.telnonex.types.band.SmartAlarmConfig;
import com.telnonex.types.band.SyncFilter;
import com.telnonex.types.band.WirelessBandUUIDs;
import com.telnonex.types.band.messages.AbHeader;
import com.telnonex.types.band.messages.AbMessage;
import com.telnonex.types.band.messages.AbRequest;
import com.telnonex.types.band.messages.AbRequestBootControl;
import com.telnonex.types.band.messages.AbRequestBootDataRead;
import com.telnonex.types.band.messages.AbRequestBootDataWrite;
import com.telnonex.types.band.messages.AbRequestGetControlReg;
import com.telnonex.types.band.messages.AbRequestGetRecsForTime;
import com.telnonex.types.band.messages.AbRequestGetSmartAlarm;
import com.telnonex.types.band.messages.AbRequestHello;
import com.telnonex.types.band.messages.AbRequestMonitorDirectCommand;
import com.telnonex.types.band.messages.AbRequestNextRecordList;
import com.telnonex.types.band.messages.AbRequestRestoreTodayData;
import com.telnonex.types.band.messages.AbRequestSetAlert;
import com.telnonex.types.band.messages.AbRequestSetControlReg;
import com.telnonex.types.band.messages.AbRequestSetFPNapConfig;
import com.telnonex.types.band.messages.AbRequestSetGoal;
import com.telnonex.types.band.messages.AbRequestSetHardwarePersonalization;
import com.telnonex.types.band.messages.AbRequestSetNextDstChange;
import com.telnonex.types.band.messages.AbRequestSetRecFilter;
import com.telnonex.types.band.messages.AbRequestSetSleepGoal;
import com.telnonex.types.band.messages.AbRequestSetSmartAlarm;
import com.telnonex.types.band.messages.AbRequestSetSmartAlarmList;
import com.telnonex.types.band.messages.AbRequestSetTimeV2;
import com.telnonex.types.band.messages.AbRequestSetTimeZones;
import com.telnonex.types.band.messages.AbRequestStartGetRecs;
import com.telnonex.types.band.messages.AbRequestWriteCommandReg;
import com.telnonex.types.band.messages.AbResponse;
import com.telnonex.types.band.messages.AbResponseBootDataRead;
import com.telnonex.types.band.messages.AbResponseBootDataWrite;
import com.telnonex.types.band.messages.AbResponseGetAlert;
import com.telnonex.types.band.messages.AbResponseGetCalTable;
import com.telnonex.types.band.messages.AbResponseGetControlReg;
import com.telnonex.types.band.messages.AbResponseGetFlashInfo;
import com.telnonex.types.band.messages.AbResponseGetRecsForTime;
import com.telnonex.types.band.messages.AbResponseGetSmartAlarm;
import com.telnonex.types.band.messages.AbResponseGetTime;
import com.telnonex.types.band.messages.AbResponseHello;
import com.telnonex.types.band.messages.AbResponseMonitorDirectCommand;
import com.telnonex.types.band.messages.AbResponseNak;
import com.telnonex.types.band.messages.AbResponseNextRecordList;
import com.telnonex.types.band.messages.AbResponseSetControlReg;
import com.telnonex.types.band.messages.AbResponseSetRecFilter;
import com.telnonex.types.band.messages.AbResponseStartGetRecs;
import com.telnonex.types.band.messages.AbResponseWriteCommandReg;
import com.telnonex.types.band.records.ABCalStepHistRecord;
import com.telnonex.types.band.records.ABEpochRecord;
import com.telnonex.types.band.records.ABGmtRecord;
import com.telnonex.types.band.records.ABMarkerRecord;
import com.telnonex.types.band.records.ABRecord;
import com.telnonex.types.band.records.ABSleepRecord;
import com.telnonex.types.band.records.ABStepRecord;
import com.telnonex.types.band.records.ABSummaryRecord;
import com.telnonex.types.calibration.StepCalibrationData;
import com.telnonex.types.commandstatus.CommandStatus;
import com.telnonex.types.commandstatus.CommandStatusBandConfigData;
import com.telnonex.types.commandstatus.CommandStatusByteData;
import com.telnonex.types.commandstatus.CommandStatusIDs;
import com.telnonex.types.commandstatus.CommandStatusRawData;
import com.telnonex.types.commandstatus.CommandStatusShortData;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

public class FakeBand
{
	private static final Logger log = Logger.getLogger(FakeBand.class);

	private static final UUID SERVICE = UUID.fromString(WirelessBandUUIDs.ALL_SERVICE_UUIDS[0]);
	private static final UUID DATACOMM = UUID.fromString(WirelessBandUUIDs.DATACOMM);
	private static final UUID STAT = UUID.fromString(WirelessBandUUIDs.STAT);
	private static final UUID STEPS = UUID.fromString(WirelessBandUUIDs.STEPS);
	private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/** Payload bytes per notified segment: a 20-byte notification less its header byte. */
	private static final int SEGMENT_PAYLOAD = 19;
	/**
	 * Every advertisement reports this same signal strength, whereas a real radio's RSSI changes
	 * from packet to packet with distance and surroundings, so any code that ranks or filters
	 * bands by RSSI always sees -50 here.
	 */
	private static final int RSSI = -50;
	/** Hardware platform 14: a BLE band whose firmware is stored, then activated (BurningMan). */
	public static final int HARDWARE_VERSION = 14;
	/** Control register 19 holds the band's filesystem UUID (ABWirelessDeviceFinderImpl). */
	private static final int REG_FILESYSTEM_UUID = 19;
	/**
	 * Control register 61 aligns the hands: 0xFF00 begins, 0xFF01 saves, any other value moves
	 * hand (high byte) by a signed number of steps (low byte).
	 */
	private static final int REG_HAND_ALIGNMENT = 61;
	/** Control register 101 holds the band's power mode (SyncStack.setPowerMode). */
	private static final int REG_POWER_MODE = 101;
	/** Control register 25 holds the recording in progress: 1 sleep, 2 timed activity, 3 power nap. */
	private static final int REG_RECORDING = 25;
	/** While a timed activity runs the wearer walks a step each half second, in 10-second slots. */
	private static final int STEP_PERIOD_MS = 500;
	private static final int STEP_SLOT_SECS = 10;
	/** Record data bytes in one next-record-list reply, the end marker byte aside. */
	private static final int RECORD_LIST_DATA = 247;

	private static final Map<String, FakeBand> bands = new HashMap<String, FakeBand>();

	/**
	 * Puts the band with this serial (up to 16 hex digits) in range: it advertises until
	 * outOfRange().
	 */
	public static synchronized FakeBand inRange(String serial)
	{
		String key = serialKey(serial);
		FakeBand band = bands.get(key);
		// Robolectric gives each test fresh Bluetooth devices: a band from an earlier test is gone
		if (band != null && band.device != BluetoothAdapter.getDefaultAdapter().getRemoteDevice(band.address))
		{
			band.outOfRange();
			band.radio.shutdownNow();
			band = null;
		}
		if (band == null)
		{
			band = new FakeBand(key);
			bands.put(key, band);
		}
		band.startAdvertising();
		return band;
	}

	/** The band with this serial, or null if none was put in range. */
	public static synchronized FakeBand get(String serial)
	{
		return bands.get(serialKey(serial));
	}

	private static String serialKey(String serial)
	{
		byte[] b = new byte[8];
		DataUtils.int64ToBytesBE(b, 0, Long.parseUnsignedLong(serial, 16));
		return DataUtils.bytesToHexString(b);
	}

	// Identity
	private final String serial;
	private final byte[] serialBytes = new byte[8];
	private final String address;
	private final String name;
	private final BluetoothDevice device;
	private final int brandId = 1;
	private final int modelId = 1;

	private final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor();
	private ScheduledFuture<?> advertising;
	private Link link;

	private int hardwareVersion = HARDWARE_VERSION;

	// What the app sets and the band keeps
	private int versionMajor = 1;
	private int versionMinor = 1;
	private int buildNumber = 0;
	private int hostPlatform = -1;
	private long clockOffsetSecs;
	private boolean timeSet;
	private int gmtOffsetSecs;
	private AbRequestSetTimeZones timeZones;
	private AbRequestSetNextDstChange nextDstChange;
	private GoalConfig goal;
	private int sleepGoalMinutes;
	private AlertConfig alert = new AlertConfig();
	private final List<SmartAlarmConfig> smartAlarms = new ArrayList<SmartAlarmConfig>();
	private FullpowerNapConfig napConfig;
	private int calTableTimestamp;
	private byte[] calTable = new byte[0];
	private SyncFilter recordFilter = new SyncFilter();
	private AbRequestRestoreTodayData todayData;
	private AbRequestSetHardwarePersonalization hardwarePersonalization;
	private final Map<Integer, Integer> controlRegs = new HashMap<Integer, Integer>();
	private final Map<Integer, CommandStatus> commandRegs = new HashMap<Integer, CommandStatus>();
	private final Map<Integer, Integer> handsMoved = new HashMap<Integer, Integer>();
	private final Map<Integer, Integer> handsSaved = new HashMap<Integer, Integer>();
	private byte[] authChallenge;
	private boolean authenticated;
	private int pairingRequests;

	// The records the band holds, in band byte form; record ids start at 1
	private final List<byte[]> records = new ArrayList<byte[]>();
	private final List<Integer> recordTimes = new ArrayList<Integer>();
	private int lastEpochTime;
	/** The app has fetched records since the last epoch record: the next record is timed anew. */
	private boolean epochDue = true;

	// The recording in progress: its start, how far it is recorded, and a timed activity's totals
	private long recordingStart;
	private long recordedUntil;
	private int recordedSteps;
	private int recordedDistanceM;
	// The timed activity's minute of the clock in progress, which the band counts as every minute
	// of the day: its end, steps, distance and active time
	private long minuteEnd;
	private int minuteSteps;
	private int minuteDistanceM;
	private int minuteSecs;

	// Boot loader: the firmware store
	private byte[] store = new byte[0];
	private int storeLen;
	private int storeOfs;
	private int storeStream;
	private int activations;

	// Segments of the request being received
	private final ByteArrayOutputStream request = new ByteArrayOutputStream();
	private int requestSequence;

	private FakeBand(String serial)
	{
		this.serial = serial;
		DataUtils.int64ToBytesBE(serialBytes, 0, Long.parseUnsignedLong(serial, 16));
		address = String.format("C0:%02X:%02X:%02X:%02X:%02X", serialBytes[3], serialBytes[4],
				serialBytes[5], serialBytes[6], serialBytes[7]);
		name = "Band " + serial.substring(12);
		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setGattConnectionInterceptor(this::gattOpened);
		controlRegs.put(REG_FILESYSTEM_UUID, 0x1000 | (serialBytes[7] & 0xFF));
	}

	// ------------------------------------------------------------------ what a run sees and gives

	public String serial() { return serial; }
	public String address() { return address; }
	public BluetoothDevice device() { return device; }
	public synchronized String firmwareVersion() { return versionMajor + "." + versionMinor + "." + buildNumber; }
	public synchronized boolean isConnected() { return link != null; }
	public synchronized boolean isAuthenticated() { return authenticated; }
	public synchronized int pairingRequests() { return pairingRequests; }
	public synchronized int hostPlatform() { return hostPlatform; }
	public synchronized long bandTime() { return now(); }
	public synchronized boolean timeSet() { return timeSet; }
	public synchronized int gmtOffsetSecs() { return gmtOffsetSecs; }
	public synchronized AbRequestSetTimeZones timeZones() { return timeZones; }
	public synchronized AbRequestSetNextDstChange nextDstChange() { return nextDstChange; }
	public synchronized GoalConfig goal() { return goal; }
	public synchronized int sleepGoalMinutes() { return sleepGoalMinutes; }
	public synchronized AlertConfig alert() { return alert; }
	public synchronized List<SmartAlarmConfig> smartAlarms() { return new ArrayList<SmartAlarmConfig>(smartAlarms); }
	public synchronized FullpowerNapConfig napConfig() { return napConfig; }
	public synchronized byte[] calibrationTable() { return calTable.clone(); }
	public synchronized SyncFilter recordFilter() { return recordFilter; }
	public synchronized AbRequestRestoreTodayData todayData() { return todayData; }
	public synchronized AbRequestSetHardwarePersonalization hardwarePersonalization() { return hardwarePersonalization; }
	public synchronized Integer controlRegister(int reg) { return controlRegs.get(reg); }
	public synchronized CommandStatus commandRegister(int id) { return commandRegs.get(id); }
	public synchronized int activations() { return activations; }
	/** Steps this hand (ABHand value) was moved by the saved alignments. */
	public synchronized int handSteps(int hand) { return handsSaved.getOrDefault(hand, 0); }

	/**
	 * Gives the band records to hold (steps per slot, sleep, naps...): each gets the next record id
	 * and is kept in its band byte form. Its time, which getRecsForTime looks at, is an epoch
	 * record's own timestamp, or else its epochTime if set, or else the last epoch record's time
	 * plus its offset.
	 */
	public synchronized void addRecords(ABRecord... recs)
	{
		for (ABRecord rec : recs)
		{
			if (rec instanceof ABEpochRecord)
				lastEpochTime = ((ABEpochRecord) rec).epochTimestamp;
			int time = rec instanceof ABEpochRecord ? lastEpochTime
					: rec.epochTime != 0 ? rec.epochTime : lastEpochTime + rec.offset;
			byte[] buf = new byte[ABRecord.getMaxSize() + 2];
			int n = rec.toByteArray(buf, 0);
			// the band's own form: little-endian type/offset header (and, for some records, body)
			rec.toByteArrayEmbeddedForBand(buf, 0);
			records.add(Arrays.copyOf(buf, n));
			recordTimes.add(time);
		}
	}

	public synchronized int recordCount() { return records.size(); }

	/** Makes this band another hardware platform (30 takes phone notifications), before it pairs. */
	public synchronized void setHardwareVersion(int v) { hardwareVersion = v; }

	/** The wearer does the pairing gesture: the band reports pairing OK on its status channel. */
	public void gesture()
	{
		CommandStatus cs = new CommandStatus();
		cs.id = CommandStatusIDs.NOTF_ID_BLE_PAIRING_STATUS;
		cs.data = new CommandStatusShortData(0);
		notifyStatus(cs);
	}

	/** Leaves range: the link drops and advertising stops. */
	public void outOfRange()
	{
		synchronized (this)
		{
			if (advertising != null)
				advertising.cancel(false);
			advertising = null;
		}
		dropLink();
	}

	// ------------------------------------------------------------------ radio

	private synchronized void startAdvertising()
	{
		if (advertising == null)
			advertising = radio.scheduleAtFixedRate(this::advertise, 0, 500, TimeUnit.MILLISECONDS);
	}

	private void advertise()
	{
		if (isConnected())
			return; // a connected band does not advertise
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		byte[] record = scanRecord();
		for (BluetoothAdapter.LeScanCallback cb : new ArrayList<BluetoothAdapter.LeScanCallback>(shadowOf(adapter).getLeScanCallbacks()))
			cb.onLeScan(device, RSSI, record);
	}

	/**
	 * Flags, the band service UUID, the manufacturer block (format 2: serial, brand, model) and
	 * the name, as AdvertisementData parses them.
	 */
	private byte[] scanRecord()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(2);
		out.write(0x01);
		out.write(0x06);
		byte[] uuid = WirelessBandUUIDs.ALL_SERVICE_BYTES[0];
		out.write(uuid.length + 1);
		out.write(0x07);
		out.write(uuid, 0, uuid.length);
		out.write(15);
		out.write(0xFF);
		out.write(0xFF);
		out.write(0xFF);
		out.write(2);
		out.write(serialBytes, 0, 8);
		out.write(brandId);
		byte[] model = new byte[2];
		DataUtils.int16ToBytes(model, 0, modelId);
		out.write(model, 0, 2);
		byte[] n = name.getBytes();
		out.write(n.length + 1);
		out.write(0x09);
		out.write(n, 0, n.length);
		return out.toByteArray();
	}

	/** connectGatt reached the band: its services become discoverable and the link comes up. */
	private void gattOpened(BluetoothGatt gatt)
	{
		BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
		Link l = new Link(gatt, app);
		shadowOf(gatt).setGattCallback(l);
		shadowOf(gatt).addDiscoverableService(l.service);
		shadowOf(gatt).allowCharacteristicNotification(l.data);
		shadowOf(gatt).allowCharacteristicNotification(l.stat);
		shadowOf(gatt).allowCharacteristicNotification(l.steps);
		// the connection completes a moment later, once connectGatt has returned
		radio.schedule(() -> {
			synchronized (FakeBand.this)
			{
				if (advertising == null)
					return; // out of range: the attempt never completes
			}
			shadowOf(gatt).notifyConnection(address);
		}, 100, TimeUnit.MILLISECONDS);
	}

	private void linkUp(Link l)
	{
		synchronized (this)
		{
			link = l;
			authenticated = false;
			l.enabled.clear();
		}
		BluetoothManager bm = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class);
		shadowOf(bm).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
		log.info("Band %s: link up", serial);
	}

	private void linkDown(Link l)
	{
		synchronized (this)
		{
			if (link == l)
				link = null;
		}
		// ShadowBluetoothManager only adds: take the device off its connected list
		List<?> connected = ReflectionHelpers.getStaticField(ShadowBluetoothManager.class, "bleDevices");
		synchronized (connected)
		{
			connected.removeIf(e -> device.equals(ReflectionHelpers.callInstanceMethod(e, "device")));
		}
		log.info("Band %s: link down", serial);
	}

	/** The band ends the link itself (reboot, out of range). */
	private void dropLink()
	{
		Link l;
		synchronized (this)
		{
			l = link;
		}
		if (l != null)
			shadowOf(l.gatt).notifyDisconnection(address);
	}

	private void notifyStatus(CommandStatus cs)
	{
		Link l;
		synchronized (this)
		{
			l = link;
		}
		if (l != null)
			l.notify(l.stat, cs.serializeData());
	}

	/**
	 * Stands between Robolectric's BluetoothGatt and the app's callback: it sees what the app
	 * writes and passes every event on to the app.
	 */
	private class Link extends BluetoothGattCallback
	{
		final BluetoothGatt gatt;
		final BluetoothGattCallback app;
		final BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		final BluetoothGattCharacteristic data = characteristic(DATACOMM,
				BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
		final BluetoothGattCharacteristic stat = characteristic(STAT,
				BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
		final BluetoothGattCharacteristic steps = characteristic(STEPS,
				BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
		final List<UUID> enabled = new ArrayList<UUID>();

		Link(BluetoothGatt gatt, BluetoothGattCallback app)
		{
			this.gatt = gatt;
			this.app = app;
		}

		private BluetoothGattCharacteristic characteristic(UUID uuid, int properties)
		{
			BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties,
					BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
			c.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
					BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
			service.addCharacteristic(c);
			return c;
		}

		/** Sends a notification on one of the band's characteristics (band thread). */
		void notify(BluetoothGattCharacteristic c, byte[] value)
		{
			synchronized (FakeBand.this)
			{
				if (link != this || !enabled.contains(c.getUuid()))
					return;
			}
			c.setValue(value);
			app.onCharacteristicChanged(gatt, c);
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState)
		{
			if (newState == BluetoothProfile.STATE_CONNECTED)
				linkUp(this);
			else if (newState == BluetoothProfile.STATE_DISCONNECTED)
				linkDown(this);
			app.onConnectionStateChange(g, status, newState);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status)
		{
			app.onServicesDiscovered(g, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status)
		{
			boolean allOn;
			synchronized (FakeBand.this)
			{
				if (Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
						&& !enabled.contains(d.getCharacteristic().getUuid()))
					enabled.add(d.getCharacteristic().getUuid());
				allOn = enabled.size() == 3;
			}
			app.onDescriptorWrite(g, d, status);
			if (allOn)
				radio.schedule(FakeBand.this::askForAuthentication, 100, TimeUnit.MILLISECONDS);
		}

		@Override
		public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status)
		{
			app.onDescriptorRead(g, d, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status)
		{
			if (c == data)
			{
				final byte[] segment = c.getValue().clone();
				radio.execute(() -> segmentIn(this, segment));
			}
			app.onCharacteristicWrite(g, c, status);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status)
		{
			app.onCharacteristicRead(g, c, status);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c)
		{
			app.onCharacteristicChanged(g, c);
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status)
		{
			app.onReadRemoteRssi(g, rssi, status);
		}

		@Override
		public void onReliableWriteCompleted(BluetoothGatt g, int status)
		{
			app.onReliableWriteCompleted(g, status);
		}
	}

	// ------------------------------------------------------------------ authentication and pairing

	/** On every new link the band asks the app to authenticate with the challenge it sends. */
	private void askForAuthentication()
	{
		byte[] challenge = new byte[8];
		new Random().nextBytes(challenge);
		synchronized (this)
		{
			authChallenge = challenge;
		}
		CommandStatus cs = new CommandStatus();
		cs.id = CommandStatusIDs.NOTF_ID_REQUEST_AUTH_RESPONSE;
		cs.data = new CommandStatusRawData(challenge);
		notifyStatus(cs);
	}

	/**
	 * The band's sign-on after authentication: its power mode, whether its time is set, its
	 * hardware platform and the id of the last record it holds.
	 */
	private void signOn()
	{
		CommandStatusBandConfigData config = new CommandStatusBandConfigData();
		synchronized (this)
		{
			Integer mode = controlRegs.get(REG_POWER_MODE);
			config.powerMode = mode == null ? 0 : mode;
			config.flags = timeSet ? CommandStatusBandConfigData.FLAG_TIME_IS_SET : 0;
			config.hardwarePlatformId = hardwareVersion;
			config.lastRecId = records.size();
			Integer recording = controlRegs.get(REG_RECORDING);
			config.recordingMode = recording == null ? 0 : recording;
		}
		CommandStatus cs = new CommandStatus();
		cs.id = CommandStatusIDs.NOTF_ID_BAND_CONFIGURATION;
		cs.data = config;
		notifyStatus(cs);
	}

	// ------------------------------------------------------------------ data channel

	/** One segment the app wrote on the data characteristic (band thread). */
	private void segmentIn(Link l, byte[] bytes)
	{
		AndroidWirelessBand.DataSegment seg = AndroidWirelessBand.DataSegment.fromBytes(bytes);
		if (seg.first)
		{
			request.reset();
			requestSequence = seg.sequence;
		}
		request.write(seg.bytes, 0, Math.max(0, seg.len - 1));
		if (!seg.last)
			return;

		byte[] raw = request.toByteArray();
		AbResponse rsp = answer(raw);
		log.info("Band %s: request %d answered with %d", serial, raw[0] & 0x7F, rsp.header.id & 0xFF);
		sendSegments(l, rsp.getByteStream(), requestSequence);
	}

	/** The response in segments; each carries the request's sequence bit, the last one 0x80. */
	private void sendSegments(Link l, byte[] bytes, int sequence)
	{
		int pos = 0;
		boolean first = true;
		while (pos < bytes.length)
		{
			int n = Math.min(SEGMENT_PAYLOAD, bytes.length - pos);
			AndroidWirelessBand.DataSegment seg = new AndroidWirelessBand.DataSegment();
			seg.len = n + 1;
			if (first)
				seg.len |= 0x40;
			if (sequence != 0)
				seg.len |= 0x20;
			if (pos + n == bytes.length)
				seg.len |= 0x80;
			System.arraycopy(bytes, pos, seg.bytes, 0, n);
			l.notify(l.data, seg.outBytes());
			pos += n;
			first = false;
		}
	}

	/** Decodes one request and answers it from the band's state. */
	private synchronized AbResponse answer(byte[] received)
	{
		int len = received[1] & 0xFF;
		if (received.length < len + 3 || !DataUtils.checkChecksum(received, len + 2))
			return new AbResponseNak(AbResponseNak.RC_INVALID_REQ);
		// Request classes read their full default body, so the bytes are padded to a whole packet.
		byte[] raw = Arrays.copyOf(received, AbMessage.AB_PROTOCOL_MAX_PACKET_SIZE + 1);
		int id = raw[0] & 0x7F;
		AbRequest req = id == AbMessage.AB_SET_SLEEP_GOAL ? new SleepGoal(raw) : AbRequest.getRequest(raw);
		if (req == null)
			return new AbResponseNak(4); // UNKNOWN_PDU

		switch (id)
		{
			case AbMessage.AB_HELLO:
				hostPlatform = ((AbRequestHello) req).platformIdentifier;
				return hello();

			case AbMessage.AB_GET_TIME:
			{
				AbResponseGetTime r = (AbResponseGetTime) AbResponse.getResponseForHeader(header(0x83, 9));
				r.epochTime = (int) now();
				r.offsetFromGmtSeconds = gmtOffsetSecs;
				r.dow = (byte) ((((now() + gmtOffsetSecs) / 86400) + 4) % 7); // 1970-01-01 was a Thursday
				return r;
			}

			case AbMessage.AB_SET_TIME_V2:
			{
				AbRequestSetTimeV2 r = (AbRequestSetTimeV2) req;
				clockOffsetSecs = (r.timeUTC & 0xFFFFFFFFL) - System.currentTimeMillis() / 1000;
				gmtOffsetSecs = r.offsetFromGmtSeconds;
				timeSet = true;
				return ack(id);
			}

			case AbMessage.AB_SET_TIME_ZONES:
				timeZones = (AbRequestSetTimeZones) req;
				return ack(id);

			case AbMessage.AB_SET_NEXT_DST_CHANGE:
				nextDstChange = (AbRequestSetNextDstChange) req;
				return ack(id);

			case AbMessage.AB_SET_GOAL:
				goal = ((AbRequestSetGoal) req).data;
				return ack(id);

			case AbMessage.AB_SET_SLEEP_GOAL:
				sleepGoalMinutes = ((AbRequestSetSleepGoal) req).totalSleepMinutes;
				return ack(id);

			case AbMessage.AB_SET_ALERT:
				alert = ((AbRequestSetAlert) req).data;
				return ack(id);

			case AbMessage.AB_GET_ALERT:
			{
				AbResponseGetAlert r = new AbResponseGetAlert();
				r.data = alert;
				return r;
			}

			case AbMessage.AB_SET_SMART_ALARM:
				smartAlarms.clear();
				smartAlarms.add(((AbRequestSetSmartAlarm) req).data);
				return ack(id);

			case AbMessage.AB_SET_SMART_ALARM_LIST:
				smartAlarms.clear();
				smartAlarms.addAll(Arrays.asList(((AbRequestSetSmartAlarmList) req).data));
				return ack(id);

			case AbMessage.AB_GET_SMART_ALARM:
			{
				int index = ((AbRequestGetSmartAlarm) req).index;
				if (index < 0 || index >= smartAlarms.size())
					return new AbResponseNak(AbResponseNak.NOT_FOUND);
				AbResponseGetSmartAlarm r = new AbResponseGetSmartAlarm();
				r.data = smartAlarms.get(index);
				return r;
			}

			case AbMessage.AB_SET_NAP:
				napConfig = ((AbRequestSetFPNapConfig) req).data;
				return ack(id);

			case AbMessage.AB_SET_CAL_TABLE:
				// the class reads no entries (its own length is the empty table's): keep the body
				calTableTimestamp = DataUtils.bytesToInt32BE(raw, AbHeader.SIZE);
				calTable = Arrays.copyOfRange(raw, AbHeader.SIZE + 4, AbHeader.SIZE + len);
				return ack(id);

			case AbMessage.AB_GET_CAL_TABLE:
			{
				// AbResponseGetCalTable writes and reads its whole data buffer, so it goes out full
				AbResponseGetCalTable r = new AbResponseGetCalTable();
				r.timestamp = calTableTimestamp;
				System.arraycopy(calTable, 0, r.data, 0, Math.min(calTable.length, r.data.length));
				r.header.len = 4 + r.data.length;
				return r;
			}

			case AbMessage.AB_SET_CONTROL_REG:
			{
				AbRequestSetControlReg r = (AbRequestSetControlReg) req;
				AbResponseSetControlReg rsp = new AbResponseSetControlReg();
				Integer old = controlRegs.put(r.regNum, r.newValue);
				if (r.regNum == REG_HAND_ALIGNMENT)
					alignHands(r.newValue & 0xFFFF);
				else if (r.regNum == REG_RECORDING)
					setRecording(old == null ? 0 : old, r.newValue);
				rsp.oldValue = old == null ? 0 : old;
				return rsp;
			}

			case AbMessage.AB_GET_CONTROL_REG:
			{
				AbResponseGetControlReg rsp = new AbResponseGetControlReg();
				Integer v = controlRegs.get(((AbRequestGetControlReg) req).regNum);
				rsp.value = v == null ? 0 : v;
				return rsp;
			}

			case AbMessage.AB_WRITE_COMMAND_REG:
				return writeCommandReg(((AbRequestWriteCommandReg) req).regData);

			case AbMessage.AB_SET_HARDWARE_PERSONALIZATION:
				hardwarePersonalization = (AbRequestSetHardwarePersonalization) req;
				return ack(id);

			case AbMessage.AB_RESTORE_TODAY_DATA:
				todayData = (AbRequestRestoreTodayData) req;
				return ack(id);

			case AbMessage.AB_SET_REC_FILTER:
			{
				AbRequestSetRecFilter r = (AbRequestSetRecFilter) req;
				if (r.dontSet == 0)
					recordFilter = r.filter;
				AbResponseSetRecFilter rsp = new AbResponseSetRecFilter();
				rsp.filter = recordFilter;
				return rsp;
			}

			case AbMessage.AB_START_GET_RECS:
			{
				Integer recording = controlRegs.get(REG_RECORDING);
				if (recording != null && recording != 0)
					recordUntil(recording, now());
				epochDue = true;
				long start = Math.max(1, ((AbRequestStartGetRecs) req).startingRecordID);
				AbResponseStartGetRecs rsp = new AbResponseStartGetRecs();
				rsp.recordId = start;
				rsp.recordCount = (int) Math.max(0, nextRecordId() - start);
				rsp.timestamp = (int) now();
				rsp.offsetFromGmtSeconds = gmtOffsetSecs;
				return rsp;
			}

			case AbMessage.AB_NEXT_RECORD_LIST:
				return nextRecordList(Math.max(1, ((AbRequestNextRecordList) req).startingRecordID));

			case AbMessage.AB_GET_RECS_FOR_TIME:
			{
				long t = ((AbRequestGetRecsForTime) req).epochStartTime & 0xFFFFFFFFL;
				int i = 0;
				while (i < records.size() && (recordTimes.get(i) & 0xFFFFFFFFL) < t)
					i++;
				AbResponseGetRecsForTime rsp = new AbResponseGetRecsForTime();
				rsp.startingRecordId = i + 1;
				rsp.recordCount = records.size() - i;
				return rsp;
			}

			case AbMessage.AB_MONITOR_DIRECT_COMMAND:
				return production(((AbRequestMonitorDirectCommand) req).commandId);

			case AbMessage.AB_GET_FLASH_INFO:
			{
				AbResponseGetFlashInfo rsp = new AbResponseGetFlashInfo();
				int used = 0;
				for (byte[] r : records)
					used += r.length;
				rsp.sectorSize = 4096;
				rsp.sectorCount = 64;
				rsp.auSize = 256;
				rsp.totalAuCount = rsp.sectorCount * rsp.sectorSize / rsp.auSize;
				rsp.writtenAuCount = (used + rsp.auSize - 1) / rsp.auSize;
				rsp.availableAuCount = rsp.totalAuCount - rsp.writtenAuCount;
				rsp.firstAvailableAu = rsp.writtenAuCount;
				rsp.nextRecordId = nextRecordId();
				return rsp;
			}

			case AbMessage.AB_GOODBYE:
			case AbMessage.AB_SET_TIME:
				return ack(id);

			case AbMessage.AB_FPBOOT_CONTROL:
				return bootControl((AbRequestBootControl) req);

			case AbMessage.AB_FPBOOT_DATA_WRITE:
			{
				byte[] d = ((AbRequestBootDataWrite) req).data;
				if (storeOfs + len > store.length)
					store = Arrays.copyOf(store, Math.max(storeOfs + len, store.length * 2));
				System.arraycopy(d, 0, store, storeOfs, len);
				storeOfs += len;
				storeLen = Math.max(storeLen, storeOfs);
				AbResponseBootDataWrite rsp = new AbResponseBootDataWrite();
				rsp.status = 0;
				return rsp;
			}

			case AbMessage.AB_FPBOOT_DATA_READ:
			{
				int n = Math.min(((AbRequestBootDataRead) req).readLen & 0xFF, AbResponseBootDataRead.BOOT_DATA_READ_MAX_PAYLOAD);
				n = Math.max(0, Math.min(n, storeLen - storeOfs));
				AbResponseBootDataRead rsp = new AbResponseBootDataRead();
				rsp.status = 0;
				System.arraycopy(store, storeOfs, rsp.data, 0, n);
				storeOfs += n;
				return rsp;
			}

			default:
				return new AbResponseNak(4); // UNKNOWN_PDU
		}
	}

	private static AbHeader header(int id, int len)
	{
		AbHeader h = new AbHeader();
		h.id = (byte) id;
		h.len = len;
		return h;
	}

	private static AbResponse ack(int requestId)
	{
		return AbResponse.getResponseForRequest(requestId);
	}

	private long now()
	{
		return System.currentTimeMillis() / 1000 + clockOffsetSecs;
	}

	private long nextRecordId()
	{
		return records.size() + 1;
	}

	private AbResponseHello hello()
	{
		AbResponseHello r = new AbResponseHello();
		r.deviceProtocolVersion = (byte) AbMessage.AB_PROTOCOL_VERSION;
		r.versionMajor = (byte) versionMajor;
		r.versionMinor = (byte) versionMinor;
		r.buildNumber = (short) buildNumber;
		r.epochTime = (int) now();
		System.arraycopy(serialBytes, 0, r.serialNumber, 0, 8);
		r.serialNumberLen = 8;
		// The charge is always reported as 80 percent in this stub and never drains or rises,
		// unlike a battery in use, so a low-battery path in the app is never reached through this
		// reply.
		r.batteryChargePercent = 80;
		r.flags = AbResponseHello.FLAG_SUPPORTS_OTA_DFU | AbResponseHello.FLAG_HAS_PROD_BRAND_MODEL_INFO
				| (timeSet ? 0 : AbResponseHello.FLAG_TIME_NOT_SET);
		r.offsetFromGmtSeconds = gmtOffsetSecs;
		r.recordFilter = recordFilter.recordFilter;
		r.calibrationTimeStampUtc = calTableTimestamp;
		r.bandHardwareVersion = (byte) hardwareVersion;
		// the requests this band answers, bit (id - 1)
		int[] ids = { 1, 2, 3, 5, 6, 7, 8, 10, 11, 12, 13, 14, 15, 16, 17, 18, 21, 25, 26, 28, 32, 34,
				35, 36, 37, 38, 39, 42, 43, 48, 49 };
		for (int i : ids)
			r.pduCapabilities[(i - 1) / 8] |= (byte) (1 << ((i - 1) % 8));
		return r;
	}

	/** The production data the band was made with; its brand and model are those it advertises. */
	private AbResponse production(int command)
	{
		AbResponseMonitorDirectCommand rsp = new AbResponseMonitorDirectCommand();
		switch (command)
		{
			case AbRequestMonitorDirectCommand.PROD_CONFIG:
				DataUtils.int32ToBytesBE(rsp.responseData, 0, brandId);
				return rsp;
			case AbRequestMonitorDirectCommand.PROD_OTHER:
				DataUtils.int32ToBytesBE(rsp.responseData, 0, modelId);
				return rsp;
			case AbRequestMonitorDirectCommand.PROD_DATE:
				DataUtils.int16ToBytesBE(rsp.responseData, 0, 2026);
				rsp.responseData[2] = 1;
				rsp.responseData[3] = 15;
				return rsp;
			case AbRequestMonitorDirectCommand.PROD_HW_REV:
			case AbRequestMonitorDirectCommand.PROD_TEST:
				return rsp;
			default:
				return new AbResponseNak(4); // UNKNOWN_PDU
		}
	}

	private void alignHands(int value)
	{
		if (value == 0xFF00)
			handsMoved.clear();
		else if (value == 0xFF01)
		{
			handsMoved.forEach((hand, steps) -> handsSaved.merge(hand, steps, Integer::sum));
			handsMoved.clear();
		}
		else
			handsMoved.merge((value >> 8) & 0xFF, (int) (byte) value, Integer::sum);
	}

	private AbResponse writeCommandReg(CommandStatus cs)
	{
		AbResponseWriteCommandReg rsp = new AbResponseWriteCommandReg();
		if (cs == null)
			return new AbResponseNak(AbResponseNak.RC_PARAM_ERROR);
		if (cs.id == CommandStatusIDs.ID_SET_AUTH_RESPONSE)
		{
			byte[] answer = cs.data instanceof CommandStatusRawData ? ((CommandStatusRawData) cs.data).rawData : null;
			// the raw value buffer is always MAX_RAW long: the challenge is its start
			if (authChallenge == null || answer == null
					|| !Arrays.equals(authChallenge, Arrays.copyOf(answer, authChallenge.length)))
				return new AbResponseNak(AbResponseNak.RC_BAD_KEY);
			authenticated = true;
			// signed on: the band tells the app its configuration
			radio.schedule(this::signOn, 50, TimeUnit.MILLISECONDS);
		}
		else if (cs.id == CommandStatusIDs.ID_BLE_SET_CONNECTION_INTERVAL
				|| cs.id == CommandStatusIDs.ID_BLE_SET_CONNECTION_INTERVAL_V2)
		{
			// the new interval is in effect: the band tells the app so
			final CommandStatus done = new CommandStatus();
			done.id = CommandStatusIDs.NOTF_ID_BLE_CONNECTION_INTERVAL;
			done.data = cs.data;
			radio.schedule(() -> notifyStatus(done), 50, TimeUnit.MILLISECONDS);
		}
		else if (cs.id == CommandStatusIDs.ID_BLE_REQUEST_PAIRING)
		{
			pairingRequests++;
			// the wearer taps the band when it asks
			radio.schedule(this::gesture, 1, TimeUnit.SECONDS);
		}
		commandRegs.put(cs.id, cs);
		rsp.status = 0;
		return rsp;
	}

	/**
	 * Next record list from this id: whole records in band form, then END (no more) or CONT;
	 * nextRecordId is the id to ask for next.
	 */
	private AbResponse nextRecordList(long start)
	{
		AbResponseNextRecordList rsp = new AbResponseNextRecordList();
		int pos = 0;
		int i = (int) start - 1;
		while (i < records.size() && pos + records.get(i).length <= RECORD_LIST_DATA)
		{
			byte[] r = records.get(i);
			System.arraycopy(r, 0, rsp.data, pos, r.length);
			pos += r.length;
			i++;
		}
		rsp.data[pos++] = i >= records.size() ? AbRequestNextRecordList.END : AbRequestNextRecordList.CONT;
		rsp.nextRecordId = i + 1;
		rsp.header.len = 4 + pos;
		return rsp;
	}

	// ------------------------------------------------------------------ recordings

	/**
	 * The app starts (1 sleep, 2 timed activity, 3 power nap) or stops (0) a recording: the band
	 * closes the one in progress (a timed activity with its cadence histogram and summary, sleep
	 * and a nap with their stop marker), opens the new one with its start marker, and tells the
	 * app on its status channel, which has the app sync.
	 */
	private void setRecording(int was, int mode)
	{
		if (was == mode)
			return;
		long t = now();
		if (was != 0)
		{
			recordUntil(was, t);
			if (was == 2)
			{
				if (minuteSecs > 0)
					recordMinute();
				StepCalibrationData row = strideRow();
				if (row != null && recordedSteps > 0)
				{
					ABCalStepHistRecord hist = new ABCalStepHistRecord();
					hist.cadence = row.getMinCadence();
					hist.stepCount = recordedSteps;
					record(hist, t);
				}
				ABSummaryRecord summary = new ABSummaryRecord();
				summary.summaryType = row == null ? ABSummaryRecord.STOP_WATCH_END_CAL_NONE : ABSummaryRecord.STOP_WATCH_END_CAL_DEFAULT;
				summary.cumulativeSteps = recordedSteps;
				summary.cumulativeDistanceM = recordedDistanceM;
				summary.cumulativeActiveTimeS = (int) (recordedUntil - recordingStart);
				summary.elapsedTimeSec = (int) (t - recordingStart);
				record(summary, t);
			}
			else
				record(marker(was == 1 ? ABMarkerRecord.SLEEP_MODE_STOP : ABMarkerRecord.FULLPOWER_NAP_MODE_STOP), t);
			notifyRecording(CommandStatusIDs.NOTF_ID_RECORDING_STOPPED, was);
		}
		if (mode != 0)
		{
			record(marker(mode == 1 ? ABMarkerRecord.SLEEP_MODE_START
					: mode == 2 ? ABMarkerRecord.STOP_WATCH_START : ABMarkerRecord.FULLPOWER_NAP_MODE_START), t);
			recordingStart = recordedUntil = t;
			recordedSteps = recordedDistanceM = 0;
			if (mode != 2)
				record(sleep(SleepType.AWAKE), t); // the wearer lies down awake
			notifyRecording(CommandStatusIDs.NOTF_ID_RECORDING_STARTED, mode);
		}
	}

	/**
	 * Records the recording in progress up to band time t: a step slot at the end of every ten
	 * seconds of a timed activity (the steps of the steady pace, their distance by the stride
	 * table's row for that pace) and, as the band counts its wearer's steps all day, a minute slot
	 * at the end of each minute of the clock with the step slots that ended in it; a sleep record
	 * every minute of sleep or a nap (the wearer lies still, in light sleep).
	 */
	private void recordUntil(int mode, long t)
	{
		int slot = mode == 2 ? STEP_SLOT_SECS : 60;
		StepCalibrationData row = mode == 2 ? strideRow() : null;
		for (; recordedUntil + slot <= t; recordedUntil += slot)
		{
			if (mode != 2)
			{
				record(sleep(SleepType.LIGHT), recordedUntil + slot);
				continue;
			}
			if (minuteSecs > 0 && recordedUntil + slot > minuteEnd)
				recordMinute();
			minuteEnd = (recordedUntil + slot + 59) / 60 * 60;
			ABStepRecord steps = new ABStepRecord();
			steps.stepRecordType = ABStepRecord.SRT_TEN_SECOND_SLOT;
			steps.measuredSteps = slot * 1000 / STEP_PERIOD_MS;
			steps.measuredDistanceM = row == null ? 0 : steps.measuredSteps * row.getDistancePerStep() / 100;
			steps.measuredActiveTimeS = slot;
			recordedSteps += steps.measuredSteps;
			recordedDistanceM += steps.measuredDistanceM;
			record(steps, recordedUntil + slot);
			minuteSteps += steps.measuredSteps;
			minuteDistanceM += steps.measuredDistanceM;
			minuteSecs += slot;
		}
	}

	/**
	 * The minute slot of the timed activity's steps in the minute in progress, at that minute's
	 * end (once the activity stops, the rest of its minute has no steps).
	 */
	private void recordMinute()
	{
		ABStepRecord minute = new ABStepRecord();
		minute.stepRecordType = ABStepRecord.SRT_ONE_MINUTE_SLOT;
		minute.measuredSteps = minuteSteps;
		minute.measuredDistanceM = minuteDistanceM;
		minute.measuredActiveTimeS = minuteSecs;
		record(minute, minuteEnd);
		minuteSteps = minuteDistanceM = minuteSecs = 0;
	}

	/**
	 * Keeps a record the band makes at band time t. A record holds its time as a 10-bit offset
	 * from the last epoch record, and a sync times the records it gets from the first epoch
	 * record among them: an epoch record and the GMT offset go first when the offset would not
	 * reach or the app has fetched records since.
	 */
	private void record(ABRecord rec, long t)
	{
		if (epochDue || t < lastEpochTime || t - lastEpochTime > 1023)
		{
			ABEpochRecord epoch = new ABEpochRecord();
			epoch.epochTimestamp = (int) t;
			epoch.recordId = nextRecordId();
			ABGmtRecord gmt = new ABGmtRecord();
			gmt.offsetFromGmtSecs = gmtOffsetSecs;
			addRecords(epoch, gmt);
			epochDue = false;
		}
		rec.offset = (int) (t - lastEpochTime);
		addRecords(rec);
	}

	/** The row of the stride table the app gave the band that the wearer's pace falls in, or null. */
	private StepCalibrationData strideRow()
	{
		AbResponseGetCalTable table = new AbResponseGetCalTable();
		System.arraycopy(calTable, 0, table.data, 0, Math.min(calTable.length, table.data.length));
		table.header.len = 4 + calTable.length;
		StepCalibrationData row = null;
		StepCalibrationData e;
		for (int i = 0; (e = table.deSerializeCalEntry(i)) != null; i++)
			if (e.getMinCadence() <= STEP_PERIOD_MS && (row == null || e.getMinCadence() > row.getMinCadence()))
				row = e;
		return row;
	}

	private static ABMarkerRecord marker(int type)
	{
		ABMarkerRecord m = new ABMarkerRecord();
		m.markerType = type;
		return m;
	}

	private static ABSleepRecord sleep(SleepType stage)
	{
		ABSleepRecord s = new ABSleepRecord();
		s.activityType = stage.value();
		return s;
	}

	/** A recording started or stopped, of this mode (register value), told as the app's type. */
	private void notifyRecording(int id, int mode)
	{
		final CommandStatus cs = new CommandStatus();
		cs.id = id;
		cs.data = new CommandStatusByteData(mode == 2 ? CommandStatusIDs.VALUE_ID_RECORDING_TYPE_TIMED_STEP
				: mode == 1 ? CommandStatusIDs.VALUE_ID_RECORDING_TYPE_SLEEP : CommandStatusIDs.VALUE_ID_RECORDING_TYPE_POWER_NAP);
		radio.schedule(() -> notifyStatus(cs), 50, TimeUnit.MILLISECONDS);
	}

	// ------------------------------------------------------------------ boot loader

	private AbResponse bootControl(AbRequestBootControl req)
	{
		int status = 0;
		switch (req.command)
		{
			case AbRequestBootControl.CMD_SET_STORAGE_STREAM:
				storeStream = req.extra;
				break;
			case AbRequestBootControl.CMD_FW_STORE_OPEN:
				storeOfs = 0;
				break;
			case AbRequestBootControl.CMD_FW_STORE_RESET:
				storeLen = 0;
				storeOfs = 0;
				break;
			case AbRequestBootControl.CMD_FW_STORE_TELL:
				break;
			case AbRequestBootControl.CMD_FW_STORE_SEEK:
				storeOfs = Math.min(req.offset, storeLen);
				break;
			case AbRequestBootControl.CMD_FW_STORE_CLOSE:
				break;
			case AbRequestBootControl.CMD_FW_ACTIVATE:
				status = activate() ? 0 : 1;
				break;
			default:
				status = 1;
		}
		// The body AbResponseBootControl reads: status, extra, offset, length, CRC (12 bytes).
		// Its own writer puts the CRC in four bytes past that body, so the band lays it out here.
		byte[] body = new byte[12];
		body[0] = (byte) status;
		body[1] = (byte) storeStream;
		DataUtils.int32ToBytesBE(body, 2, storeOfs);
		DataUtils.int32ToBytesBE(body, 6, storeLen);
		DataUtils.int16ToBytesBE(body, 10, DataUtils.crc(Arrays.copyOf(store, storeLen)));
		return new BandReply(0x80 | AbMessage.AB_FPBOOT_CONTROL, body);
	}

	/**
	 * Checks the stored image (MD5 digest, "MX", chunks of length, address, data, CRC, then a zero
	 * length), takes the version from the application's first bytes (major, minor, build
	 * big-endian) and reboots into it: the link drops and the band advertises again.
	 */
	private boolean activate()
	{
		byte[] img = Arrays.copyOf(store, storeLen);
		if (img.length < 22 || img[16] != 'M' || img[17] != 'X')
			return false;
		try
		{
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(img, 16, img.length - 16);
			if (!Arrays.equals(md5.digest(), Arrays.copyOf(img, 16)))
				return false;
		}
		catch (Exception e)
		{
			return false;
		}
		int pos = 18;
		int total = DataUtils.bytesToInt32BE(img, pos);
		if (total < 14 || pos + total > img.length)
			return false;
		int dataAt = pos + 8;
		versionMajor = img[dataAt] & 0xFF;
		versionMinor = img[dataAt + 1] & 0xFF;
		buildNumber = DataUtils.bytesToInt16BE(img, dataAt + 2) & 0xFFFF;
		activations++;
		storeLen = 0;
		storeOfs = 0;
		log.info("Band %s: activated firmware %s, rebooting", serial, firmwareVersion());
		radio.schedule(this::dropLink, 200, TimeUnit.MILLISECONDS);
		return true;
	}

	/** AbRequest.getRequest has no case for the sleep goal: the band reads the request itself. */
	private static class SleepGoal extends AbRequestSetSleepGoal
	{
		SleepGoal(byte[] raw)
		{
			readBytes(raw, AbHeader.SIZE);
		}
	}

	/** A reply whose body the band lays out itself. */
	private static class BandReply extends AbResponse
	{
		private final byte[] body;

		BandReply(int id, byte[] body)
		{
			super((byte) id, body.length);
			this.body = body;
		}

		@Override
		protected void fillBytes(byte[] stream, int startPos)
		{
			System.arraycopy(body, 0, stream, startPos, body.length);
		}
	}
}
