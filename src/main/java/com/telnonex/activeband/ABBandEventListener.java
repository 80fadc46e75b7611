package com.telnonex.activeband;

/**
 * Single callback interface; listeners should branch on event.event and read device, param1 and
 * param2 only for codes that set them.
 */
public interface ABBandEventListener {

	/** 
	 * Classes implementing this interface can receive events from the ABAPI. To receive events from the ABAPI, the class can implement the {@link ABBandEventListener} interface and register itself with the API:
	 * {@link com.telnonex.activeband.ABAPI#registerBandEventListener(ABBandEventListener)}.
	 * 
	 * This method  receives a type value which classifies the event. Based on the type the source of the event can be determined. In some cases additional fields within the ABBandEvent which are associated with the event type will be set. 
	 * 
	 * Below is a list of event types:
	 * 
	 * <em> {@link ABDefs.ABBandEventCode#UNDEFINED} </em>
	 * This event type can safely be ignored by the object.
	 * 
	 * <em> {@link ABDefs.ABBandEventCode#KEYSTATUS} </em>
	 * The band’s key status has changed. This event is generated when the band’s key is pressed or released.
	 * 
	 * <em> {@link ABDefs.ABBandEventCode#LOCATIONCHANGED} </em>
	 * The user location has changed.
	 * 
	 * <em> {@link ABDefs.ABBandEventCode#USERHEIGHTCHANGED} </em>
	 * The user height has changed either through the UI or the API. 
	 * 
	 * <em> {@link ABDefs.ABBandEventCode#BANDRESET} </em>
	 * This event indicates that the band has been reset and the previous connection to the band is no longer valid. The app should release the currently connected band and wait for a new connection.
	 * 
	 * <em> {@link ABDefs.ABBandEventCode#SYNCFAILED} </em>
	 * Operations such as syncData or setLineMode have failed.
	 * 
	 * <em> {@link ABDefs.ABBandEventCode#DEVICECHANGED} </em>
	 * The band devices list has changed.
	 * 
	 * <em> {@link ABDefs.ABBandEventCode#BANDCHARGING} </em>
	 * The band is now charging.
	 * 
	 * <em> {@link ABDefs.ABBandEventCode#PAIRINGSTARTED} </em>
	 * The ABAPI has identified a band and has started the pairing process. The device associated with the event field will be set. 
	 * 
	 * <em> {@link ABDefs.ABBandEventCode#PAIRINGTIMEDOUT} </em>
	 * The pairing process has failed. The pairing process will automatically time out. The device associated with the event field will be set.
	 * 
	 * <em> {@link ABDefs.ABBandEventCode#SYNCSUCCEEDED} </em>
	 * The band sync has completed successfully. The device will be set.
	 * 
	 * <em> {@link ABDefs.ABBandEventCode#TOKENSYNC} </em>
	 * The band status has changed.
	 * 
	 * <em> {@link ABDefs.ABBandEventCode#BANDBUTTONPRESSED} </em>
	 * The band’s button has been pressed down or released.
	 *		
	 * This method receives the data packed in an {@link ABBandEvent}. 
	 */
	public void bandEvent( ABBandEvent event );
}
