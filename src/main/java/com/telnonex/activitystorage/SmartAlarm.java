package com.telnonex.activitystorage;

import java.util.Calendar;

public class SmartAlarm
{
	private static final int ALARM_TYPE_NONE = 0;
    public static final int ALARM_TYPE_WINDOW = 1;
    public static final int ALARM_TYPE_DURATION = 2;
    public static final int ALARM_TYPE_CYCLES = 3;

    /**
     * Used as "no end time yet"; any real end time compares smaller in Math.min and in sorting.
     */
    private static final int FAR_FUTURE = Integer.MAX_VALUE;	// 03:14AM January 19 2038
    
    private static final int SLEEP_STATE_AWAKE = 1;
    private static final int SLEEP_STATE_LIGHT = 2;
    private static final int SLEEP_STATE_DEEP  = 3;
	
	public static int minsToEpoch(int minutesSinceMidnight)
	{
		final int lastMidnightGmt = Time.previousMidnight((int) (System.currentTimeMillis() / 1000), Time.hostGmtOffset());
		return lastMidnightGmt + (minutesSinceMidnight * 60);
	}
	public static int epochToMins(final int epoch)
	{
	    final Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(epoch * 1000L);
	    return cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
	}
    public int type()  { return type; }
	
	/**
	 * An unknown type leaves win, dur and cyc as they were but still stores the type.
	 */
	public void setType(int alarmType)
	{
		if (alarmType == ALARM_TYPE_WINDOW)
		{
			if (win == null)
				win = new Win();
			dur = null;
			cyc = null;
		}
		else if (alarmType == ALARM_TYPE_DURATION)
		{
			win = null;
			if (dur == null)
				dur = new Dur();
			cyc = null;
		}
		else if (alarmType == ALARM_TYPE_CYCLES)
		{
			win = null;
			dur = null;
			if (cyc == null)
				cyc = new Cyc();
		}
		this.type = alarmType;
		
		// Changing type feeds an awake sample so the new surrogate's canFire or sleepStateOk
		// starts from the awake state; a duration alarm keeps sleepBeginEpoch at zero.
		final SleepInfo si = new SleepInfo();
		si.sleepState = SLEEP_STATE_AWAKE;
		final int t = (int)Time.time();
		processSleepInfo(si, t);
	}
    public boolean equals(SmartAlarm rhs)
    {
        if (this == rhs)
            return true;
        boolean b = (type() == rhs.type() &&
        		stopTimeMins == rhs.stopTimeMins &&
        		dayMask == rhs.dayMask &&
        		enabled == rhs.enabled &&
        		inUse == rhs.inUse &&
        		userId == rhs.userId);
        // Reads rhs's surrogate of the same type; both alarms have it only while setType or assign
        // keeps them consistent.
        switch (type())
        {
        case ALARM_TYPE_WINDOW:
        	b = b && win.windowMins == rhs.win.windowMins;
        	break;
        case ALARM_TYPE_DURATION:
        	b = b && dur.sleepDurationMins == rhs.dur.sleepDurationMins;
        	break;
        case ALARM_TYPE_CYCLES:
        	b = b && cyc.cycles == rhs.cyc.cycles &&
        	         cyc.durationMins == rhs.cyc.durationMins;
        	break;
        }
		return b;
    }

	public boolean shouldFireAtTime(int epochTime)
	{
		boolean fire = false;
		if (inUse && enabled)
		{
			// A pending snooze overrides the type-specific rules; it fires once the wall clock
			// reaches the snooze time, ignoring epochTime.
			if (snoozeEpochFire != 0)
			{
				fire = Time.time() >= snoozeEpochFire;
			}
			else
			{
                computedEndEpoch = epoch_of_end();
                switch (type())
                {
                case ALARM_TYPE_WINDOW:
                	fire = shouldFireAtTimeWin(epochTime);
                    break; 
                case ALARM_TYPE_DURATION:
                	fire = shouldFireAtTimeDur(epochTime);
                    break; 
                case ALARM_TYPE_CYCLES:
                	fire = shouldFireAtTimeCyc(epochTime);
                    break; 
                }
			}
		}
		return fire;
	}
	void processSleepInfo(SleepInfo info, int epochTime)
	{
		switch (type())
		{
		case ALARM_TYPE_DURATION:
			// Only the first light or deep sample sets the start; later samples never move it.
			if (dur.sleepBeginEpoch == 0 && (info.sleepState == SLEEP_STATE_LIGHT || info.sleepState == SLEEP_STATE_DEEP ))
			{
				// remember the first time we get a sleep-state that could represent start of sleep
				dur.sleepBeginEpoch = epochTime;
			}
			break;
		case ALARM_TYPE_WINDOW:
			win.canFire = ( (info.sleepState == SLEEP_STATE_AWAKE || info.sleepState == SLEEP_STATE_LIGHT) );
			break;
		case ALARM_TYPE_CYCLES:
			cyc.sleepStateOk = ( (info.sleepState == SLEEP_STATE_AWAKE || info.sleepState == SLEEP_STATE_LIGHT) );
			cyc.cycleCountReached = (info.cyclesSoFar >= cyc.cycles);
			break;
		}
	}
	public void snooze(int snoozeMinutes)
	{
	    // Example: snooze(9) at time 1000 gives a fire time of 1540.
	    snoozeEpochFire = Time.time() + snoozeMinutes * 60;
	}

    public boolean isSnoozing()
    {
        return snoozeEpochFire != 0;
    }
    public long epochOfEnd()
	{
		long ret;
		if (type() == ALARM_TYPE_DURATION)
		{
			final long resultMax   = epoch_of_end();	// the latest it can be due to the day/time constraint
			long resultSleep = FAR_FUTURE; 			// alarm could be active but detector has not yet seen sleep
			// During a snooze the detected-sleep end is ignored, and epoch_of_end returns the
			// snooze time.
			if (dur.sleepBeginEpoch != 0 && snoozeEpochFire == 0)
			{
				// here if we actually have detected sleep, and not in a snooze state
				resultSleep = dur.sleepBeginEpoch + (dur.sleepDurationMins * 60);
			}
			ret = Math.min(resultSleep, resultMax);
		}
		else
		{
            ret = epoch_of_end();
		}
		return ret;
	}
	/**
	 * Resets every field to its default; win, dur and cyc are nulled as well.
	 */
	void clear()
	{
		type = ALARM_TYPE_NONE;
		id = 0;
		userId = 1;
		enabled = false;
		inUse = false;
		snoozeEpochFire = 0;
		computedEndEpoch = 0;
		stopTimeMins = 0;
		// clear sets all seven days; the default constructor later sets dayMask to 0.
		dayMask = 0x7f;
		userData = null;
        cyc = null;
        win = null;
        dur = null;
	}
	public boolean lessThan(SmartAlarm rhs)
	{
		return epochOfEnd() <rhs.epochOfEnd();
	}
	
	
    public SmartAlarm()
    {
        super();
        clear();
        // setType must come before win.windowMins is touched, since clear nulled win.
        setType(ALARM_TYPE_WINDOW);
        stopTimeMins = 0;
        win.windowMins = 0;
        enabled = false;
        inUse = false;
        dayMask = 0;
    }

    SmartAlarm(SmartAlarm rhs)
    {
        assign(rhs);
    }

    SmartAlarm(SmartAlarmCursor c)
    {
    	// clear first so the surrogates are null and setType creates only the one for the stored
    	// type.
    	clear();
    	id 						= c.getLong(c.getColumnIndex("_id_SA"));
    	userId					= c.getLong(c.getColumnIndex("_userId_SA"));
    	setType(c.getInt(c.getColumnIndex("eAlarmType_SA")));
    	enabled					= c.getInt(c.getColumnIndex("bIsEnabled_SA")) != 0;
    	stopTimeMins 			= c.getInt(c.getColumnIndex("nAlarmStopTimeMins_SA"));
        dayMask 				= c.getInt(c.getColumnIndex("nAlarmDayMask_SA"));
        userData                = c.getBlob(c.getColumnIndex("blob_SA"));

        switch (type())
        {
        case ALARM_TYPE_WINDOW:
            win.windowMins = c.getInt(c.getColumnIndex("win_nWindowMins_SA"));
            break;
        case ALARM_TYPE_DURATION:
            dur.sleepDurationMins = c.getInt(c.getColumnIndex("dur_nDurationMins_SA"));
            break;
        case ALARM_TYPE_CYCLES:
            cyc.cycles = c.getInt(c.getColumnIndex("cyc_nCycles_SA"));
            cyc.durationMins = c.getInt(c.getColumnIndex("cyc_nDurationMins_SA"));
            break;
        }
        
        inUse = c.getInt(c.getColumnIndex("bInUse_SA")) != 0;
        snoozeEpochFire = 0;
        
    }
	
	private boolean shouldFireAtTimeWin(int epochTime)
	{
		if (computedEndEpoch == 0)
			throw new AssertionError();
		// Example: end 10000 and windowMins 30 give a window start of 8200.
		final long startWinEpoch = computedEndEpoch - (win.windowMins * 60);
		return (epochTime >= computedEndEpoch || 
		          	(startWinEpoch <= epochTime && epochTime < computedEndEpoch && win.canFire  ));
	}
	private boolean shouldFireAtTimeDur(int epochTime)
	{
		if (computedEndEpoch == 0)
			throw new AssertionError();
		return (epochTime >= computedEndEpoch ||	// fires no-later-than
				(dur.sleepBeginEpoch != 0 && ((dur.sleepBeginEpoch + (dur.sleepDurationMins*60))<= epochTime) ) );
	}
	private boolean shouldFireAtTimeCyc(int epochTime)
	{
		if (computedEndEpoch == 0)
			throw new AssertionError();
		final long startDurEpoch = computedEndEpoch - (cyc.durationMins * 60);
		return (epochTime >= computedEndEpoch ||	// fires no-later-than
				(startDurEpoch <= epochTime && cyc.cycleCountReached && cyc.sleepStateOk ) );
	}
	/**
	 * compute the last allowable time, in epoch, for an alarm of any type to fire, taking into account day-of-week and hour-minute.
	 */
    private long epoch_of_end()
    {
        long   result;
        if (snoozeEpochFire != 0)
        {
        	// if the alarm is snoozing right now, the snooze timer predominates
        	result = snoozeEpochFire;
        }
        else
        {
            result = FAR_FUTURE;
            int alarmMask = dayMask;    // bit 0 (the least-significant 1 or 0x01) means "Sunday" as in java.util.Calendar SUNDAY
            // With no days set, an enabled alarm counts as every day; a disabled one never ends
            // and gets FAR_FUTURE.
            if ( (dayMask == 0) && (enabled) )
                alarmMask = 0xFF;
            if ((alarmMask & 0x7f) != 0)
            {
                final int nowEpoch = (int)Time.time();
                final Calendar cal = Calendar.getInstance();
                // Calendar.SUNDAY is 1, so Sunday maps to bit 0x01 and Saturday to 0x40.
                int dayBit   = 1 << (cal.get(Calendar.DAY_OF_WEEK) - 1);	// Today: ONE hot bit
                final int lastMidnightEpoch = Time.previousMidnight(nowEpoch, Time.hostGmtOffset());
                int midnightEpoch = lastMidnightEpoch;
                // find some set bit in alarmMask that is >= day-of-week
                // if there are no set bits above the field, then we have to wrap around (adding 24 hrs to midnightEpoch)
                // e.g.: assume day-of-week is Wednesday, dayBit = 0x08,
                //       assume dayMask = 0x48, meaning Wednesday(0x08) and Saturday(0x40) are enabled,
                // then:  0x08 & 0x48 detects Wednesday
                for (;;)
                {
                    if (  (alarmMask & dayBit) != 0 )
                    {
                        final int tryEpoch = midnightEpoch + (stopTimeMins*60);
                        // is tryEpoch later than 'now'?
                        if (tryEpoch > Time.time())
                        {
                            result = tryEpoch;
                            break;
                        }
                    }
                    midnightEpoch += 86400;
                    dayBit = dayBit << 1;
                    // After Saturday (0x40) the bit wraps back to Sunday.
                    if (dayBit == (1 << 7) )
                    	dayBit = 1;
                }

            }
        }

        return result;
    }
    
	/**
	 * rhs must hold the surrogate for its type; userData is shared, not copied.
	 */
	private void assign(SmartAlarm rhs)
	{
		type = rhs.type;
		id = rhs.id;
		userId = rhs.userId;
		enabled = rhs.enabled;
		inUse = rhs.inUse;
		snoozeEpochFire = rhs.snoozeEpochFire;
		computedEndEpoch = rhs.computedEndEpoch;
		stopTimeMins = rhs.stopTimeMins;
		dayMask = rhs.dayMask;
		userData = rhs.userData;
		switch (type)
		{
		case ALARM_TYPE_WINDOW:
			if (win == null)
				win = new Win();
			dur = null;
			cyc = null;
			win.windowMins = rhs.win.windowMins;
			win.canFire = rhs.win.canFire;
			break;
		case ALARM_TYPE_DURATION:
			win = null;
			if (dur == null)
				dur = new Dur();
			cyc = null;
			dur.sleepDurationMins = rhs.dur.sleepDurationMins;
			dur.sleepBeginEpoch = rhs.dur.sleepBeginEpoch;
			break;
		case ALARM_TYPE_CYCLES:
			win = null;
			dur = null;
			if (cyc == null)
				cyc = new Cyc();
			cyc.cycles = rhs.cyc.cycles;
			cyc.durationMins = rhs.cyc.durationMins;
			cyc.cycleCountReached = rhs.cyc.cycleCountReached;
			cyc.sleepStateOk      = rhs.cyc.sleepStateOk;
			break;
		}

	}
	public String toString()
	{
	    final StringBuilder sb = new StringBuilder();
	    sb.append(super.toString());
	    sb.append(" with id=");
	    sb.append(id);
	    sb.append(", enabled=");
	    sb.append(enabled);
	    sb.append(", inUse=");
	    sb.append(inUse);
	    sb.append(", dayMask=");
	    sb.append(dayMask);
	    sb.append(", stopTimeMins=");
	    sb.append(stopTimeMins);
	    sb.append(", type=");
	    sb.append(type);
	    return sb.toString();
		
	}
	public int type;
	private long snoozeEpochFire;
	private long computedEndEpoch;
    public long id;
    public long userId;

    // stopTimeMins = minutes-since-midnight specifying when this alarm ends
	public boolean enabled;	// if this is not set then the alarm will not fire
	public boolean inUse;
	public int stopTimeMins;
	public int dayMask;			// 7 hot bits = days-of-week (0x01 is Sunday, as Calendar.SUNDAY=1 ... Calendar.SATURDAY=7)
	public byte[] userData;

    /**
     * Exactly one of cyc, win and dur is non-null for a known type.
     */
    public Cyc cyc;		// null or the surrogate whenever this alarm is of this type
    public Win win;		// null or the surrogate whenever this alarm is of this type
    public Dur dur;		// null or the surrogate whenever this alarm is of this type

	public class Cyc
    {
    	public int cycles;
    	public int durationMins;
		// state updated by processSleepInfo()
		public boolean cycleCountReached;
		public boolean sleepStateOk;
    };
	
	public class Dur
    {
		public int sleepDurationMins;
		public int sleepBeginEpoch;
    };
	
    public class Win
    {
    	public int windowMins;
    	public boolean canFire;
    };
	
    
    public class SleepInfo
    {
    	public SleepInfo()
    	{
    		clear();
    	}
    	public void clear()
    	{
    		sleepState = SLEEP_STATE_AWAKE;
            cyclesSoFar = 0;
    	};
    	public int sleepState;
        public int cyclesSoFar;
    }         
}
