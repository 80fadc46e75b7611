/*
 * Abstract transport to the band. Subclasses open and close the link and can cancel an exchange in
 * progress. They accept numeric ioctl control codes with an int, an out-parameter or a variable
 * argument list. They send either a typed request that collects up to responseMax responses, or
 * raw bytes with a response buffer and timeout. ChannelType names the transport kinds and maps
 * their integer values back to constants.
 */
package com.telnonex.synchromesh;

import com.telnonex.support.lang.EnumHelper;
import com.telnonex.support.lang.FPEnum;
import com.telnonex.support.lang.OutParam;
import com.telnonex.types.FPError;
import com.telnonex.types.band.messages.AbRequest;
import com.telnonex.types.band.messages.AbResponse;

import java.nio.ByteBuffer;

public abstract class ABChannel
{
	public static final int IOCTL_RETURN_UNKNOWN_FSK = -1;
	public static final int IOCTL_GET_MAX_FSK_FREQ = 1;
	public static final int IOCTL_HAS_DETERMINED_DEVICE_FSK = 2;
	public static final int IOCTL_GET_NEXT_SLOWEST_DEVICE_FSK = 3;
	public static final int IOCTL_GET_FASTEST_DEVICE_FSK = 4;
	public static final int IOCTL_USE_DEVICE_FSK = 5;
	public static final int IOCTL_SAVE_DEVICE_FSK = 6;
	public static final int IOCTL_GET_SAVED_DEVICE_FSK = 7;
	public static final int RPT_OUT_ID_1 = 1;
	public static final int IOCTL_GET_STATS = 20;
	public static final int IOCTL_SET_REPORT_ID = 100;
	public static final int IOCTL_REFRESH_CHANNEL = 200;
	public static final int IOCTL_DISCONNECT = 201;

	public static final int IOCTL_GET_RETRY_COUNT = 32;
	public static final int IOCTL_SET_RETRY_COUNT = 33;

	public static final int RPT_OUT_ID_63 = 63;

	public abstract ChannelType type(); 

	public abstract FPError open();
	public abstract FPError close();
	public abstract void cancel();
	public abstract void resetCancel();

	public abstract FPError ioctl(int op, int value);
	public abstract FPError ioctl(int op, OutParam<Integer> value);
	public abstract FPError ioctl(int op, Object ... params);

	public abstract FPError write(AbRequest req, AbResponse[] responses, int responseMax);
	public abstract FPError write(ByteBuffer reqBytes, byte[] response, OutParam<Integer> responseLen, int timeoutSecs);

	public enum ChannelType implements FPEnum {
		Null(0),
		Modem(1),
		USBHid(2),
		Wireless(3),
		Local(4);

		private final int value;
		private static ChannelType[] values = null;

		ChannelType(int value) {
			this.value = value;
		}

		/* (non-Javadoc)
		 * @see com.telnonex.support.lang.FPEnum#value()
		 */
		@Override
		public int value() {
			return this.value;
		}

		static public ChannelType fromValue(int v) {
			// Caches values() on first use, since every call to values() returns a new array;
			// EnumHelper.findValue does the lookup.
			if (values == null)
				values = values();
			return EnumHelper.findValue(values, v);
		}

	}
}
