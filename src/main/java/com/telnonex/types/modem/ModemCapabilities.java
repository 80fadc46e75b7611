package com.telnonex.types.modem;

public interface ModemCapabilities
{
	/**
	 * Resets the internal state of this object
	 */
	public abstract void reset();
	/**
	 * Tells whether a modem speed has already been set.
	 */
	public abstract boolean hasSetModemSpeed();

	/**
	 * Sets the hardware-limited maximum mode of the band
	 * @param iRateMode
	 */
	public abstract void setBandMaxFskRate( ModemDefs.ModemRxMode iRateMode );

	
	/**
	 * The highest rate the band allows, as set by setBandMaxFskRate.
	 */
	public abstract ModemDefs.ModemRxMode getMaxFskRate();

	/**
	 * @return the last saved mode used to transmit to the band from the host
	 */
	public abstract ModemDefs.ModemRxMode getSavedFskRate();

	/**
	 * 
	 * @return the current mode selected to transmit to the band from the host
	 */
	public abstract ModemDefs.ModemRxMode getCurrentFskRate();

	/**
	 * Sets the mode for transmitting to the band from the host
	 */
	public abstract void useFskRate( ModemDefs.ModemRxMode iRateMode );

	/**
	 * Gets the next slower rate after the current one
	 * @return the next slower rate
	 */
	public abstract ModemDefs.ModemRxMode getNextSlowestFskRate();

	/**
	 * Saves the speed currently used to transmit to the band from this host.
	 */
	public abstract void saveModemSpeed();

	
	/**
	 * Gets the mode for receiving by the band from the host
	 */
	public abstract ModemDefs.ModemRxMode getHostRxMode();

	/**
	 * useVolume takes values that are expected to lie between the minimum and maximum given here.
	 */
	public abstract int getMaxVolume();
	public abstract int getMinVolume();
	public abstract int getCurrentVolume();
	public abstract void useVolume( int volume );

	/**
	 * Sets the index of the path used for recording
	 * @param iRecordingPathIndex index of the path to use
	 */
	public abstract void useRecordingPath( int iRecordingPathIndex );

	/**
	 * 
	 * @return index of the recording path used for recording
	 */
	public abstract int getRecordingPathIndex();

	/**
	 * 
	 * @return the largest permitted path index
	 */
	public abstract int getMaxRecordingPathIndex(); 

	/**
	 * Saves the recording path currently in use.
	 */
	public abstract void saveRecordingPath();

	
	/**
	 * 
	 * @return the transmit timeout
	 */
	public abstract double getTxTimeout();

	/**
	 * 
	 * @return the receive timeout
	 */
	public abstract double getRxTimeout();

	/**
	 * 
	 * @param iHardwareVersion
	 */
	public abstract void setBandHardwareVersion( BoardRev iHardwareVersion );
}
