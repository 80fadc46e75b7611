/*
 * Speaks the band's request/response protocol for one session on an ABChannel. Every request goes
 * through transact, which counts the call as busy, tries the HowTo's timeouts in turn, updates the
 * BandStats counters and turns a NAK answer into ABError.NAK. Callers then check the answer's
 * class with expect before reading it. The first hello of a session is cached in lastHello, which
 * open() clears, and deviceProtoSupport, hardwareVersion and setActiveBandTimeToHostTime read from
 * that cache. Long transfers (records, firmware) stay busy across all their PDUs, so a cancel()
 * applies to the whole transfer.
 */
package com.telnonex.synchromesh;

import com.telnonex.activeband.BandStats;
import com.telnonex.activitystorage.SmartAlarm;
import com.telnonex.activitystorage.SmartAlarmList;
import com.telnonex.calibration.MotionCalibration;
import com.telnonex.firmware.ABFirmware;
import com.telnonex.support.DataUtils;
import com.telnonex.support.Logger;
import com.telnonex.support.lang.OutParam;
import com.telnonex.types.FPError;
import com.telnonex.types.RestoreTodayData;
import com.telnonex.types.TimeZoneConfig;
import com.telnonex.types.band.NextDstChange;
import com.telnonex.types.band.ProductionInfo;
import com.telnonex.types.band.messages.AbMessage;
import com.telnonex.types.band.messages.AbRequest;
import com.telnonex.types.band.messages.AbRequestAppendRecord;
import com.telnonex.types.band.messages.AbRequestBootControl;
import com.telnonex.types.band.messages.AbRequestBootDataRead;
import com.telnonex.types.band.messages.AbRequestBootDataWrite;
import com.telnonex.types.band.messages.AbRequestGetCalTable;
import com.telnonex.types.band.messages.AbRequestGetControlReg;
import com.telnonex.types.band.messages.AbRequestGetRecsForTime;
import com.telnonex.types.band.messages.AbRequestHello;
import com.telnonex.types.band.messages.AbRequestMonitorDirectCommand;
import com.telnonex.types.band.messages.AbRequestNextRecordList;
import com.telnonex.types.band.messages.AbRequestRestoreTodayData;
import com.telnonex.types.band.messages.AbRequestSetAlert;
import com.telnonex.types.band.messages.AbRequestSetCalTable;
import com.telnonex.types.band.messages.AbRequestSetControlReg;
import com.telnonex.types.band.messages.AbRequestSetFPNapConfig;
import com.telnonex.types.band.messages.AbRequestSetGoal;
import com.telnonex.types.band.messages.AbRequestSetHardwarePersonalization;
import com.telnonex.types.band.messages.AbRequestSetNextDstChange;
import com.telnonex.types.band.messages.AbRequestSetRecFilter;
import com.telnonex.types.band.messages.AbRequestSetSleepGoal;
import com.telnonex.types.band.messages.AbRequestSetSmartAlarmList;
import com.telnonex.types.band.messages.AbRequestSetTime;
import com.telnonex.types.band.messages.AbRequestSetTimeV2;
import com.telnonex.types.band.messages.AbRequestSetTimeZones;
import com.telnonex.types.band.messages.AbRequestStartGetRecs;
import com.telnonex.types.band.messages.AbRequestWriteCommandReg;
import com.telnonex.types.band.messages.AbResponse;
import com.telnonex.types.band.messages.AbResponseBootControl;
import com.telnonex.types.band.messages.AbResponseBootDataRead;
import com.telnonex.types.band.messages.AbResponseBootDataWrite;
import com.telnonex.types.band.messages.AbResponseGetCalTable;
import com.telnonex.types.band.messages.AbResponseGetControlReg;
import com.telnonex.types.band.messages.AbResponseGetFlashInfo;
import com.telnonex.types.band.messages.AbResponseGetRecsForTime;
import com.telnonex.types.band.messages.AbResponseHello;
import com.telnonex.types.band.messages.AbResponseMonitorDirectCommand;
import com.telnonex.types.band.messages.AbResponseNak;
import com.telnonex.types.band.messages.AbResponseNextRecordList;
import com.telnonex.types.band.messages.AbResponseSetControlReg;
import com.telnonex.types.band.messages.AbResponseSetRecFilter;
import com.telnonex.types.band.messages.AbResponseStartGetRecs;
import com.telnonex.types.band.messages.AbResponseWriteCommandReg;
import com.telnonex.types.band.records.ABInfoHostNoteRecord;
import com.telnonex.types.band.records.ABLocationRecord;
import com.telnonex.types.band.records.ABRecord;
import com.telnonex.types.calibration.StepCalibrationData;
import com.telnonex.types.commandstatus.CommandStatus;
import com.telnonex.types.commandstatus.CommandStatusShortData;
import com.telnonex.types.commandstatus.CommandStatusStringData;

import java.util.Calendar;

/**
 * The band protocol over an ABChannel. Each call builds its request PDU, sends it through the
 * channel with the timeouts and tries of a HowTo, turns a NAK into ABError.NAK, unpacks the
 * response and returns what the band answered.
 */
public class ABServices
{
	private static final Logger log = Logger.getLogger(ABServices.class);

	/**
	 * The default HowTo is a single try with this many seconds.
	 */
	private static final int DEFAULT_TIMEOUT_SECS = 5;

	/** Bytes per firmware store read and write PDU. */
	private static final int BOOT_READ_CHUNK = AbResponseBootDataRead.BOOT_DATA_READ_MAX_PAYLOAD;
	/**
	 * sendFirmware splits the image into pieces of at most this many bytes; the last piece may be
	 * shorter.
	 */
	private static final int BOOT_WRITE_CHUNK = AbRequestBootDataWrite.AB_PROTOCOL_BEST_DATA_PAYLOAD;

	/**
	 * How to talk to the band: one timeout in seconds per try, so the array length is the number
	 * of tries. The scaler stretches every timeout (slow links).
	 */
	public static class HowTo
	{
		/**
		 * One entry per try, in order. An empty array means no try is made, and transact then
		 * gives NOCOMM.
		 */
		private final int[] timeoutsPerTry;
		private double scaler = 1.0;

		public HowTo()
		{
			this(DEFAULT_TIMEOUT_SECS);
		}

		public HowTo(int timeoutSecs)
		{
			this(new int[] { timeoutSecs });
		}

		public HowTo(int[] timeoutsPerTry)
		{
			// Cloned, so later changes to the caller's array don't change this HowTo.
			this.timeoutsPerTry = timeoutsPerTry.clone();
		}

		public void setTimeoutScaler(double scaler)
		{
			this.scaler = scaler;
		}

		int tries()
		{
			return timeoutsPerTry.length;
		}

		int timeoutSecs(int attempt)
		{
			// The timeout is rounded up after scaling and is never below 1. Example: 5 s with
			// scaler 1.5 gives ceil(7.5) = 8; 5 s with scaler 0.1 gives ceil(0.5) = 1; an entry of
			// 0 also gives 1.
			return Math.max(1, (int) Math.ceil(timeoutsPerTry[attempt] * scaler));
		}
	}

	/** What the band tells about itself in its hello response. */
	public static class HelloInfo
	{
		public String deviceSerialNumber = "";
		public int deviceProtocolVersion;
		public byte bandHardwareVersion;
		public int firmwareVersionMajor;
		public int firmwareVersionMinor;
		public int firmwareBuildNumber;
		public int batteryChargePercent;
		public int deviceTimeEpochSecs;
		public int offsetFromGmtSecs;
		public int calibrationTimeStampUtc;
		public int flags;
		/**
		 * Empty until a hello fills it, so a HelloInfo that was never filled has no PDU bits.
		 */
		public byte[] pduBits = new byte[0];
		public ProductionInfo prodInfo = new ProductionInfo();
		/**
		 * Set only by hello() and copied by assign; ok() reports it.
		 */
		private boolean filled;

		public String firmwareVersionStr()
		{
			return firmwareVersionMajor + "." + firmwareVersionMinor + "." + firmwareBuildNumber;
		}

		/** True once a hello response has filled this in. */
		public boolean ok()
		{
			return filled;
		}

		/**
		 * Copies every field of rhs. pduBits is cloned and prodInfo is a fresh object, so the
		 * cached lastHello and a caller's HelloInfo never share those two objects.
		 */
		void assign(HelloInfo rhs)
		{
			deviceSerialNumber = rhs.deviceSerialNumber;
			deviceProtocolVersion = rhs.deviceProtocolVersion;
			bandHardwareVersion = rhs.bandHardwareVersion;
			firmwareVersionMajor = rhs.firmwareVersionMajor;
			firmwareVersionMinor = rhs.firmwareVersionMinor;
			firmwareBuildNumber = rhs.firmwareBuildNumber;
			batteryChargePercent = rhs.batteryChargePercent;
			deviceTimeEpochSecs = rhs.deviceTimeEpochSecs;
			offsetFromGmtSecs = rhs.offsetFromGmtSecs;
			calibrationTimeStampUtc = rhs.calibrationTimeStampUtc;
			flags = rhs.flags;
			pduBits = rhs.pduBits.clone();
			prodInfo = new ProductionInfo();
			prodInfo.assign(rhs.prodInfo);
			filled = rhs.filled;
		}
	}

	/** The host platform, as the hello request reports it to the band. */
	public enum PlatformType
	{
		ON_IPHONE(AbRequestHello.PLATFORM_IPHONE),
		ON_OTHER_MOBILE(AbRequestHello.PLATFORM_OTHER_MOBILE);

		/**
		 * The byte sent as platformIdentifier in the hello request.
		 */
		private final byte platformId;

		PlatformType(byte platformId)
		{
			this.platformId = platformId;
		}
	}

	/** The band's flash file system state (AB_GET_FLASH_INFO). */
	public static class FlashInfo
	{
		public byte manufacturerCode;
		public int sectorCount;
		public int sectorSize;
		public int auSize;
		public int writtenAuCount;
		public int availableAuCount;
		public int totalAuCount;
		public int firstAvailableAu;
		public int erasableSectorCount;
		public short pageHead;
		public short pageTail;
		public long nextRecordId;
		public byte headPageOffset;
	}

	private final ABChannel channel;
	private final PlatformType platform;
	/**
	 * Counters used when the channel does not hand out its own BandStats through ioctl.
	 */
	private final BandStats ownStats = new BandStats();
	/**
	 * Volatile because the transfer loops and exchange read it outside the lock. cancel() sets it
	 * only while busy > 0; end() clears it when the last request finishes, and open() also clears
	 * it.
	 */
	private volatile boolean cancelled;
	/** Requests in progress: a cancel applies to them alone. */
	private int busy;
	/**
	 * The first successful hello of the session. hello(out, true) and everything built on it
	 * answer from here, and open() clears it.
	 */
	private HelloInfo lastHello;

	public ABServices(ABChannel channel, PlatformType platform)
	{
		this.channel = channel;
		this.platform = platform;
	}

	public HowTo howTo(int timeoutSecs)
	{
		return new HowTo(timeoutSecs);
	}

	/*
	 * Session
	 */

	public ABError open()
	{
		// Clears a cancel left over from the previous session, on both this object and the
		// channel, so the new session starts uncancelled.
		cancelled = false;
		lastHello = null;
		channel.resetCancel();
		BandStats stats = stats();
		// Seconds since the epoch, as a double; close() uses it to work out deltaSyncTime.
		stats.syncStartTime = System.currentTimeMillis() / 1e3;
		return toABError(channel.open());
	}

	public ABError close()
	{
		BandStats stats = stats();
		// If syncStartTime is still 0, no duration is recorded.
		if (stats.syncStartTime != 0.0)
			stats.deltaSyncTime = System.currentTimeMillis() / 1e3 - stats.syncStartTime;
		return toABError(channel.close());
	}

	/** Makes the request in progress, if any, end with CANCEL; later calls go on as usual. */
	public synchronized void cancel()
	{
		// With nothing in progress the flag is left alone, so a stray cancel() does not make the
		// next request fail. The channel is cancelled either way.
		if (busy > 0)
			cancelled = true;
		channel.cancel();
	}

	public ABError goodbye()
	{
		AbResponse[] rsp = new AbResponse[1];
		// The answer's class is not checked; only transport errors and a NAK count as failures.
		return transact(AbRequest.getRequest(AbRequest.GOODBYE), rsp, pick());
	}

	/** The transfer counters of this channel. */
	public BandStats stats()
	{
		// The channel fills out[0]; any result other than NOERR with a BandStats falls back to
		// ownStats.
		Object[] out = new Object[1];
		if (channel.ioctl(ABChannel.IOCTL_GET_STATS, out) == FPError.NOERR && out[0] instanceof BandStats)
			return (BandStats) out[0];
		return ownStats;
	}

	/** The band's hardware version from its hello. */
	public int hardwareVersion() throws ABException
	{
		HelloInfo info = new HelloInfo();
		// Uses the cached hello, so no PDU is sent when the session already has one.
		ABError err = hello(info, true);
		if (err != ABError.NOERR)
			throw new ABException(err);
		return info.bandHardwareVersion;
	}

	/** Which PDUs the band supports, from its hello. */
	public ProtoPDUCheck deviceProtoSupport()
	{
		HelloInfo info = new HelloInfo();
		// A failed hello, or a protocol older than MINIMUM_PROTOCOL, gives the ProtoPDUCheck from
		// its no-argument constructor.
		if (hello(info, true) != ABError.NOERR || info.deviceProtocolVersion < ProtoPDUCheck.MINIMUM_PROTOCOL)
			return new ProtoPDUCheck();
		return new ProtoPDUCheck(info.deviceProtocolVersion, info.pduBits);
	}

	public ABError hello(HelloInfo out, HowTo ht)
	{
		return hello(out, false, ht);
	}

	/**
	 * Says hello to the band and fills out from its answer. With cached, the answer of an earlier
	 * hello in this session is used when there is one.
	 */
	public ABError hello(HelloInfo out, boolean cached, HowTo... ht)
	{
		// Only a cached call skips the band; hello(out, ht) always sends a new request and
		// refreshes the cache.
		if (cached && lastHello != null)
		{
			out.assign(lastHello);
			return ABError.NOERR;
		}

		AbRequestHello req = new AbRequestHello();
		req.hostProtocolVersion = (byte) AbMessage.AB_PROTOCOL_VERSION;
		req.platformIdentifier = platform.platformId;
		req.hostReqBandMaxFSKFreq = 0;

		AbResponse[] rsp = new AbResponse[1];
		ABError err = transact(req, rsp, pick(ht));
		if (err == ABError.NOERR)
			err = expect(rsp[0], AbResponseHello.class);
		if (err != ABError.NOERR)
			return err;

		AbResponseHello h = (AbResponseHello) rsp[0];
		HelloInfo info = new HelloInfo();
		info.deviceSerialNumber = h.formattedSerial();
		// The masks read the byte fields as unsigned, e.g. a protocol byte of (byte) 0x90 gives
		// 144, not -112. The build number is read as 16 bits unsigned.
		info.deviceProtocolVersion = h.deviceProtocolVersion & 0xFF;
		info.bandHardwareVersion = h.bandHardwareVersion;
		info.firmwareVersionMajor = h.versionMajor & 0xFF;
		info.firmwareVersionMinor = h.versionMinor & 0xFF;
		info.firmwareBuildNumber = h.buildNumber & 0xFFFF;
		info.batteryChargePercent = h.batteryChargePercent & 0xFF;
		info.deviceTimeEpochSecs = h.epochTime;
		info.offsetFromGmtSecs = h.offsetFromGmtSeconds;
		info.calibrationTimeStampUtc = h.calibrationTimeStampUtc;
		info.flags = h.flags;
		// Bands at or above BITS_FROM_DEVICE_MINIMUM_PROTOCOL report their PDU bitmap themselves;
		// for older protocols the bitmap comes from ProtoPDUCheck's defaults for that version.
		if (info.deviceProtocolVersion >= ProtoPDUCheck.BITS_FROM_DEVICE_MINIMUM_PROTOCOL)
			info.pduBits = h.pduCapabilities.clone();
		else
			info.pduBits = ProtoPDUCheck.defaultBitsForProto(info.deviceProtocolVersion);
		// Marked filled before the production info is read, so a failure there still leaves a
		// usable hello.
		info.filled = true;
		if ((h.flags & AbResponseHello.FLAG_HAS_PROD_BRAND_MODEL_INFO) != 0)
			readProductionInfo(info.prodInfo);

		// The cache keeps its own object, and out gets a copy through assign.
		lastHello = info;
		out.assign(info);
		log.info("Hello from " + info.deviceSerialNumber + " protocol " + info.deviceProtocolVersion
				+ " firmware " + info.firmwareVersionStr() + " battery " + info.batteryChargePercent + "%");
		return ABError.NOERR;
	}

	/** The band's serial number from its hello, or "" when the band does not answer. */
	public String getDeviceSerialNumber(HowTo... ht)
	{
		HelloInfo info = new HelloInfo();
		// Answers from the cache when there is one, so only the first successful call in a session
		// talks to the band.
		if (hello(info, true, ht) != ABError.NOERR)
			return "";
		return info.deviceSerialNumber;
	}

	/*
	 * Registers
	 */

	public ABError setControlRegister(int reg, int value)
	{
		// No old value is wanted, and the default HowTo is used.
		return setControlRegister(reg, value, null);
	}

	/**
	 * Writes a 16-bit control register; outOldValue[0], when given, receives the value it had.
	 */
	public ABError setControlRegister(int reg, int value, int[] outOldValue, HowTo... ht)
	{
		AbRequestSetControlReg req = new AbRequestSetControlReg();
		req.regNum = reg;
		req.newValue = value;
		AbResponse[] rsp = new AbResponse[1];
		ABError err = transact(req, rsp, pick(ht));
		if (err == ABError.NOERR)
			err = expect(rsp[0], AbResponseSetControlReg.class);
		// The old value is masked to 16 bits, so 0xFFFF reads as 65535.
		if (err == ABError.NOERR && outOldValue != null && outOldValue.length > 0)
			outOldValue[0] = ((AbResponseSetControlReg) rsp[0]).oldValue & 0xFFFF;
		return err;
	}

	/** Reads a 16-bit control register into out[0]. */
	public ABError getControlRegister(byte reg, int[] out, HowTo... ht)
	{
		AbRequestGetControlReg req = new AbRequestGetControlReg();
		// The byte register number is widened as unsigned, e.g. (byte) 0x80 gives 128.
		req.regNum = reg & 0xFF;
		AbResponse[] rsp = new AbResponse[1];
		ABError err = transact(req, rsp, pick(ht));
		if (err == ABError.NOERR)
			err = expect(rsp[0], AbResponseGetControlReg.class);
		if (err == ABError.NOERR)
			out[0] = ((AbResponseGetControlReg) rsp[0]).value & 0xFFFF;
		return err;
	}

	/**
	 * Writes a command/status block to the band; a non-zero status in its answer is an error
	 * code.
	 */
	public ABError writeCommandReg(CommandStatus cs, HowTo... ht)
	{
		AbResponse[] rsp = new AbResponse[1];
		ABError err = transact(new AbRequestWriteCommandReg(cs), rsp, pick(ht));
		if (err == ABError.NOERR)
			err = expect(rsp[0], AbResponseWriteCommandReg.class);
		if (err == ABError.NOERR)
		{
			// The status is read as a signed 16-bit value, so 0xFFFF becomes -1 before it is
			// mapped to an ABError.
			int status = (short) ((AbResponseWriteCommandReg) rsp[0]).status;
			if (status != 0)
			{
				err = ABError.getErrorFromCode(status);
				// A non-zero status whose code maps to NOERR still counts as a failure, reported
				// as CMD_ERROR.
				if (err == ABError.NOERR)
					err = ABError.CMD_ERROR;
			}
		}
		return err;
	}

	public ABError writeCommandReg16(int id, int value)
	{
		CommandStatus cs = new CommandStatus();
		cs.id = id;
		// value goes into the block as CommandStatusShortData, and the default HowTo is used.
		cs.data = new CommandStatusShortData(value);
		return writeCommandReg(cs);
	}

	public ABError writeCommandRegStr(int id, String value, HowTo ht)
	{
		CommandStatus cs = new CommandStatus();
		cs.id = id;
		cs.data = new CommandStatusStringData(value);
		return writeCommandReg(cs, ht);
	}

	/*
	 * Configuration
	 */

	public ABError sendAlertConfig(AlertConfig config, HowTo... ht)
	{
		AbRequestSetAlert req = new AbRequestSetAlert();
		req.data.type = config.type;
		req.data.dayMask = config.dayMask;
		req.data.startTimeMins = config.startTimeMins;
		req.data.stopTimeMins = config.stopTimeMins;
		req.data.durationMins = config.durationMins;
		req.data.threshold = config.threshold;
		return transactNoData(req, pick(ht));
	}

	public ABError sendGoalConfig(GoalConfig config, HowTo... ht)
	{
		AbRequestSetGoal req = new AbRequestSetGoal();
		req.data.type = config.type;
		req.data.startTimeMins = config.startTimeMins;
		req.data.stopTimeMins = config.stopTimeMins;
		req.data.yellowFlashThreshold = config.yellowFlashThreshold;
		req.data.greenFlashThreshold = config.greenFlashThreshold;
		req.data.greenSolidThreshold = config.greenSolidThreshold;
		return transactNoData(req, pick(ht));
	}

	public ABError sendFullpowerNapConfig(FullpowerNapConfig config, HowTo... ht)
	{
		AbRequestSetFPNapConfig req = new AbRequestSetFPNapConfig();
		req.data.defaultDurationSecs = config.defaultDurationSecs;
		req.data.maxDurationSecs = config.maxDurationSecs;
		return transactNoData(req, pick(ht));
	}

	/**
	 * Sends the window alarms that are in use and enabled, at most eight; the window ends at the
	 * alarm's stop time.
	 */
	public ABError sendSmartAlarmConfig(SmartAlarmList alarms, HowTo... ht)
	{
		AbRequestSetSmartAlarmList req = new AbRequestSetSmartAlarmList();
		// n counts the alarms written into req.data; it is also the index of the next free slot.
		int n = 0;
		for (SmartAlarm alarm : alarms)
		{
			// Enabled alarms beyond the limit are dropped without an error.
			if (n >= AbRequestSetSmartAlarmList.MAX_SUPPORTED_SMART_ALARMS)
				break;
			// Alarms that are not in use, are disabled or have no window take no slot.
			if (!alarm.inUse || !alarm.enabled || alarm.win == null)
				continue;
			com.telnonex.types.band.SmartAlarmConfig config = new com.telnonex.types.band.SmartAlarmConfig();
			// The window opens windowMins before the stop time, wrapped into 0..1439 minutes.
			// Example: stop 30 (00:30) with a 45-minute window gives (30 - 45 + 1440) % 1440 =
			// 1425, which is 23:45 the day before.
			config.setStartTimeMins((alarm.stopTimeMins - alarm.win.windowMins + 1440) % 1440);
			config.setStopTimeMins(alarm.stopTimeMins);
			config.dayMask = (byte) alarm.dayMask;
			req.data[n++] = config;
		}
		return transactNoData(req, pick(ht));
	}

	public ABError sendSleepGoal(int minutes, HowTo... ht)
	{
		AbRequestSetSleepGoal req = new AbRequestSetSleepGoal();
		// Cast to short, so only the low 16 bits of minutes are sent.
		req.totalSleepMinutes = (short) minutes;
		return transactNoData(req, pick(ht));
	}

	public ABError restoreTodayData(RestoreTodayData data, HowTo... ht)
	{
		AbRequestRestoreTodayData req = new AbRequestRestoreTodayData();
		req.data = data;
		return transactNoData(req, pick(ht));
	}

	public ABError setNextDstChange(NextDstChange change, HowTo... ht)
	{
		AbRequestSetNextDstChange req = new AbRequestSetNextDstChange();
		req.nextTimeChangeEpoch = change.tEpoch;
		req.newOffsetFromGmtSeconds = change.gmtOffset;
		req.willBeDst = change.willBeDst;
		return transactNoData(req, pick(ht));
	}

	public ABError setTimeZones(TimeZoneConfig[] zones, HowTo... ht)
	{
		return transactNoData(new AbRequestSetTimeZones(zones), pick(ht));
	}

	/** Sets the band's clock and GMT offset to the host's. */
	public ABError setActiveBandTimeToHostTime(HowTo... ht)
	{
		final HowTo how = pick(ht);
		final long now = System.currentTimeMillis();
		// Read once here, so the v1 and v2 requests carry the same offset.
		final int gmtOffset = com.telnonex.activitystorage.Time.hostGmtOffset();
		AbRequest req;
		// deviceProtoSupport reads the cached hello, so it may send a hello first when the session
		// has none yet.
		if (deviceProtoSupport().setTimeV2())
		{
			AbRequestSetTimeV2 v2 = new AbRequestSetTimeV2();
			// Whole seconds of UTC; the (int) cast keeps 32 bits.
			v2.timeUTC = (int) (now / 1000);
			v2.offsetFromGmtSeconds = gmtOffset;
			req = v2;
		}
		else
		{
			// Calendar.getInstance() uses the host's default time zone, so the fields below are
			// local time.
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(now);
			AbRequestSetTime v1 = new AbRequestSetTime();
			v1.year = (short) cal.get(Calendar.YEAR);
			// Calendar months start at 0, so January is sent as 1. The day of week is Calendar's,
			// from 1 for Sunday to 7 for Saturday.
			v1.month = (byte) (cal.get(Calendar.MONTH) + 1);
			v1.day = (byte) cal.get(Calendar.DAY_OF_MONTH);
			v1.dow = (byte) cal.get(Calendar.DAY_OF_WEEK);
			v1.hour = (byte) cal.get(Calendar.HOUR_OF_DAY);
			v1.minute = (byte) cal.get(Calendar.MINUTE);
			v1.seconds = (byte) cal.get(Calendar.SECOND);
			v1.offsetFromGmtSeconds = gmtOffset;
			req = v1;
		}
		return transactNoData(req, how);
	}

	/** Appends a location record (hundredths of a degree, tens of metres) to the band's data. */
	public ABError storeLocation(double latitude, double longitude, double altitudeMeters, HowTo... ht)
	{
		ABLocationRecord rec = new ABLocationRecord();
		// Rounded to the nearest hundredth: 37.7749 degrees gives 3777.49, which is sent as 3777.
		rec.latCentiDegs = (int) Math.round(latitude * 100.0);
		rec.lonCentiDegs = (int) Math.round(longitude * 100.0);
		// Clamped to what fits in one unsigned byte: 1234 m gives 123, 3000 m gives 300 and is
		// clamped to 255, and -50 m gives 0.
		rec.altDecaMeters = Math.max(0, Math.min(255, (int) Math.round(altitudeMeters / 10.0)));
		AbRequestAppendRecord req = new AbRequestAppendRecord();
		req.record = rec;
		return transactNoData(req, pick(ht));
	}

	/**
	 * Sets the band's record filter; outFilter, when given, receives the filter the band echoes.
	 */
	public ABError setFilter(SyncFilter filter, SyncFilter outFilter, HowTo... ht)
	{
		AbRequestSetRecFilter req = new AbRequestSetRecFilter();
		req.dontSet = 0;
		req.filter.recordFilter = filter.recordFilter;
		req.filter.timeFilter = filter.timeFilter;
		// filter.filterTimes must hold at least MAX_TIME_FILTERS entries, or arraycopy throws.
		System.arraycopy(filter.filterTimes, 0, req.filter.filterTimes, 0, SyncFilter.MAX_TIME_FILTERS);
		AbResponse[] rsp = new AbResponse[1];
		ABError err = transact(req, rsp, pick(ht));
		if (err == ABError.NOERR)
			err = expect(rsp[0], AbResponseSetRecFilter.class);
		// outFilter gets the filter the band echoes back, not a copy of the one that was sent.
		if (err == ABError.NOERR && outFilter != null)
		{
			AbResponseSetRecFilter echo = (AbResponseSetRecFilter) rsp[0];
			outFilter.recordFilter = echo.filter.recordFilter;
			outFilter.timeFilter = echo.filter.timeFilter;
			System.arraycopy(echo.filter.filterTimes, 0, outFilter.filterTimes, 0, SyncFilter.MAX_TIME_FILTERS);
		}
		return err;
	}

	public ABError sendHardwarePersonality(int key, byte[] data, HowTo... ht)
	{
		return transactNoData(new AbRequestSetHardwarePersonalization(key, data), pick(ht));
	}

	/** Sends the calibrator's stride table, stamped with time tNew. */
	public ABError sendCalibrationTable(int tNew, MotionCalibration cal, HowTo... ht)
	{
		AbRequestSetCalTable req = new AbRequestSetCalTable();
		req.timestamp = tNew;
		// Entries go in index order. The first entry that serializeCalEntry refuses stops the call
		// with PARAM_ERR before anything is sent.
		for (int i = 0; i < cal.getTableEntries(); i++)
		{
			if (!req.serializeCalEntry(cal.getStepCalibrationEntry(i)))
				return ABError.PARAM_ERR;
		}
		return transactNoData(req, pick(ht));
	}

	/** Reads the band's stride table. */
	public ABError getCalibrationTable(CalStrideTable out, HowTo... ht)
	{
		AbRequestGetCalTable req = new AbRequestGetCalTable();
		// A single answer is read, starting from index 0; no further requests are made for later
		// entries.
		req.startIndex = 0;
		AbResponse[] rsp = new AbResponse[1];
		ABError err = transact(req, rsp, pick(ht));
		if (err == ABError.NOERR)
			err = expect(rsp[0], AbResponseGetCalTable.class);
		if (err != ABError.NOERR)
			return err;

		AbResponseGetCalTable table = (AbResponseGetCalTable) rsp[0];
		out.timestamp = table.timestamp;
		int n = 0;
		// Copying stops at the first entry the answer cannot give (null) or when out.entry is
		// full, whichever comes first; entryCount records how many were copied.
		while (n < out.entry.length)
		{
			StepCalibrationData entry = table.deSerializeCalEntry(n);
			if (entry == null)
				break;
			out.entry[n++] = entry;
		}
		out.entryCount = (byte) n;
		return ABError.NOERR;
	}

	/** Tells the band that the recording with this unique id was deleted (a host note record). */
	public ABError markRecordingDeleted(long uniqueId, HowTo... ht)
	{
		ABInfoHostNoteRecord note = new ABInfoHostNoteRecord();
		note.subSubType = ABInfoHostNoteRecord.DEL_RECORDING;
		// Only the low 32 bits of uniqueId are written into the note, at position 0.
		note.setInt((int) uniqueId, 0);
		AbRequestAppendRecord req = new AbRequestAppendRecord();
		req.record = note;
		return transactNoData(req, pick(ht));
	}

	/*
	 * Records
	 */

	/**
	 * Pulls records from startRecordId on, at most maxRecords, and hands each to the listener
	 * as it comes off the band (not inflated). Each AB_NEXT_RECORD_LIST answer holds records one
	 * after another, each with its little-endian type/offset header; a first byte of END (0xFF)
	 * ends the whole transfer, CONT (0xFE) ends this answer's records, and so does the end of
	 * its data. The listener may stop the transfer by throwing.
	 */
	public ABError getMultipleRecordsRaw(ABServicesListener listener, long startRecordId, long maxRecords,
			HowTo htStart, HowTo htGet) throws ABException
	{
		// Staying busy for the whole transfer means a cancel() that arrives between two PDUs is
		// not lost: cancelled stays set until the end() below brings busy back to 0.
		begin();
		try
		{
			return records(listener, startRecordId, maxRecords, htStart, htGet);
		}
		finally
		{
			end();
		}
	}

	private ABError records(ABServicesListener listener, long startRecordId, long maxRecords,
			HowTo htStart, HowTo htGet) throws ABException
	{
		AbRequestStartGetRecs start = new AbRequestStartGetRecs();
		start.startingRecordID = startRecordId;
		AbResponse[] rsp = new AbResponse[1];
		ABError err = transact(start, rsp, pick(htStart));
		if (err == ABError.NOERR)
			err = expect(rsp[0], AbResponseStartGetRecs.class);
		// Unlike most calls here, a failure is thrown as ABException rather than returned.
		if (err != ABError.NOERR)
			throw new ABException(err);

		AbResponseStartGetRecs started = (AbResponseStartGetRecs) rsp[0];
		log.info("Band has " + started.recordCount + " records from " + started.recordId);
		// Nothing to fetch: no NEXT_RECORD_LIST request is sent and the listener is never called.
		if (started.recordCount <= 0 || maxRecords <= 0)
			return ABError.NOERR;

		// total is used only for percentages. It is at least 1 here because both counts are
		// positive, so percent() never divides by zero.
		final long total = Math.min((long) started.recordCount, maxRecords);
		// Record ids are unsigned 32-bit values on the wire; the mask turns a negative int into
		// its unsigned value, e.g. -1 into 4294967295.
		long nextId = started.recordId & 0xFFFFFFFFL;
		long delivered = 0;
		// Each record is held back until the next one arrives, so the last record delivered can be
		// flagged as final, with 100 percent.
		ABRecord held = null;
		boolean end = false;

		while (!end)
		{
			// Checked before each request, so a cancel between two answers stops the transfer even
			// though exchange also checks the flag.
			if (cancelled)
				throw new ABException(ABError.CANCEL);
			listener.startReqRecords(nextId);

			AbRequestNextRecordList next = new AbRequestNextRecordList();
			next.startingRecordID = nextId;
			err = transact(next, rsp, pick(htGet));
			if (err == ABError.NOERR)
				err = expect(rsp[0], AbResponseNextRecordList.class);
			if (err != ABError.NOERR)
				throw new ABException(err);

			listener.hereComeRecords();
			AbResponseNextRecordList list = (AbResponseNextRecordList) rsp[0];
			byte[] data = list.data;
			int pos = 0;
			int count = 0;
			while (pos < data.length)
			{
				int marker = data[pos] & 0xFF;
				if (marker == AbResponseNextRecordList.END)
				{
					end = true;
					break;
				}
				if (marker == AbResponseNextRecordList.CONT)
					break;

				// Fewer than two bytes left cannot hold a record header, so the rest of this
				// answer is skipped.
				if (pos + 2 > data.length)
					break;
				ABRecord rec;
				try
				{
					rec = ABRecord.createFromByteArray(data, pos, true);
				}
				catch (RuntimeException e)
				{
					log.error("Bad record at " + pos + " of " + data.length + ": " + e);
					// A record that will not parse ends the whole transfer with BAD_CONTENT;
					// records already handed to the listener stay delivered.
					throw new ABException(ABError.BAD_CONTENT, e);
				}
				// The parsed record's getSize() moves pos to the next record's header in the same
				// answer.
				pos += rec.getSize();
				count++;

				// The previous record is now known not to be the last, so it goes to the listener
				// as not final.
				if (held != null)
				{
					delivered++;
					listener.notifyRecord(held, percent(delivered, total), false);
				}
				held = rec;
				// held is record number delivered + 1; once that reaches maxRecords the loop
				// stops, and the notify after the loop delivers it. Example with maxRecords 2: the
				// first record is held; the second delivers the first at percent(1, total) and
				// becomes held; 1 + 1 >= 2 stops the loop; the second then goes out with 100 and
				// true.
				if (delivered + 1 >= maxRecords)
				{
					end = true;
					break;
				}
			}
			// An answer with no records ends the loop, so a band that keeps answering with nothing
			// new cannot keep the transfer going.
			if (count == 0)
				end = true;
			// The next request starts at the id the band names, not at the last parsed id plus
			// one.
			nextId = list.nextRecordId & 0xFFFFFFFFL;
		}

		// Reached only without an exception; after a cancel or an error the held record is never
		// delivered.
		if (held != null)
			listener.notifyRecord(held, 100, true);
		return ABError.NOERR;
	}

	/**
	 * The id of the band's first record at or after time t (outRecId[0]); the band's answer
	 * carries no time, so outTimeOfLast is left as it is.
	 */
	public ABError getAvailableRecordsAfterTime(int t, long[] outRecId, int[] outTimeOfLast)
	{
		AbRequestGetRecsForTime req = new AbRequestGetRecsForTime();
		req.epochStartTime = t;
		AbResponse[] rsp = new AbResponse[1];
		ABError err = transact(req, rsp, pick());
		if (err == ABError.NOERR)
			err = expect(rsp[0], AbResponseGetRecsForTime.class);
		if (err == ABError.NOERR && outRecId != null && outRecId.length > 0)
			outRecId[0] = ((AbResponseGetRecsForTime) rsp[0]).startingRecordId & 0xFFFFFFFFL;
		return err;
	}

	/*
	 * Diagnostics
	 */

	public ABError getFlashInfo(FlashInfo out)
	{
		AbResponse[] rsp = new AbResponse[1];
		// GET_FLASH_INFO is sent as the bare request that AbRequest.getRequest builds from its id
		// alone.
		ABError err = transact(AbRequest.getRequest(AbRequest.GET_FLASH_INFO), rsp, pick());
		if (err == ABError.NOERR)
			err = expect(rsp[0], AbResponseGetFlashInfo.class);
		if (err != ABError.NOERR)
			return err;

		AbResponseGetFlashInfo fi = (AbResponseGetFlashInfo) rsp[0];
		out.manufacturerCode = fi.manufacturerCode;
		out.sectorCount = fi.sectorCount;
		out.sectorSize = fi.sectorSize;
		out.auSize = fi.auSize;
		out.writtenAuCount = fi.writtenAuCount;
		out.availableAuCount = fi.availableAuCount;
		out.totalAuCount = fi.totalAuCount;
		out.firstAvailableAu = fi.firstAvailableAu;
		out.erasableSectorCount = fi.erasableSectorCount;
		out.pageHead = fi.pageHead;
		out.pageTail = fi.pageTail;
		out.nextRecordId = fi.nextRecordId;
		out.headPageOffset = fi.headPageOffset;
		return ABError.NOERR;
	}

	/**
	 * Runs a monitor command with up to four input bytes; copies the band's answer into output,
	 * at most outputLen[0] bytes, and puts the count copied in outputLen[0].
	 */
	public ABError monitorDirectCommand(int commandId, byte[] input, byte[] output, byte[] outputLen)
	{
		AbRequestMonitorDirectCommand req = new AbRequestMonitorDirectCommand();
		req.commandId = commandId;
		// At most commandData.length bytes of input are copied and any extra bytes are dropped;
		// with a null input the request's command data is sent as it is.
		if (input != null)
			System.arraycopy(input, 0, req.commandData, 0, Math.min(input.length, req.commandData.length));
		AbResponse[] rsp = new AbResponse[1];
		ABError err = transact(req, rsp, pick());
		if (err == ABError.NOERR)
			err = expect(rsp[0], AbResponseMonitorDirectCommand.class);
		if (err == ABError.NOERR && output != null)
		{
			byte[] answer = ((AbResponseMonitorDirectCommand) rsp[0]).responseData;
			// The number of bytes copied is the smallest of the answer's length, output's length
			// and outputLen[0] read as unsigned. Example: a 6-byte answer into an 8-byte output
			// with outputLen[0] = 8 copies 6 bytes and sets outputLen[0] to 6.
			int n = Math.min(answer.length, output.length);
			if (outputLen != null && outputLen.length > 0)
				n = Math.min(n, outputLen[0] & 0xFF);
			System.arraycopy(answer, 0, output, 0, n);
			if (outputLen != null && outputLen.length > 0)
				outputLen[0] = (byte) n;
		}
		return err;
	}

	/** Production date: year (16 bits), month, day. */
	public ABError readProductionDate(int[] ymd)
	{
		// The buffer starts zeroed, so any bytes the band does not send read as 0.
		byte[] answer = new byte[8];
		ABError err = monitorDirectCommand(AbRequestMonitorDirectCommand.PROD_DATE, null, answer, new byte[] { 8 });
		if (err == ABError.NOERR)
		{
			// The year is big-endian in the first two bytes and masked to unsigned, so bytes 0x01
			// 0x02 give 258.
			ymd[0] = DataUtils.bytesToInt16BE(answer, 0) & 0xFFFF;
			ymd[1] = answer[2] & 0xFF;
			ymd[2] = answer[3] & 0xFF;
		}
		return err;
	}

	public ABError readProductionHwRev(OutParam<Integer> out)
	{
		return readProductionValue(AbRequestMonitorDirectCommand.PROD_HW_REV, out);
	}

	public ABError readProductionConfig(OutParam<Integer> out)
	{
		return readProductionValue(AbRequestMonitorDirectCommand.PROD_CONFIG, out);
	}

	public ABError readProductionTestInfo(OutParam<Integer> out)
	{
		return readProductionValue(AbRequestMonitorDirectCommand.PROD_TEST, out);
	}

	public ABError readProductionOther(OutParam<Integer> out)
	{
		return readProductionValue(AbRequestMonitorDirectCommand.PROD_OTHER, out);
	}

	/*
	 * Firmware store (over-the-air update)
	 */

	public ABError fpBootStoreSet(int store, HowTo... ht)
	{
		// store goes into the request's extra byte, so only its low 8 bits are sent.
		return bootControl(AbRequestBootControl.CMD_SET_STORAGE_STREAM, store, 0, null, ABError.FPBOOT_STORE_SET_FAIL, pick(ht));
	}

	public ABError fpBootStoreOpen(HowTo... ht)
	{
		// These store commands differ only in their command code and in the ABError returned when
		// the band answers with a non-zero status.
		return bootControl(AbRequestBootControl.CMD_FW_STORE_OPEN, 0, 0, null, ABError.FPBOOT_STORE_OPEN_FAIL, pick(ht));
	}

	public ABError fpBootStoreReset(HowTo... ht)
	{
		return bootControl(AbRequestBootControl.CMD_FW_STORE_RESET, 0, 0, null, ABError.FPBOOT_STORE_RESET_FAIL, pick(ht));
	}

	public ABError fpBootStoreClose(HowTo... ht)
	{
		return bootControl(AbRequestBootControl.CMD_FW_STORE_CLOSE, 0, 0, null, ABError.FPBOOT_STORE_CLOSE_FAIL, pick(ht));
	}

	public ABError fpBootActivateNewFirmware(HowTo... ht)
	{
		return bootControl(AbRequestBootControl.CMD_FW_ACTIVATE, 0, 0, null, ABError.FPBOOT_ACTIVATE_FAIL, pick(ht));
	}

	/**
	 * The size of the stored image, the store's current offset and the CRC-16 (unsigned) of the
	 * stored bytes.
	 */
	public ABError fpBootStoreTell(OutParam<Integer> outSize, OutParam<Integer> outOffset, OutParam<Integer> outCrc, HowTo... ht)
	{
		AbResponseBootControl[] answer = new AbResponseBootControl[1];
		// bootControl sets answer[0] only on success, so it is read only inside the NOERR branch.
		ABError err = bootControl(AbRequestBootControl.CMD_FW_STORE_TELL, 0, 0, answer, ABError.FPBOOT_STORE_TELL_FAIL, pick(ht));
		if (err == ABError.NOERR)
		{
			if (outSize != null)
				outSize.set(answer[0].imageLen);
			if (outOffset != null)
				outOffset.set(answer[0].imageCurOfs);
			if (outCrc != null)
				outCrc.set(answer[0].imageCrc & 0xFFFF);
		}
		return err;
	}

	/** Reads the first n bytes of the stored image into out. */
	public ABError fpBootStoreRead(int n, byte[] out, HowTo... ht)
	{
		final HowTo how = pick(ht);
		// Seeks to offset 0 first, so the read always starts at the beginning of the stored image.
		ABError err = bootControl(AbRequestBootControl.CMD_FW_STORE_SEEK, 0, 0, null, ABError.FPBOOT_STORE_SEEK_FAIL, how);
		int got = 0;
		while (err == ABError.NOERR && got < n)
		{
			// Each request asks for at most BOOT_READ_CHUNK bytes; the last one asks for the
			// remainder, n - got.
			int k = Math.min(BOOT_READ_CHUNK, n - got);
			AbRequestBootDataRead req = new AbRequestBootDataRead();
			req.readLen = (byte) k;
			AbResponse[] rsp = new AbResponse[1];
			err = transact(req, rsp, how);
			if (err == ABError.NOERR)
				err = expect(rsp[0], AbResponseBootDataRead.class);
			if (err == ABError.NOERR)
			{
				AbResponseBootDataRead read = (AbResponseBootDataRead) rsp[0];
				// A non-zero status ends the read with FPBOOT_READ_DATA_FAIL; bytes already copied
				// stay in out.
				if (read.status != 0)
					err = ABError.FPBOOT_READ_DATA_FAIL;
				else
				{
					// out must hold at least n bytes; each chunk lands at out[got].
					System.arraycopy(read.data, 0, out, got, k);
					got += k;
				}
			}
		}
		return err;
	}

	/**
	 * Writes len bytes of the flattened image, from offset ofs, to the store. Stops when
	 * timeSlice seconds are used up; allSent tells whether everything went.
	 */
	public ABError fpBootSendFirmware(ABFirmware fw, int ofs, int len, ProgressReporter.ProgressFunction progress,
			int timeSlice, OutParam<Boolean> allSent, HowTo... ht)
	{
		// As in getMultipleRecordsRaw, busy stays above 0 across all write PDUs, so a single
		// cancel() stops the rest of the upload.
		begin();
		try
		{
			return sendFirmware(fw, ofs, len, progress, timeSlice, allSent, ht);
		}
		finally
		{
			end();
		}
	}

	private ABError sendFirmware(ABFirmware fw, int ofs, int len, ProgressReporter.ProgressFunction progress,
			int timeSlice, OutParam<Boolean> allSent, HowTo... ht)
	{
		final HowTo how = pick(ht);
		// The whole image is flattened on every call, even when only a slice from ofs is sent.
		final byte[] image = fw.flatten();
		final int end = ofs + len;
		final long deadline = System.currentTimeMillis() + timeSlice * 1000L;
		// Set to false first, so every early error return reports that not everything was sent.
		allSent.set(Boolean.FALSE);

		// The store is positioned at ofs before writing, which lets a later call continue from a
		// given offset.
		ABError err = bootControl(AbRequestBootControl.CMD_FW_STORE_SEEK, 0, ofs, null, ABError.FPBOOT_STORE_SEEK_FAIL, how);
		if (err != ABError.NOERR)
			return err;

		// Progress is measured against the whole image, so a send that starts at ofs first reports
		// those ofs bytes as done.
		ProgressReporter reporter = new ProgressReporter(image.length, progress);
		reporter.reportStart();
		if (ofs > 0)
			reporter.reportJustDid(ofs);

		int pos = ofs;
		// The deadline is checked only before each chunk, so a chunk started in time is finished
		// even if that runs past the deadline. With timeSlice 0 no chunk is sent, and allSent is
		// false unless len is 0 or less.
		while (pos < end && System.currentTimeMillis() < deadline)
		{
			// The last chunk is whatever is left, end - pos.
			int k = Math.min(BOOT_WRITE_CHUNK, end - pos);
			AbRequestBootDataWrite req = new AbRequestBootDataWrite();
			req.header.len = k;
			System.arraycopy(image, pos, req.data, 0, k);
			AbResponse[] rsp = new AbResponse[1];
			err = transact(req, rsp, how);
			if (err == ABError.NOERR)
				err = expect(rsp[0], AbResponseBootDataWrite.class);
			// A non-zero status in the band's answer stops the upload with FPBOOT_WRITE_DATA_FAIL;
			// earlier chunks remain in the store.
			if (err == ABError.NOERR && ((AbResponseBootDataWrite) rsp[0]).status != 0)
				err = ABError.FPBOOT_WRITE_DATA_FAIL;
			if (err != ABError.NOERR)
				return err;
			pos += k;
			reporter.reportJustDid(k);
		}
		// Running out of time is not an error: NOERR comes back with allSent false.
		allSent.set(Boolean.valueOf(pos >= end));
		return ABError.NOERR;
	}

	/*
	 * Helpers
	 */

	private ABError bootControl(int command, int extra, int offset, AbResponseBootControl[] outAnswer, ABError failErr, HowTo ht)
	{
		AbRequestBootControl req = new AbRequestBootControl();
		// command and extra are cut to their low 8 bits; offset is passed as a full int.
		req.command = (byte) command;
		req.extra = (byte) extra;
		req.offset = offset;
		AbResponse[] rsp = new AbResponse[1];
		ABError err = transact(req, rsp, ht);
		if (err == ABError.NOERR)
			err = expect(rsp[0], AbResponseBootControl.class);
		if (err != ABError.NOERR)
			return err;
		AbResponseBootControl answer = (AbResponseBootControl) rsp[0];
		// A non-zero status from the band becomes the caller's failErr, which tells which store
		// step failed.
		if (answer.status != 0)
		{
			log.error("Boot control " + command + " failed with status " + answer.status);
			return failErr;
		}
		// outAnswer is set only on success; on failure it keeps whatever the caller put there.
		if (outAnswer != null)
			outAnswer[0] = answer;
		return ABError.NOERR;
	}

	private ABError readProductionValue(int commandId, OutParam<Integer> out)
	{
		byte[] answer = new byte[8];
		ABError err = monitorDirectCommand(commandId, null, answer, new byte[] { 8 });
		// The first four bytes are read as one big-endian signed int; the other four are not used.
		if (err == ABError.NOERR)
			out.set(DataUtils.bytesToInt32BE(answer, 0));
		return err;
	}

	/** Fills prodInfo from the band's production data; leaves it unset when a read fails. */
	private void readProductionInfo(ProductionInfo prodInfo)
	{
		int[] ymd = new int[3];
		OutParam<Integer> hwRev = new OutParam<Integer>();
		OutParam<Integer> config = new OutParam<Integer>();
		OutParam<Integer> testInfo = new OutParam<Integer>();
		OutParam<Integer> other = new OutParam<Integer>();
		// The && chain stops at the first failed read, so the remaining monitor commands are
		// skipped.
		if (readProductionDate(ymd) == ABError.NOERR
				&& readProductionHwRev(hwRev) == ABError.NOERR
				&& readProductionConfig(config) == ABError.NOERR
				&& readProductionTestInfo(testInfo) == ABError.NOERR
				&& readProductionOther(other) == ABError.NOERR)
		{
			prodInfo.assign(ymd[0], ymd[1], ymd[2], hwRev.get(), config.get(), testInfo.get(), other.get());
		}
		else
		{
			log.warn("Could not read the band's production info");
		}
	}

	/** Percent of the transfer done, below 100 until the last record. */
	private static int percent(long done, long total)
	{
		// Capped at 99 so that only the final notifyRecord reports 100. Example: 3 of 4 gives 75;
		// 4 of 4 would give 100 but is capped to 99.
		return (int) Math.min(99L, done * 100L / total);
	}

	private static HowTo pick(HowTo... ht)
	{
		// Only the first HowTo counts; a null array, an empty array or a null first element gives
		// a new default HowTo.
		if (ht != null && ht.length > 0 && ht[0] != null)
			return ht[0];
		return new HowTo();
	}

	/** A request whose answer is the bare acknowledgement. */
	private ABError transactNoData(AbRequest req, HowTo ht)
	{
		AbResponse[] rsp = new AbResponse[1];
		// The answer's class is never checked, so apart from transport errors only a NAK makes
		// these calls fail.
		return transact(req, rsp, ht);
	}

	/**
	 * Sends req and waits for the answer, once per try of the HowTo; an answer that is a NAK
	 * gives ABError.NAK.
	 */
	private ABError transact(AbRequest req, AbResponse[] rsp, HowTo ht)
	{
		// begin and end bracket every single request, so even a lone request can be cancelled;
		// inside a transfer they only raise and lower the count.
		begin();
		try
		{
			return exchange(req, rsp, ht);
		}
		finally
		{
			end();
		}
	}

	private synchronized void begin()
	{
		busy++;
	}

	private synchronized void end()
	{
		// The cancel flag is cleared only when the outermost request finishes, so a cancel during
		// a transfer lasts until the whole transfer unwinds.
		if (--busy == 0)
			cancelled = false;
	}

	private ABError exchange(AbRequest req, AbResponse[] rsp, HowTo ht)
	{
		BandStats stats = stats();
		// Stays NOCOMM if the HowTo has no tries.
		ABError err = ABError.NOCOMM;
		for (int attempt = 0; attempt < ht.tries(); attempt++)
		{
			if (cancelled)
				return ABError.CANCEL;
			// Each retry counts as a transaction error; the first try does not.
			if (attempt > 0)
				stats.transactionErrors++;

			// Cleared so that an answer left from a failed try cannot be taken for this one.
			rsp[0] = null;
			long t0 = System.currentTimeMillis();
			// Each try uses its own entry of the HowTo, scaled; attempt 1 uses the second entry.
			err = toABError(channel.write(req, rsp, ht.timeoutSecs(attempt)));
			stats.cumTransactionTime += (System.currentTimeMillis() - t0) / 1e3;
			stats.totalTransactions++;
			// Sent bytes are counted for every try, failed or not, as header.len + 3.
			stats.txBytes += req.header.len + 3;
			// A cancel that arrives during the write wins over the write's own result, even a
			// successful one.
			if (cancelled)
				return ABError.CANCEL;

			if (err == ABError.NOERR)
			{
				// NOERR with no answer object is treated as a bad response and is not retried.
				if (rsp[0] == null)
					return ABError.BAD_RSP;
				stats.rxBytes += rsp[0].header.len + 3;
				// A NAK is a definite answer from the band, so it is not retried.
				if (rsp[0] instanceof AbResponseNak)
				{
					log.info("Request " + req.header.id + " got " + rsp[0]);
					return ABError.NAK;
				}
				return ABError.NOERR;
			}
			// These three errors end the tries at once; any other error moves on to the next try,
			// if there is one.
			if (err == ABError.CANCEL || err == ABError.LOST_COMM || err == ABError.NOCOMM)
				break;
			log.warn("Request " + req.header.id + " try " + (attempt + 1) + " of " + ht.tries() + " failed: " + err);
		}
		return err;
	}

	private static ABError expect(AbResponse rsp, Class<? extends AbResponse> type)
	{
		// isInstance is false for null, so a missing answer also gives BAD_RSP.
		if (type.isInstance(rsp))
			return ABError.NOERR;
		log.error("Unexpected response " + (rsp == null ? "null" : rsp.getClass().getSimpleName()) + ", wanted " + type.getSimpleName());
		return ABError.BAD_RSP;
	}

	private static ABError toABError(FPError fpError)
	{
		if (fpError == FPError.NOERR)
			return ABError.NOERR;
		// The FPError code is looked up among the ABError codes. A failing FPError whose code maps
		// to NOERR becomes GENERAL_ERR, so a failure never reads as success.
		ABError err = ABError.getErrorFromCode(fpError.getCode());
		return err == ABError.NOERR ? ABError.GENERAL_ERR : err;
	}
}
