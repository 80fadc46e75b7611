/*
 * Drives band pairing as a table-driven state machine: a five-row table, one row per state and one
 * column per event, maps each state and event pair to an action and a next state. processEvent
 * looks up the cell for the current state and the incoming event, invokes the cell's action
 * reflectively as a no-argument method on the shared ABWirelessDeviceFinder, and then moves to the
 * cell's next state. The static initializer resolves the action methods by name once. A name that
 * resolves to nothing leaves a null action, which processEvent treats as a plain state change. A
 * new machine starts in IDLE.
 */
package com.telnonex.bandito;

import com.telnonex.activeband.ABWirelessDeviceFinder;
import com.telnonex.support.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

class PairingStateMachine
{
	static private final Logger log = Logger.getLogger(PairingStateMachine.class);
	static private PairingStateMachine instance;
	/**
	 * Shared by every instance and replaced by each constructor call; it is the receiver of every
	 * reflective action invoked in processEvent.
	 */
	static private ABWirelessDeviceFinder wdf;
	
	/**
	 * One table cell: the action to run for a given state and event pair, and the state to enter
	 * afterwards.
	 */
	static private class StateMachineState
	{
		/**
		 * May be null, either written so in the table or because its name lookup failed;
		 * processEvent then only changes state.
		 */
		final Method action;
		final States newState;
		
		StateMachineState(Method action, States newState)
		{
			this.action = action;
			this.newState = newState;
		}
	}
	
	/**
	 * Declaration order matters: each constant's ordinal selects its row in the table, so the rows
	 * must stay in this order, and inserting or reordering a constant shifts every row.
	 */
	private enum States
	{
		DISCONNECTING,
		IDLE,
		PAIRING,
		PAIR_CONNECTING,
		SCANNING,
	}
	
	/**
	 * Ordinals pick the table column, so the first fourteen constants must keep the order of the
	 * cells in every row; for example START_SCAN is ordinal 11 and selects the twelfth cell.
	 */
	static public enum Events
	{
		AUTH_OK,
		BAND_PAIR_ACTION,
		BSL_SIGN_ON,
		CANCEL,
		CONNECTED,
		CONNECT_TIMEOUT,
		DISCONNECTED,
		NO_BANDS,
		PAIR_SHORT_CIRCUIT,
		PAIR_TIMEOUT,
		SCAN_TIMEOUT,
		START_SCAN,
		TOO_MANY,
		WB_FOUND,
		NOP,
		AVAIL
	}
	
	/**
	 * Reflected no-argument methods filled in by the static initializer below; each stays null
	 * when no method of that name is found.
	 */
	static private final Method FSM_NO_BANDS;
	static private final Method FSM_CANCEL_SCAN;
	static private final Method FSM_SCAN_TIMEOUT;
	static private final Method FSM_START_PAIR;
	static private final Method FSM_START_PAIR_CONNECT_RETRY;
	static private final Method FSM_CONNECT_TIMEOUT;
	static private final Method FSM_CANCEL_CONNECT;
	static private final Method FSM_PAIR_OK;
	static private final Method FSM_PAIR_TIMEOUT;
	static private final Method FSM_CANCEL_PAIRING;
	static private final Method FSM_DISCONNECT_TO_IDLE;
	static private final Method FSM_START_SCAN;
	static private final Method FSM_SPURIOUS;
	
	static private final Method FSM_START_PAIR_CONNECT;
	static private final Method FSM_TOO_MANY;
	static private final Method FSM_BSL_SIGN_ON;
	
	/**
	 * Java runs static initializers in textual order, so this block runs before the table
	 * initializer and the table captures the resolved methods; the block must stay above the
	 * table.
	 */
	static
	{
		// All actions except the one looked up on this class are declared on
		// ABWirelessDeviceFinderImpl, so processEvent must invoke them on an object of that class.
		Class<?> c = ABWirelessDeviceFinderImpl.class;
		Method m = null;
		try
		{
			// getDeclaredMethod with no parameter types matches only a zero-argument method; a
			// failed lookup is swallowed and leaves m null.
			m = c.getDeclaredMethod( "fsm_no_bands" );
		}
		catch (NoSuchMethodException e) {	}
		FSM_NO_BANDS = m;
		
		m = null;
		try
		{
			m = c.getDeclaredMethod( "fsm_cancel_scan" );
		}
		catch (NoSuchMethodException e) {	}
		FSM_CANCEL_SCAN = m;
		
		m = null;
		try
		{
			m = c.getDeclaredMethod( "fsm_scan_timeout" );
		}
		catch (NoSuchMethodException e) {	}
		FSM_SCAN_TIMEOUT = m;
		
		m = null;
		try
		{
			m = c.getDeclaredMethod( "fsm_start_pair" );
		}
		catch (NoSuchMethodException e) {	}
		FSM_START_PAIR = m;
		
		m = null;
		try
		{
			m = c.getDeclaredMethod( "fsm_start_pair_connect_retry" );
		}
		catch (NoSuchMethodException e) {	}
		FSM_START_PAIR_CONNECT_RETRY = m;
		
		m = null;
		try
		{
			m = c.getDeclaredMethod( "fsm_connect_timeout" );
		}
		catch (NoSuchMethodException e) {	}
		FSM_CONNECT_TIMEOUT = m;
		
		m = null;
		try
		{
			m = c.getDeclaredMethod( "fsm_cancel_connect" );
		}
		catch (NoSuchMethodException e) {	}
		FSM_CANCEL_CONNECT = m;

		m = null;
		try
		{
			m = c.getDeclaredMethod( "fsm_pair_ok" );
		}
		catch (NoSuchMethodException e) {	}
		FSM_PAIR_OK = m;

		m = null;
		try
		{
			m = c.getDeclaredMethod( "fsm_pair_timeout" );
		}
		catch (NoSuchMethodException e) {	}
		FSM_PAIR_TIMEOUT = m;
		
		m = null;
		try
		{
			m = c.getDeclaredMethod( "fsm_cancel_pairing" );
		}
		catch (NoSuchMethodException e) {	}
		FSM_CANCEL_PAIRING = m;
		
		m = null;
		try
		{
			m = c.getDeclaredMethod( "fsm_disconnect_to_idle" );
		}
		catch (NoSuchMethodException e) {	}
		FSM_DISCONNECT_TO_IDLE = m;
		
		m = null;
		try
		{
			m = c.getDeclaredMethod( "fsm_start_scan" );
		}
		catch (NoSuchMethodException e) {	}
		FSM_START_SCAN = m;
		
		m = null;
		try
		{
			m = PairingStateMachine.class.getDeclaredMethod( "fsm_spurious" );
		}
		catch (NoSuchMethodException e) {	}
		FSM_SPURIOUS = m;
		
		m = null;
		try
		{
			m = c.getDeclaredMethod( "fsm_start_pair_connect" );
		}
		catch (NoSuchMethodException e) {	}
		FSM_START_PAIR_CONNECT = m;
		
		m = null;
		try
		{
			m = c.getDeclaredMethod( "fsm_too_many" );
		}
		catch (NoSuchMethodException e) {	}
		FSM_TOO_MANY = m;
		
		m = null;
		try
		{
			m = c.getDeclaredMethod( "fsm_bsl_sign_on" );
		}
		catch (NoSuchMethodException e) {	}
		FSM_BSL_SIGN_ON = m;
	}
	
	// rows are indexed by state ordinal, columns by event ordinal
	static private final StateMachineState[][] fsm =
		{
		{ // DISCONNECTING
			new StateMachineState( FSM_SPURIOUS,            States.DISCONNECTING),
			new StateMachineState( FSM_SPURIOUS,            States.DISCONNECTING),
			new StateMachineState( FSM_SPURIOUS,            States.DISCONNECTING),
			new StateMachineState( FSM_SPURIOUS,            States.DISCONNECTING),
			new StateMachineState( FSM_SPURIOUS,            States.DISCONNECTING),
			new StateMachineState( FSM_SPURIOUS,            States.DISCONNECTING),
			new StateMachineState( FSM_DISCONNECT_TO_IDLE,  States.IDLE),
			new StateMachineState( FSM_SPURIOUS,            States.DISCONNECTING),
			new StateMachineState( FSM_SPURIOUS,            States.DISCONNECTING),
			new StateMachineState( FSM_SPURIOUS,            States.DISCONNECTING),
			new StateMachineState( FSM_SPURIOUS,            States.DISCONNECTING),
			new StateMachineState( FSM_SPURIOUS,            States.DISCONNECTING),
			new StateMachineState( FSM_SPURIOUS,            States.DISCONNECTING),
			new StateMachineState( FSM_SPURIOUS,            States.DISCONNECTING)
		},

		{ // IDLE
			new StateMachineState( FSM_SPURIOUS,         States.IDLE),
			new StateMachineState( FSM_SPURIOUS,         States.IDLE),
			new StateMachineState( FSM_SPURIOUS,         States.IDLE),
			new StateMachineState( FSM_SPURIOUS,         States.IDLE),
			new StateMachineState( FSM_SPURIOUS,         States.IDLE),
			new StateMachineState( FSM_SPURIOUS,         States.IDLE),
			new StateMachineState( FSM_SPURIOUS,         States.IDLE),
			new StateMachineState( FSM_SPURIOUS,         States.IDLE),
			new StateMachineState( FSM_SPURIOUS,         States.IDLE),
			new StateMachineState( FSM_PAIR_TIMEOUT,     States.IDLE),
			new StateMachineState( FSM_SPURIOUS,         States.IDLE),
			new StateMachineState( FSM_START_SCAN,       States.SCANNING),
			new StateMachineState( FSM_SPURIOUS,         States.IDLE),
			new StateMachineState( FSM_SPURIOUS,         States.IDLE)
		},
			
		{ // PAIRING
			new StateMachineState( FSM_SPURIOUS,          States.PAIRING),
			new StateMachineState( FSM_PAIR_OK,           States.IDLE),
			new StateMachineState( FSM_SPURIOUS,          States.PAIRING),
			new StateMachineState( FSM_CANCEL_PAIRING,    States.DISCONNECTING),
			new StateMachineState( FSM_SPURIOUS,          States.PAIRING),
			new StateMachineState( FSM_SPURIOUS,          States.PAIRING),
			new StateMachineState( FSM_DISCONNECT_TO_IDLE, States.IDLE),
			new StateMachineState( FSM_SPURIOUS,          States.PAIRING),
			new StateMachineState( null,                  States.IDLE),
			new StateMachineState( FSM_PAIR_TIMEOUT,      States.DISCONNECTING),
			new StateMachineState( FSM_SPURIOUS,          States.PAIRING),
			new StateMachineState( FSM_SPURIOUS,          States.PAIRING),
			new StateMachineState( FSM_SPURIOUS,          States.PAIRING),
			new StateMachineState( FSM_SPURIOUS,          States.PAIRING)
		},
			
		// PAIR_CONNECTING,
		{
			new StateMachineState( FSM_START_PAIR,            States.PAIRING),
			new StateMachineState( FSM_SPURIOUS,              States.PAIR_CONNECTING),
			new StateMachineState( FSM_BSL_SIGN_ON,           States.IDLE),
			new StateMachineState( FSM_CANCEL_CONNECT,        States.DISCONNECTING),
			new StateMachineState( FSM_SPURIOUS,              States.PAIR_CONNECTING),
			new StateMachineState( FSM_CONNECT_TIMEOUT,       States.DISCONNECTING),
			new StateMachineState( FSM_START_PAIR_CONNECT_RETRY,  States.PAIR_CONNECTING),
			new StateMachineState( FSM_SPURIOUS,              States.PAIR_CONNECTING),
			new StateMachineState( FSM_SPURIOUS,              States.PAIR_CONNECTING),
			new StateMachineState( FSM_SPURIOUS,              States.PAIR_CONNECTING),
			new StateMachineState( FSM_SPURIOUS,              States.PAIR_CONNECTING),
			new StateMachineState( FSM_SPURIOUS,              States.PAIR_CONNECTING),
			new StateMachineState( FSM_SPURIOUS,              States.PAIR_CONNECTING),
			new StateMachineState( FSM_SPURIOUS,              States.PAIR_CONNECTING)
		},
			
				
		// SCANNING,
		{
			new StateMachineState( FSM_SPURIOUS,         States.SCANNING),
			new StateMachineState( FSM_SPURIOUS,         States.SCANNING),
			new StateMachineState( FSM_SPURIOUS,         States.SCANNING),
			new StateMachineState( FSM_CANCEL_SCAN,      States.IDLE),
			new StateMachineState( FSM_SPURIOUS,         States.SCANNING),
			new StateMachineState( FSM_SPURIOUS,         States.SCANNING),
			new StateMachineState( FSM_SPURIOUS,         States.SCANNING),
			new StateMachineState( FSM_NO_BANDS,         States.IDLE),
			new StateMachineState( FSM_SPURIOUS,         States.SCANNING),
			new StateMachineState( FSM_SPURIOUS,         States.SCANNING),
			new StateMachineState( FSM_SCAN_TIMEOUT,     States.SCANNING),
			new StateMachineState( FSM_SPURIOUS,         States.SCANNING),
			new StateMachineState( FSM_TOO_MANY,         States.IDLE),
			new StateMachineState( FSM_START_PAIR_CONNECT,  States.PAIR_CONNECTING)    // switches to pair connecting at this point
		}
	};
	
	/**
	 * These equal the table's five rows and fourteen columns; EVENTS_COUNT is two less than the
	 * number of Events constants.
	 */
	static final public int STATES_COUNT = 5;
	static final public int EVENTS_COUNT = 14;
	
	/**
	 * Current state; only processEvent changes it, after running the cell's action.
	 */
	private States state;
	
	/**
	 * Starts in IDLE, the only state whose START_SCAN cell leads to another state (SCANNING).
	 */
	PairingStateMachine( ABWirelessDeviceFinder wdf )
	{
		PairingStateMachine.wdf = wdf;
		state = States.IDLE;
	}
	
	/**
	 * Trace: in SCANNING (row 4), a WB_FOUND event (column 13) selects fsm_start_pair_connect and
	 * moves to PAIR_CONNECTING; in PAIRING (row 2), PAIR_SHORT_CIRCUIT (column 8) has a null
	 * action and just moves to IDLE.
	 */
	public void processEvent( Events e )
	{
		log.error( "state: " + state + " ordinal: " + state.ordinal() );
		log.error( "event: " + e + " ordinal: " + e.ordinal() );
		// Events has 16 constants but each row has only 14 entries. NOP and AVAIL (ordinals
		// 14 and 15) have no column and are ignored as spurious without any state change.
		if( e.ordinal() >= fsm[state.ordinal()].length )
		{
			fsm_spurious( e );
			return;
		}
		StateMachineState s = fsm[state.ordinal()][e.ordinal()];
		log.error( String.format( "xition from %s to %s on %s (%d to %d on %d)", state.name(), s.newState.name(), e.name(), state.ordinal(), s.newState.ordinal(), e.ordinal() ) );
		Method a = s.action;
		// A null action skips straight to the state change below.
		if( null != a )
		{
			if(  a == FSM_SPURIOUS )
			{
				fsm_spurious( e );
			}
			else
			{
				log.error( "Non-null action." );
				
				try
				{
					// The action runs with no arguments on the shared wdf; an exception thrown
					// inside it arrives wrapped in InvocationTargetException, and only its cause
					// is logged.
					a.invoke( wdf );
					log.error( "Action invoked" );
				}
				catch( IllegalAccessException ex )
				{
				} catch (InvocationTargetException ite) {
					log.error("Error during invocation: ", ite.getCause());
				}
			}
		}
		// Reached whether the action succeeded, threw or was null, so the table's next state
		// always takes effect.
		state = s.newState;
	}
	

	/**
	 * Only logs a warning with the event name and changes nothing.
	 */
	private void fsm_spurious( Events e )
	{
		log.warn( e.name() + " event ignored" );
	}
}
