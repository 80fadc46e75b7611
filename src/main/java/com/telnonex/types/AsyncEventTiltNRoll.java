/*
 * Tilt-and-roll event decoded by AsyncEvent.getAsyncEvent for event id byte 6, holding a service
 * event code and a parameter read through TiltNRollData. Two static tables translate between the
 * service codes 38 to 48 and gesture ids 0 to 10, so callers can move between band event codes and
 * gesture numbers in either direction.
 */
package com.telnonex.types;

import com.telnonex.support.DataUtils;
import com.telnonex.types.tiltnroll.TiltNRollData;

public class AsyncEventTiltNRoll extends AsyncEvent implements TiltNRollData {

	private final int EVENTID;
	private final int PARAM;
    
	/**
	 * Service event codes run 38 to 48 in order; the converters map 38 to 47 onto gesture ids 1 to
	 * 10, with 48 as the no-gesture code.
	 */
	private static final int FPSERVICES_EVENT_TILTNROLL_SCROLL_UP = 38;
	private static final int FPSERVICES_EVENT_TILTNROLL_SCROLL_DOWN = 39;
	private static final int FPSERVICES_EVENT_TILTNROLL_SCROLL_RIGHT = 40;
	private static final int FPSERVICES_EVENT_TILTNROLL_SCROLL_LEFT = 41;
	private static final int FPSERVICES_EVENT_TILTNROLL_SELECTED = 42;
	private static final int FPSERVICES_EVENT_TILTNROLL_UNSELECTED = 43;
	private static final int FPSERVICES_EVENT_TILTNROLL_SCROLL_LEVEL_VERTICAL = 44;
	private static final int FPSERVICES_EVENT_TILTNROLL_SCROLL_LEVEL_HORIZONTAL = 45;
	private static final int FPSERVICES_EVENT_TILTNROLL_ACTIVE = 46;
	private static final int FPSERVICES_EVENT_TILTNROLL_INACTIVE = 47;
	private static final int FPSERVICES_EVENT_TILTNROLL_NONE = 48;
	

    /**
     * Both fields are 16-bit values, the event code at offset 6 and the parameter at offset 8.
     */
    public AsyncEventTiltNRoll( byte[] rawData ) {
    	int RESPONSE_ASYNC_EVENT_TILTNROLL_EVENTID = 6;
    	int RESPONSE_ASYNC_EVENT_TILTNROLL_PARAM   = 8;
    	EVENTID  = DataUtils.bytesToInt16( rawData, RESPONSE_ASYNC_EVENT_TILTNROLL_EVENTID  );
    	PARAM = DataUtils.bytesToInt16( rawData, RESPONSE_ASYNC_EVENT_TILTNROLL_PARAM );
    }
    
    public AsyncEventTiltNRoll(int eventID, int param) {
        EVENTID = eventID;
        PARAM = param;
    }
    
    @Override
	public int getType() {
		return TILTNROLL;
	}

	@Override
	public int getEventID() {
		return EVENTID;
	}

	@Override
	public int getParam() {
		return PARAM;
	}
	
	/** converts FPServices 38-48 Tilt & Roll service events into sdk-supported gesture ids
	 * @param event FPServices service event code
	 * @return the matching gesture id, or 0 if there is none
	 */
	public static int eventToGestureID(int event)
	{
		// Starts at 0 so any code outside 38 to 47, including 48, returns 0; for example 41 gives
		// 4 and 99 gives 0.
		int gest = 0;
		switch(event)
		{
		case FPSERVICES_EVENT_TILTNROLL_SCROLL_UP:			gest = 1;	break;
		case FPSERVICES_EVENT_TILTNROLL_SCROLL_DOWN:		gest = 2;	break;
		case FPSERVICES_EVENT_TILTNROLL_SCROLL_RIGHT:		gest = 3;	break;
		case FPSERVICES_EVENT_TILTNROLL_SCROLL_LEFT:		gest = 4;	break;
		case FPSERVICES_EVENT_TILTNROLL_SELECTED:			gest = 5;	break;
		case FPSERVICES_EVENT_TILTNROLL_UNSELECTED:			gest = 6;	break;
		case FPSERVICES_EVENT_TILTNROLL_SCROLL_LEVEL_VERTICAL:gest = 7;	break;
		case FPSERVICES_EVENT_TILTNROLL_SCROLL_LEVEL_HORIZONTAL:gest = 8;	break;
		case FPSERVICES_EVENT_TILTNROLL_ACTIVE:				gest = 9;	break;
		case FPSERVICES_EVENT_TILTNROLL_INACTIVE:			gest = 10;	break;
		case FPSERVICES_EVENT_TILTNROLL_NONE:				gest = 0;	break;
		}
		return gest;
	}
	
	/** converts sdk-supported gesture ids into FPServices 38-48 Tilt & Roll service events
	 * @param gesture gesture id
	 * @return the FPS service event code
	 */
	public static int gestureIDToEvent(int gesture)
	{
		// Starts at 48 so gesture 0, negatives and anything above 10 map to the no-gesture code; 4
		// gives 41, matching eventToGestureID(41).
		int gest = FPSERVICES_EVENT_TILTNROLL_NONE;
		switch(gesture)
		{
		case 1:	gest = FPSERVICES_EVENT_TILTNROLL_SCROLL_UP;			break;
		case 2:	gest = FPSERVICES_EVENT_TILTNROLL_SCROLL_DOWN;			break;
		case 3:	gest = FPSERVICES_EVENT_TILTNROLL_SCROLL_RIGHT;		break;
		case 4:	gest = FPSERVICES_EVENT_TILTNROLL_SCROLL_LEFT;			break;
		case 5:	gest = FPSERVICES_EVENT_TILTNROLL_SELECTED;				break;
		case 6:	gest = FPSERVICES_EVENT_TILTNROLL_UNSELECTED;			break;
		case 7:	gest = FPSERVICES_EVENT_TILTNROLL_SCROLL_LEVEL_VERTICAL;break;
		case 8:	gest = FPSERVICES_EVENT_TILTNROLL_SCROLL_LEVEL_HORIZONTAL;break;
		case 9:	gest = FPSERVICES_EVENT_TILTNROLL_ACTIVE;				break;
		case 10:gest = FPSERVICES_EVENT_TILTNROLL_INACTIVE;				break;
		default:												break;
		}
		// Ids 1 to 10 round-trip through both converters; 0 goes to 48 and back to 0, but an event
		// such as 99 goes to 0 and then 48, not 99.
		return gest;
	}
}
