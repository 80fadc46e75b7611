/*
 * Holds one band configuration record and exposes its flags, power mode, last record id, hardware
 * platform id and recording mode through typed getters and setters. Flag bits 0x1, 0x2, 0x4 and
 * 0x8 of config.flags each have their own test, set or clear methods, and recordingMode is mapped
 * to and from ABDefs.ABRecordingType. A oneShot flag, raised on construction and on each non-null
 * update, lets a caller act once per newly received configuration.
 */
package com.telnonex.synchromesh;

import com.telnonex.activeband.ABDefs;
import com.telnonex.types.commandstatus.CommandStatusBandConfigData;

public class BandConfigData {
    /**
     * Starts true so the first oneShot() call after construction reports a fresh configuration.
     */
    private boolean                 oneShot     = true;
    private CommandStatusBandConfigData config;

    public BandConfigData()
    {
        config = new CommandStatusBandConfigData();
    }

    /**
     * Keeps a new object built from cfg rather than cfg itself, unlike update, which keeps the
     * passed reference.
     */
    public BandConfigData(CommandStatusBandConfigData cfg)
    {
        config = new CommandStatusBandConfigData(cfg);
    }

    public BandConfigData assignFrom(BandConfigData rhs)
    {
        // Skips self-assignment; the oneShot flag is carried over along with the config.
        if (rhs != this) {
            config = new CommandStatusBandConfigData(rhs.config);
            oneShot = rhs.oneShot;
        }
        return this;
    }

    public BandConfigData update(CommandStatusBandConfigData cfg)
    {
        if (cfg != null) {
            // The passed object is kept as is, so later changes the caller makes to cfg show up
            // here; a null cfg leaves both config and oneShot unchanged.
            config = cfg;
            oneShot = true;
        }

        return this;
    }

    public boolean oneShot()
    {
        // Read-and-clear: after update(cfg) the first call returns true and every later call
        // returns false until the next non-null update or an assignFrom.
        boolean ret = oneShot;
        oneShot = false;
        return ret;
    }

    // flag bit 0x8: band is in the bootstrap loader
    public boolean inBSL()
    {
        return (config.flags & 8) != 0;
    }

    public boolean notInBSL()
    {
        return (config.flags & 8) == 0;
    }

    // flag bit 0x1: band time is set
    boolean timeSet()
    {
        // True while bit 0x1 is set. timeHasBeenSet sets that bit, after which timeNotSet
        // reports false.
        return (config.flags & 1) != 0;
    }

    public boolean timeNotSet()
    {
        return !timeSet();
    }

    public void timeHasBeenSet()
    {
    	// No method here clears bit 0x1, so once set, timeNotSet stays false for this config.
    	config.flags |= 1;
    }

    public int powerMode()
    {
        return config.powerMode;
    }

    public void setPowerMode(int mode)
    {
        config.powerMode = mode;
    }

    public long lastRecId()
    {
        return config.lastRecId & ~0L;
    }

    // flag bit 0x2: live step mode
    public boolean liveStepMode()
    {
        return (config.flags & 2) != 0;
    }

    public int hwPlatformId()
    {
        return config.hardwarePlatformId;
    }

    public void setLiveStepMode()
    {
        config.flags |= 2;
    }

    public void clearLiveStepMode()
    {
        // Clearing with ~2 leaves bits 0x1, 0x4 and 0x8 as they were.
        config.flags &= ~2;
    }

    // flag bit 0x4: vibrate on connection loss
    public boolean vibrateOnLoss()
    {
        return (config.flags & 4) != 0;
    }

    public void setVibrateOnLoss()
    {
        config.flags |= 4;
    }

    public void clearVibrateOnLoss()
    {
        config.flags &= ~4;
    }

    public ABDefs.ABRecordingType recordingType()
    {
        final int val = config.recordingMode;
        ABDefs.ABRecordingType type;

        // Values 1, 2 and 3 map to SLEEP, TIMED_STEP and POWER_NAP; any other value, such as 0 or
        // 7, gives NONE.
        if (1 == val)
            type = ABDefs.ABRecordingType.SLEEP;
    
        else if (2 == val)
            type = ABDefs.ABRecordingType.TIMED_STEP;
    
        else if ( 3 == val )
        	type = ABDefs.ABRecordingType.POWER_NAP;
    
        else
            type = ABDefs.ABRecordingType.NONE;
        
        return type;
    }

    public void setRecordingType(ABDefs.ABRecordingType type)
    {
        // Inverse of recordingType: NONE and any other type are stored as 0, so reading 7 and
        // writing it back stores 0.
        if (type == ABDefs.ABRecordingType.SLEEP)
            config.recordingMode = 1;

        else if (type == ABDefs.ABRecordingType.TIMED_STEP)
            config.recordingMode = 2;

        else if (type == ABDefs.ABRecordingType.POWER_NAP)
        	config.recordingMode = 3; 
    
        else
            config.recordingMode = 0;
    }

    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder();
        return sb.toString();
    }


}
