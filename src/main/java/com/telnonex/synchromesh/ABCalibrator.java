/*
 * Keeps a user's stride calibration table consistent between the host database and the band.
 * calibrate() reads three inputs: the host's stored table stamp, the band's stamp from hello, and
 * the count of recordings awaiting calibration. It classifies each stamp as zero, a profile digest
 * fitting in 16 bits, or an epoch time, then picks a short opcode string from program_array and
 * runs it step by step. Every opcode calls a primitive that acts on the one shared
 * MotionCalibration object. The primitives rebuild it from the profile, load it from the host,
 * pull it from the band or adjust it with recordings, then send it to the band or write it with a
 * stamp to the database. Static helpers build standalone calibrators and test whether a stamp is a
 * digest.
 */
package com.telnonex.synchromesh;

import com.telnonex.activeband.Version;
import com.telnonex.activitystorage.ActivityStoreInternal;
import com.telnonex.activitystorage.DataAccessManager;
import com.telnonex.activitystorage.HistogramEntry;
import com.telnonex.activitystorage.Profile;
import com.telnonex.activitystorage.RecordingCursor;
import com.telnonex.activitystorage.RecordingTimed;
import com.telnonex.activitystorage.User;
import com.telnonex.calibration.MotionCalibration;
import com.telnonex.calibrationuploader.CalibrationUploader;
import com.telnonex.support.DataUtils;
import com.telnonex.support.Logger;

import java.util.ArrayList;
import java.util.Date;

public class ABCalibrator
{
	//-----------------------------------------------------------------------------------------
	// data
	//-----------------------------------------------------------------------------------------

	
	private static final Logger log = Logger.getLogger(ABCalibrator.class);
	private static final String timeFormat = "%tm/%td/%ty %tH:%tM:%tS";
	/**
	 * Opcode programs run by calibrate(), indexed by state minus one, one step per character. D
	 * rebuilds the table from the profile and A stamps it with the digest of that profile. G pulls
	 * the band's table and stamp, H loads the host's table and stamp, and C applies pending
	 * recordings. N stamps with the current time in seconds. S sends to the band, s sends only if
	 * the two digests differ, W writes to the database, and 2 switches to the second table.
	 */
	private static final String [] program_array =
	{
		"DASW",		//1  band==0, host==0, recCount==0.
		"DAsW",		//2  band digest, host==0, recCount==0.
		"GW",		//3  band time, host==0, recCount==0.
		"DCNSW",	//4  band==0, host==0, recCount>0.
		"DCNSW",	//5  band digest, host==0, recCount>0.
		"GCNSW",	//6  band time, host==0, recCount>0.
		"HS",		//7  band==0, host digest, recCount==0.
		"Hs",		//8  band digest, host digest, recCount==0.
		"GW",		//9  band time, host digest, recCount==0.
		"HCNSW",	//10 band==0, host digest, recCount>0.
		"HCNSW",	//11 band digest, host digest, recCount>0.
		"GCNSW",	//12 band time, host digest, recCount>0.
		"HS",		//13 band==0, host time, recCount==0.
		"HS",		//14 band digest, host time, recCount==0.
		"2",		//15 band time, host time, recCount==0.
		"HCNSW",	//16 band==0, host time, recCount>0.
		"HCNSW",	//17 band digest, host time, recCount>0.
		"2",		//18 band time, host time, recCount>0.
		"H",		//19 host==band, recCount==0.
		"HS",		//20 host>band, recCount==0.
		"GW",		//21 band>host, recCount==0.
		"HCNSW",	//22 host==band, recCount>0.
		"HCNSW",	//23 host>band, recCount>0.
		"GCNSW",	//24 band>host, recCount>0.
	};

	/**
	 * Uses whatever table the shared calibrator holds right now, so the result depends on which
	 * primitives have already run on this instance.
	 */
	public double getCalories(double distanceMeters, double durationSecs)
	{
		return calibrator.getCalories(distanceMeters, durationSecs);
	}
	
	private final long userId;
	private final ABServices services;
	private final ActivityStoreInternal activityStore;
	/**
	 * Single working table shared by every primitive; each opcode reads or replaces its contents,
	 * and S and W send or save whatever it holds at that moment.
	 */
	private final MotionCalibration calibrator = new MotionCalibration();
	private final long generatorId;			// id of device that made hardware recordings
	private final DataAccessManager dam;
	private final ABServices.HowTo ht;

	
	//-----------------------------------------------------------------------------------------
	// construction
	//-----------------------------------------------------------------------------------------

	
	public ABCalibrator(ActivityStoreInternal asi)
	{
		// With no services and a generatorId of 0, ok() returns false, so band operations are not
		// usable; the table is still built from the default user's profile.
		this(asi.userStore().defaultUserId(), null, asi, 0);
	}
	
	/**
	 * The trailing HowTo is optional: only the first one is used, and a fresh default is made when
	 * none is given. Construction builds the table from the user's profile, so a missing user
	 * surfaces as an AssertionError.
	 */
	public ABCalibrator(long userId, ABServices services, ActivityStoreInternal activityStore, long generatorId, ABServices.HowTo ... ht)
	{
		this.userId = userId;
		this.services = services;
		this.activityStore = activityStore;
		this.generatorId = generatorId;
		this.dam = new DataAccessManager(activityStore);
		if (ht.length>0)
			this.ht = ht[0];
		else
			this.ht = new ABServices.HowTo();
		ABError rc = initialize();
		if (rc != ABError.NOERR)
			throw new AssertionError();		// constructor can't return an error
	}

	ABError initialize()
	{
		return primitiveBuildDefaultTable();
	}

	/**
	 * True only when band services, a user and a recording device are all set; calibrate() calls
	 * services unless forceReset is true.
	 */
	public boolean ok()
	{
		return (services != null) && (userId != 0) && (generatorId != 0);
	}

	//-----------------------------------------------------------------------------------------
	// DO MAGIC AND CALIBRATE
	//-----------------------------------------------------------------------------------------
	ABError calibrate()
	{
		return calibrate(false);
	};

	/**
	 * With forceReset the band is not contacted and its stamp stays 0, so the band is treated as
	 * having no table. Example: band digest, no host table and three pending recordings give state
	 * 5 and program DCNSW. That program rebuilds from the profile, applies the recordings, stamps
	 * with now, sends to the band and writes to the database.
	 */
	ABError calibrate(boolean forceReset)
	{
		int i;
		ABError rc = ABError.NOERR;
		ABServices.HelloInfo info = new ABServices.HelloInfo();

		log.info(" begin");

		// Host
		int hostTime[] = {0};
		// The stored stamp is read only when a table blob exists; otherwise 0 marks that the host
		// has no table.
		if (activityStore.getCalibrationStateLengthForUser(userId) != 0)
		{
			hostTime[0] = (int)activityStore.getStrideTableTimestampForUser(userId);
		}

		// Band

		int bandTime = 0;
		if (!forceReset)
		{
			rc = services.hello(info, ht);
			if (rc != ABError.NOERR)
				return rc;
			bandTime = info.calibrationTimeStampUtc;
		}

		// Recordings

		int pendingRecordingCount = activityStore.recordingStore().calibrationPendingCount(generatorId);

		// Run

		int sidebarState = 0;

		String program = getTable1Program(hostTime[0], bandTime, pendingRecordingCount);
		i = 0;
		// Runs until the program ends or a step returns an error; later steps are then skipped and
		// that error is returned.
		do
		{
			//-- Get next character in program.
			char opcode = program.charAt(i++);

			//-- Special flow control op code: 2. Switch program. Restart.
			if (opcode == '2') 
			{
				// Only the programs for both stamps being times contain this opcode. Resetting i
				// and continuing re-checks the loop condition, which passes because no
				// second-table program is empty.
				program = getTable2Program(hostTime[0], bandTime, pendingRecordingCount);
				i = 0;
				continue;
			}
			if (opcode == 0)
				continue;

			//-- Execute an operation.
			switch(opcode)
			{
			case 'A':
				// Digest of the profile read back from the calibrator's summary, which after D
				// reflects the current user profile.
				sidebarState = new ProfileDigest(calibrator).asTime();
				break;

			case 'C':
				rc = primitiveCalibrate();
				break;

			case 'D':
				rc = primitiveBuildDefaultTable();
				break;

			case 'G':
				int[] bandTimes = new int[1];
				// Replaces the shared table with the band's and carries the band's own stamp
				// forward, so a W after G makes the host copy match the band.
				rc = primitiveGetBandTime(bandTimes);
				sidebarState = bandTimes[0];
				break;

			case 'H':
				// May rebuild the table and replace hostTime[0] with a new profile digest; on
				// error sidebarState is left unchanged.
				rc = primitiveLoadHost(hostTime);
				if (rc != ABError.NOERR)
					break;
				sidebarState = hostTime[0];
				break;

			case 'N':
				// Epoch seconds; current values exceed 0xFFFF, so isDigest treats them as times
				// rather than digests.
				sidebarState = (int)(System.currentTimeMillis() / 1000);
				break;

			case 'S':
				rc = primitiveSend(sidebarState);
				break;

			case 's':
				//-- Side bar and band time must both be digests, not times.
				if (isDigest(sidebarState) 
						&& isDigest(bandTime))
				{
					// In state 8 (both digests, no recordings), after H a band digest equal to the
					// host digest means nothing is sent.
					int sb = sidebarState;
					int bt = bandTime;
					if (sb != bt)
					{
						log.info("AK digest mismatch. Send. %s != %s",
								debugPrintCalTime(sb),
								debugPrintCalTime(bt));
						rc = primitiveSend(sb);
					}
					else
						log.info(" AK digests match. DO NOTHING.");
				}
				else
				{
					log.error("sidebarState or bandTime are not digests");
				}
				break;

			case 'W':
				rc = primitiveWriteToDb(sidebarState);
				break;

			default:
				log.error("bad opcode");
				break;
			}
		} while(i != program.length() && rc == ABError.NOERR);

		if (rc == ABError.NOERR)
			log.info(" Successful exit. Changes saved.");

		else
			log.info(" ERROR exit code " + rc.getCode() + " (" + rc.toString() + ").");

		return rc;
	}

	/**
	 * Trial run on a separate calibrator that leaves the shared one and the database unchanged. It
	 * starts from the stored host blob or, if there is none, a profile-built table. It then feeds
	 * in the recording's histogram and returns whether calibration succeeded. Returns false when
	 * the blob is missing or unparsable or the user is not found; it uses the userId argument, not
	 * the field.
	 */
	boolean tryCalibrateWithRecording(	ActivityStoreInternal superfluousStore,
												long userId,
												RecordingTimed recording)
	{
		log.info("tryCalibratreWithRecording(" + recording.dbid() + ", " + recording.getDistanceM() + ")");
		boolean error = false;
		MotionCalibration tempCalibrator = new MotionCalibration();

		int calibrationStateLen = activityStore.getCalibrationStateLengthForUser(userId);
		if (calibrationStateLen != 0)
		{
			byte[] calibrationState = activityStore.getCalibrationStateBytesForUser(userId);
			if (calibrationState == null)
				return false;

			if (!tempCalibrator.loadTableData(calibrationState))
				return false;
		}
		else
		{
			User user = activityStore.userStore().getUserById(userId);
			if (user == null)
				return false;
			tempCalibrator.reset();
			tempCalibrator.buildTable(
										(int) user.profile.heightInches(),
										(int) user.profile.weightPounds(),
										user.profile.age(),
										user.profile.isFemale());
		}
		// Distance is passed as meters times 100 truncated to an int, e.g. 5.257 m gives 525; only
		// histogram bins with positive steps are fed in.
		tempCalibrator.startCalibrationAdjust((int) (recording.getDistanceM() * 100), true);

		ArrayList<HistogramEntry> histVec = recording.getHistogram(activityStore);
		for (HistogramEntry histRec : histVec)
		{
			if (histRec.getSteps() > 0)
				tempCalibrator.setCalibrationHistogramEntry(histRec.getCadence(), histRec.getSteps());
		}
		
		if (error)
			log.error("tryCalibrateWithRecording(): ERROR");
		
		boolean result = error ? false : tempCalibrator.performCalibration();
		log.info("tryCalibrateWithRecording() returns " + (result ? "TRUE" : "FALSE"));
		return result;
	}
	
	public static MotionCalibration getMotionCalibrationForUser(ActivityStoreInternal asi)
	{
		return getMotionCalibrationForUser(asi, 1);
	}
	
	/**
	 * Builds a standalone calibrator from the stored blob when one exists, else from the user's
	 * profile. Returns null when the blob is missing or unparsable or the user is not found.
	 */
	public static MotionCalibration getMotionCalibrationForUser(ActivityStoreInternal asi, long userId)
	{
		MotionCalibration calibrator = new MotionCalibration();
		int calibrationStateLen = asi.getCalibrationStateLengthForUser(userId);
		if (calibrationStateLen != 0) {
			byte[] calibrationState = asi.getCalibrationStateBytesForUser(userId);
			if (calibrationState == null)
				calibrator = null;
			else if (!calibrator.loadTableData(calibrationState))
				calibrator = null;
		}
		else {
			User user = asi.userStore().getUserById(userId);
			if (user == null)
				calibrator = null;
			else
			{
				calibrator.reset();
				calibrator.buildTable(
									(int)user.profile.heightInches(),
									(int)user.profile.weightPounds(),
									user.profile.age(),
									user.profile.isFemale());
			}
		}
		
		return calibrator;
	}
	
	/**
	 * Rebuilds and saves the table only when the host stamp is a digest. It returns false with no
	 * change when there is no host table or its stamp is a time. The && chain stops at the first
	 * failure, so nothing is written if the rebuild fails.
	 */
	public boolean userProfileChanged()
	{
	    //if a stride table exists in db
	    
	    int hostTime = 0;
	    if(activityStore.getCalibrationStateLengthForUser(userId) != 0)
	    {
	        hostTime = (int)(activityStore.getStrideTableTimestampForUser(userId));
	    }
	        
	    return (isDigest(hostTime)  &&
	            (primitiveBuildDefaultTable() == ABError.NOERR) &&
	            (primitiveWriteToDb(new ProfileDigest(calibrator).asTime()) == ABError.NOERR));
	}
	
	//-----------------------------------------------------------------------------------------
	// PRIMITIVES
	//-----------------------------------------------------------------------------------------
	ABError primitiveBuildDefaultTable()
	{
		ABError e;

		User user = activityStore.userStore().getUserById(userId);
		if (user == null)
			e = ABError.DB_ERROR;
		else
		{
			log.info("resetting calibrator with h/w/a/s (%d, %d, %d, %c)",
						(int)user.profile.heightInches(),
						(int)user.profile.weightPounds(),
						user.profile.age(),
						user.profile.isFemale() ? 'F' : 'M');
			calibrator.reset();
			calibrator.buildTable(
									(int)user.profile.heightInches(),
									(int)user.profile.weightPounds(),
									user.profile.age(),
									user.profile.isFemale());
			e = ABError.NOERR;
		}
		return e;
	}

	private ABError primitiveCalibrate()
	{
		ABError e;

		// Each pending recording with a histogram adjusts the shared table in turn, so adjustments
		// accumulate, and the packed table is uploaded after each one. A null cursor or one with
		// no rows gives DB_ERROR rather than success.
		RecordingCursor recCsr = activityStore.recordingStore().calibrationPendingRecordings(generatorId);
		if (recCsr == null)
			e = ABError.DB_ERROR;
		else if (!recCsr.moveToFirst())
		{
			recCsr.close();
			e = ABError.DB_ERROR;
		}
		else
		{
			do
			{
				RecordingTimed recTimed = (RecordingTimed)recCsr.recording();
				ArrayList<HistogramEntry> vecHist = recTimed.getHistogram();
				if (vecHist.size() == 0)
				{
					log.warn("ABCal: Recording " + recTimed.dbid() + " has no histogram. Skip");
				}
				else
				{
					// Uses the calibrated distance in meters times 100, truncated to an int.
					calibrator.startCalibrationAdjust((int)(recTimed.getCalibratedDistanceM() * 100.0), true);
					for (HistogramEntry hist : vecHist)
					{
						if (hist.getSteps() > 0)
							calibrator.setCalibrationHistogramEntry(hist.getCadence(), hist.getSteps());
					}
					calibrator.performCalibration();
					CalibrationUploader.uploadCalibrationToServer(Version.getVersionString(), 
							CalibrationUploader.CalUploadType.INDOOR_CAL, calibrator.getPackedTableData());
				}
			} while(recCsr.moveToNext());
			recCsr.close();
			// Pending flags are cleared only after every recording has been processed; a failed
			// clear becomes DB_ERROR.
			e = !dam.clearCalPendingRecordings(generatorId) ? ABError.DB_ERROR : ABError.NOERR;
		}
		return e;
	}

	private ABError primitiveGetBandTime(int[] outTime)
	{
		ABError e = ABError.NOERR;
		CalStrideTable bandTable = new CalStrideTable();

		log.info(" Pulling band's stride table");
		// The band's stamp is written to outTime only when both the fetch and the copy into the
		// calibrator succeed.
		ABError rc = services.getCalibrationTable(bandTable, ht);
		if (rc == ABError.NOERR) 
		{
			rc = putIntoCalibrator(bandTable); // This overwrites the user state in our calibrator object.
			if (rc == ABError.NOERR)
			if (outTime != null)
				outTime[0] = bandTable.timestamp;
		}

		return rc;
	}

	private ABError primitiveLoadHost(int[] inOutHostTime)
	{
		ABError e;

		// inOutHostTime[0] is both input and output. A digest stamp triggers a profile check,
		// while a time stamp skips it and is returned unchanged.
		if (inOutHostTime == null)
			e = ABError.PARAM_ERR;
		else
		{
			log.info(" Load saved host calibration state");
			int calibrationStateLen = activityStore.getCalibrationStateLengthForUser(userId);
			assert calibrationStateLen != 0;
			byte[] calibrationState = activityStore.getCalibrationStateBytesForUser(userId);
			if (calibrationState == null)
			{
				e = ABError.DB_ERROR;
			}
			else if (!calibrator.loadTableData(calibrationState))
			{
				log.error("ABCal: Maybe using Android DB with HIDsUP or vice-versa?");
				e = ABError.BAD_USER_CAL_STATE;
			}
			else
			{
				//-- Compare user config with that stored in AK cal state.

				if (isDigest(inOutHostTime[0]))
				{
					log.info(" Have AK blob. Check current profile against it.");
					User user = activityStore.userStore().getUserById(userId);
					if (user == null)
						return ABError.DB_ERROR;
					Profile calProfileRec = new Profile();
					// Recovers height, weight, age and sex from the loaded blob so they can be
					// compared with the current profile within the tolerances of
					// userRecsAreNotEqual.
					userConfigFromCalibrator(calibrator, calProfileRec);
					if (userRecsAreNotEqual(user.profile, calProfileRec))
					{
						log.info(" user's profile does not match saved host AK cal blob, rebuild");
						e = primitiveBuildDefaultTable();
						if (e != ABError.NOERR)
							return e;
						// The stamp becomes the digest of the current profile, so later S or W
						// steps carry it.
						inOutHostTime[0] = new ProfileDigest(user.profile).asTime();
					}
					else
						log.info("User profile still matches saved AK blob");
				}

				//-- Success found good AK cal state.

				e = ABError.NOERR;
			}
		}
		
		return e;
	}

	private ABError primitiveSend(int tNew)
	{
		log.info(" send to band with T " + debugPrintCalTime(tNew));
		return services.sendCalibrationTable(tNew, calibrator, ht);
	}
	
	/**
	 * The blob and its stamp are written inside one transaction; setTransactionSuccessful is
	 * called only when both writes succeed.
	 */
	private ABError primitiveWriteToDb(int t)
	{
		log.info(" Write to DB with T " + debugPrintCalTime(t));
		ABError e;
		
		activityStore.beginTransaction();
		byte[] data = calibrator.getPackedTableData();
		
		if (!activityStore.setCalibrationStateBytesForUser(userId, data.length, data))
		{
			activityStore.endTransaction();
			e = ABError.DB_ERROR;
		}
		else if (!activityStore.setStrideTableTimestampForUser(userId, t))
		{
			activityStore.endTransaction();
			e = ABError.DB_ERROR;
		}
		else
		{
			activityStore.setTransactionSuccessful();
			activityStore.endTransaction();
			e = ABError.NOERR;
		}
		return e;		
	}
	
	//-----------------------------------------------------------------------------------------
	// HELPERS
	//-----------------------------------------------------------------------------------------

	private ABError putIntoCalibrator(CalStrideTable table)
	{
		// Starts from a fresh profile-built table, then sets the entry count and copies each of
		// the band's entries into it; entryCount must not exceed the length of table.entry.
		ABError rc = primitiveBuildDefaultTable();
		if (rc == ABError.NOERR)
		{
			log.info(" setting " + table.entryCount + " stride table entries from band into calibrator");
			int numEntries = table.entryCount;
			calibrator.setTableEntries(numEntries);
			int ii = 0;
			for (ii = 0; ii < numEntries; ii++)
				calibrator.setStepCalibrationEntry(table.entry[ii]);
		}
		return rc;
	}

	private boolean userRecsAreNotEqual(Profile rec1, Profile rec2)
	{
		// Tolerant comparison: sex must match, weight and height may differ by up to 2, and age by
		// up to 1. Example: weights 150 and 152 count as equal, but 150 and 153 do not.
		return (rec1.isFemale() != rec2.isFemale() ||
				 Math.abs(rec1.weightPounds() - rec2.weightPounds()) > 2.0 ||
				 Math.abs(rec1.heightInches() - rec2.heightInches()) > 2.0 ||
				 Math.abs(rec1.age() - rec2.age()) > 1);
	}

	private void userConfigFromCalibrator(MotionCalibration calibrator, Profile user)
	{
		int vals[] = new int[5];
		boolean booleans[] = new boolean[2];
	
		// Only slots 1 to 3 of the summary values and slot 0 of the flags are used, as height,
		// weight, age and sex.
		calibrator.getCalTableSummaryData(vals, booleans);
		user.setHeightInches(vals[1]);
		user.setWeightPounds(vals[2]);
		user.setAge(vals[3]);
		user.setIsFemale(booleans[0]);
	}

	//-----------------------------------------------------------------------------------------
	// FLOW CONTROL	
	//-----------------------------------------------------------------------------------------
	
	String getTable1Program(int hostTimeOrDigest, int bandTimeOrDigest, int pendingRecordingCount)
	{
		int state;

		// State is 1 + b + 6h, plus 3 when recordings are pending, with b and h set to 0, 1 or 2
		// for a zero, digest or time band and host stamp. Example: band time, host digest and two
		// recordings give 1+2+6+3 = 12, program GCNSW.
		if (bandTimeOrDigest == 0)
		{
			if (hostTimeOrDigest == 0)
				state = (pendingRecordingCount == 0 ? 1 : 4);
			else if (isDigest(hostTimeOrDigest))
				state = (pendingRecordingCount == 0 ? 7 : 10);
			else
				state = (pendingRecordingCount == 0 ? 13 : 16);
		}
		else if (isDigest(bandTimeOrDigest))
		{
			if (hostTimeOrDigest == 0)
				state = (pendingRecordingCount == 0 ? 2 : 5);
			else if (isDigest(hostTimeOrDigest))
				state = (pendingRecordingCount == 0 ? 8 : 11);
			else
				state = (pendingRecordingCount == 0 ? 14 : 17);
		}
		else
		{
			if (hostTimeOrDigest == 0)
				state = (pendingRecordingCount == 0 ? 3 : 6);
			else if (isDigest(hostTimeOrDigest))
				state = (pendingRecordingCount == 0 ? 9 : 12);
			else
				state = (pendingRecordingCount == 0 ? 15 : 18);
		}

		String ret = program_array[state-1];

		//--------------------------------------------------------------------------------

		log.info(" hostTime: " + hostTimeOrDigest + " bandTime: " + bandTimeOrDigest + " recording count: " + pendingRecordingCount);
		log.info(" State: " + state + " '" + ret + "'");

		return ret;
	}

	String getTable2Program(int hostTimeOrDigest, int bandTimeOrDigest, int pendingRecordingCount)
	{
		int state;

		// Used when both stamps are times, so the larger one is the newer table. Host newer sends
		// the host table (HS), band newer pulls and saves the band's (GW), and equal only loads
		// the host (H). Pending recordings shift to states 22 to 24.
		if (hostTimeOrDigest == bandTimeOrDigest)
			state = (pendingRecordingCount == 0 ? 19 : 22);
		else if (hostTimeOrDigest > bandTimeOrDigest)
			state = (pendingRecordingCount == 0 ? 20 : 23);
		else
			state = (pendingRecordingCount == 0 ? 21 : 24);

		String ret = program_array[state-1];

		//--------------------------------------------------------------------------------

		log.info(" Get table 2 program");
		log.info(" State: " + state + " '" + ret + "'");

		return ret;
	}

	/**
	 * Digest of height, weight, age and sex, used as the table stamp for tables built from a
	 * profile.
	 */
	private class ProfileDigest
	{
		private int crc;
		
		public ProfileDigest(int h, int w, int a, boolean isFemale)
		{
			init(h, w, a, isFemale);
		}
		
		public ProfileDigest(MotionCalibration cal)
		{
			Profile profile = new Profile();
			userConfigFromCalibrator(cal, profile);
			init((int)profile.heightInches(), (int)profile.weightPounds(), profile.age(), profile.isFemale());
		}
		
		public ProfileDigest(Profile profile)
		{
			init((int)profile.heightInches(), (int)profile.weightPounds(), profile.age(), profile.isFemale());
		}
		
		public int asTime() { return crc; }
		
		private void init(int h, int w, int a, boolean isFemale)
		{
			// Packs weight as two bytes, low byte first, then height and age as single bytes (low
			// 8 bits only), then one byte for sex. Example: weight 300 gives bytes 0x2C, 0x01.
			// Only the low 16 bits of the result are logged.
			byte[]data = new byte[5];
			data[0] = (byte)(w & 0xff);
			data[1] = (byte)((w >> 8) & 0xff);
			data[2] = (byte)h;
			data[3] = (byte)a;
			data[4] = (byte)(isFemale ? 0xA5 : 0x5A);
			crc = DataUtils.crc(data);
			int printableCrc = (crc & 0xffff);
			log.info("digest h/w/a/g: %d/%d/%d/%c -. 0x%X / %d",
					h, w, a, (isFemale ? 'F' : 'M'), printableCrc, printableCrc);
		}
	}
	
	public static boolean isDigest(long t)
	{
		// A stamp is a digest when it is nonzero and has no bits above the low 16 set; 0 means no
		// table, and larger or negative values count as times. Example: 0x1234 is a digest,
		// 1000000 is not.
		return t != 0 && ((~0xffff & t) == 0);
	}
	
	private static boolean isNotDigest(long t)
	{
		return !isDigest(t);
	}

	//-----------------------------------------------------------------------------------------
	// DEBUG
	//-----------------------------------------------------------------------------------------

	private String debugPrintCalTime(int t)
	{
		String strRet;
		// Renders 0 as "0", a time as a Date string and a digest as AK(0x...) with its low 16
		// bits.
		if (t == 0)
			strRet = "0";

		else if (isNotDigest(t))
			strRet = debugPrintEpoch(t);

		else
			strRet = String.format("AK(0x%X)", (t & 0xffff));

		return strRet;
	}
	
private String debugPrintEpoch(int t)
{
	// Multiplying by 1000L widens to long first; int arithmetic would overflow for current epoch
	// seconds.
	Date d = new Date(t * 1000L);
	return d.toString();
}
}
