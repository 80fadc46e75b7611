/*
 * An immutable event code and a creation timestamp, with an optional device and two untyped
 * parameters that listeners read according to the code. Construction goes only through the static
 * createWithEvent overloads.
 */
package com.telnonex.activeband;

import com.telnonex.activeband.ABDefs.ABBandEventCode;
import com.telnonex.support.Logger;

public class ABBandEvent {
	private static final Logger log = Logger.getLogger( ABBandEvent.class );

	/**
	 * Epoch seconds as a double, so the millisecond part stays as a fraction; for example, 1500 ms
	 * gives 1.5.
	 */
	public final double timestamp;
	public final ABBandEventCode event;
	public ABDevice device;
	public Object param1;
	public Object param2;

	/**
	 * Logs a warning and tags the event UNDEFINED, leaving device and both params null.
	 */
	private ABBandEvent()
	{
		log .warn("Initializing undefined ABBandEvent");
		timestamp = System.currentTimeMillis() / 1000.0;
		event = ABBandEventCode.UNDEFINED;
	}

	private ABBandEvent(ABBandEventCode event, ABDevice device,
			Object param1, Object param2)
	{
		this.timestamp = System.currentTimeMillis() / 1000.0;
		this.event = event;
		this.device = device;
		this.param1 = param1;
		this.param2 = param2;
	}

	/**
	 * Each overload passes null for whichever of device, param1 or param2 it omits.
	 */
	public static ABBandEvent createWithEvent(ABBandEventCode event)
	{
		return new ABBandEvent(event, null, null, null);
	}
	public static ABBandEvent createWithEvent(ABBandEventCode event, Object param1)
	{
		return new ABBandEvent(event, null, param1, null);
	}
	public static ABBandEvent createWithEvent(ABBandEventCode event, Object param1, Object param2)
	{
		return new ABBandEvent(event, null, param1, param2);
	}
	public static ABBandEvent createWithEvent(ABBandEventCode event, ABDevice device)
	{
		return new ABBandEvent(event, device, null, null);
	}
	public static ABBandEvent createWithEvent(ABBandEventCode event, ABDevice device, Object param1)
	{
		return new ABBandEvent(event, device, param1, null);
	}
	public static ABBandEvent createWithEvent(ABBandEventCode event, ABDevice device, Object param1, Object param2)
	{
		return new ABBandEvent(event, device, param1, param2);
	}

	public String toString() {
		StringBuffer buf = new StringBuffer();
		// append returns the same buffer as buf, so both names write into one string.
		StringBuffer append = buf.append("BandEvent: ")
				.append(event);
		// The device type is added only when a device is set, while null params still print as
		// "null".
		if (device!=null) append.append(" ").append(device.type());
		return buf.append(" param1=")
				.append(param1)
				.append(" param2=")
				.append(param2)
				.toString();
	}


}
