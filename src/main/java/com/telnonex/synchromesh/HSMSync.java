/*
 * Runs a hierarchical, event-driven state machine that moves a band connection from offline band
 * search and connecting, through authentication, to online foreground or background syncing. It
 * also has branches for firmware download, diagnostics, reset, disabling and shutdown. Each state
 * is a method that takes an Event and returns either the eventHandled marker or a handler naming
 * its parent, which HSMBase then offers the event to. The static block resolves these methods by
 * name, and callMemberFunction invokes them. Every decision comes from SyncHelper.hsm_query, and
 * every side effect is delegated to the helper. Construct the machine, call init, then feed events
 * to processEvent.
 */
package com.telnonex.synchromesh;

import com.telnonex.support.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/*
 * The sync state machine class.  It is event driven; every state is a handler method that is
 * looked up by reflection and dispatched through HSMBase.
 */
class HSMSync extends HSMBase
{
  private static final Logger log = Logger.getLogger(HSMSync.class);
  
  private static final int EVENT_COUNT = 29;
  
  // events
  public static final int EV_AUTH_OK			  =  5;
  /**
   * Event codes start at 5 because 1, 2 and 3 are used as initial transition, entry and exit in
   * every handler. The values are not in name order, and 30 to 33 sit among the lower ones, so a
   * new code needs a value no other constant uses. s_parked_for_dfu and s_resetting treat every
   * code at or above EV_AUTH_OK as a user event, which holds only while EV_AUTH_OK stays the
   * smallest of them.
   */
  public static final int EV_BG						=  6;
  public static final int EV_BLE_OFF			  =  7;
  public static final int EV_BLE_ON				  =  8;
  public static final int EV_BSL_CONNECTED    =  9;
  public static final int EV_BSL_UNEXPECTED   = 10;
  public static final int EV_CONNECTED        = 11;
  public static final int EV_CONNECTION_PARAMETERS_SET = 32;
  public static final int EV_DELAY_OVER       = 12;
  public static final int EV_DIAG             = 13;
  public static final int EV_DIS              = 14;
  public static final int EV_DISCONNECTED     = 15;
  public static final int EV_DISCONNECT_TIMEOUT = 30;
  public static final int EV_ENB              = 16;
  public static final int EV_FAIL             = 17;
  public static final int EV_FG               = 18;
  public static final int EV_FIRMWARE_EMPTY   = 19;
  public static final int EV_FIRMWARE_FULL    = 20;
  public static final int EV_FIRMWARE_OK      = 33;
  public static final int EV_KILL			  		  = 21;
  public static final int EV_OK               = 22;
  public static final int EV_RESET            = 23;
  public static final int EV_START_DFU				= 24;
  public static final int EV_SYNC             = 25;
  public static final int EV_SYNC_FAIL			  = 26;
  public static final int EV_NOP				      = 27;
  public static final int EV_SET_SYNC_ME_PING_INTERVAL = 28;
  public static final int EV_NEED_DISCONNECT = 29; 
  public static final int EV_SET_ADVERTISED_NAME = 31;

  /***** methods *****/
  final private SyncHelper sh;

  private static String[] eventNames;
  
  static {
    // cache method descriptors
    Class<HSMSync> c = HSMSync.class;
    Method m = null;
    
    // Each handler is found by its exact name with a single Event parameter, and getDeclaredMethod
    // also finds these package-private methods. A NoSuchMethodException is swallowed, so a renamed
    // or misspelled handler leaves its constant null without any error at class load.
    try { m = c.getDeclaredMethod ( "s_auth", Event.class ); } catch ( NoSuchMethodException nsme ) {}
    S_AUTH = m;
    // Resetting m before the next lookup keeps a failed lookup from storing the previous handler's
    // Method in the next constant.
    m = null;

    try { m = c.getDeclaredMethod ( "s_band_unreachable", Event.class ); } catch ( NoSuchMethodException nsme ) {}
    S_BAND_UNREACHABLE = m;
    m = null;

    try { m = c.getDeclaredMethod ( "s_bg", Event.class ); } catch ( NoSuchMethodException nsme ) {}
    S_BG = m;
    m = null;

    try { m = c.getDeclaredMethod ( "s_bg_suspend", Event.class ); } catch ( NoSuchMethodException nsme ) {}
    S_BG_SUSPEND = m;
    m = null;

    try { m = c.getDeclaredMethod ( "s_bg_sync", Event.class ); } catch ( NoSuchMethodException nsme ) {}
    S_BG_SYNC = m;
    m = null;

    try { m = c.getDeclaredMethod ( "s_bg_sync_and_fw_download", Event.class ); } catch ( NoSuchMethodException nsme ) {}
    S_BG_SYNC_AND_FW_DOWNLOAD = m;
    m = null;

    try { m = c.getDeclaredMethod ( "s_connecting", Event.class ); } catch ( NoSuchMethodException nsme ) {}
    S_CONNECTING = m;
    m = null;

    try { m = c.getDeclaredMethod ( "s_connecting_base", Event.class ); } catch ( NoSuchMethodException nsme ) {}
    S_CONNECTING_BASE = m;
    m = null;

    try { m = c.getDeclaredMethod ( "s_connecting_delayed", Event.class ); } catch ( NoSuchMethodException nsme ) {}
    S_CONNECTING_DELAYED = m;
    m = null;

    try { m = c.getDeclaredMethod ( "s_dead", Event.class ); } catch ( NoSuchMethodException nsme ) {}
    S_DEAD = m;
    m = null;

    try { m = c.getDeclaredMethod ( "s_diag", Event.class ); } catch ( NoSuchMethodException nsme ) {}
    S_DIAG = m;
    m = null;

    try { m = c.getDeclaredMethod ( "s_disabled", Event.class ); } catch ( NoSuchMethodException nsme ) {}
    S_DISABLED = m;
    m = null;

    try { m = c.getDeclaredMethod ( "s_discon_for_bg_suspend", Event.class ); } catch ( NoSuchMethodException nsme ) {}
    S_DISCON_FOR_BG_SUSPEND = m;
    m = null;

    try { m = c.getDeclaredMethod ( "s_cleanup_for_bg_suspend", Event.class ); } catch ( NoSuchMethodException nsme ) {}
    S_CLEANUP_FOR_BG_SUSPEND = m;
    m = null;

    try { m = c.getDeclaredMethod ( "s_disco_to_death", Event.class ); } catch ( NoSuchMethodException nsme ) {}
    S_DISCO_TO_DEATH = m;
    m = null;

    try { m = c.getDeclaredMethod ( "s_discon_for_dis", Event.class ); } catch ( NoSuchMethodException nsme ) {}
    S_DISCON_FOR_DIS = m;
    m = null;

    try { m = c.getDeclaredMethod ( "s_dis_no_ble", Event.class ); } catch ( NoSuchMethodException nsme ) {}
    S_DIS_NO_BLE = m;
    m = null;

    try { m = c.getDeclaredMethod ( "s_fg", Event.class ); } catch ( NoSuchMethodException nsme ) {}
    S_FG = m;
    m = null;

    try { m = c.getDeclaredMethod ( "s_fg_bigfast_sync", Event.class ); } catch ( NoSuchMethodException nsme ) {}
    S_FG_BIGFAST_SYNC = m;
    m = null;

    try { m = c.getDeclaredMethod ( "s_fg_sync", Event.class ); } catch ( NoSuchMethodException nsme ) {}
    S_FG_SYNC = m;
    m = null;

    try { m = c.getDeclaredMethod ( "s_fg_sync_and_fw_download", Event.class ); } catch ( NoSuchMethodException nsme ) {}
    S_FG_SYNC_AND_FW_DOWNLOAD = m;
    m = null;

    try { m = c.getDeclaredMethod ( "s_get_wb", Event.class ); } catch ( NoSuchMethodException nsme ) {}
    S_GET_WB = m;
    m = null;

    try { m = c.getDeclaredMethod ( "s_init", Event.class ); } catch ( NoSuchMethodException nsme ) {}
    S_INIT = m;
    m = null;

    try { m = c.getDeclaredMethod ( "s_no_ble", Event.class ); } catch ( NoSuchMethodException nsme ) {}
    S_NO_BLE = m;
    m = null;

    try { m = c.getDeclaredMethod ( "s_offline", Event.class ); } catch ( NoSuchMethodException nsme ) {}
    S_OFFLINE = m;
    m = null;

    try { m = c.getDeclaredMethod ( "s_parked_for_dfu", Event.class ); } catch ( NoSuchMethodException nsme ) {}
    S_PARKED_FOR_DFU = m;
    m = null;

    try { m = c.getDeclaredMethod ( "s_parked_for_mxu", Event.class ); } catch ( NoSuchMethodException nsme ) {}
    S_PARKED_FOR_MXU = m;
    m = null;

    try { m = c.getDeclaredMethod ( "s_online", Event.class ); } catch ( NoSuchMethodException nsme ) {}
    S_ONLINE = m;
    m = null;

    try { m = c.getDeclaredMethod ( "s_resetting", Event.class ); } catch ( NoSuchMethodException nsme ) {}
    S_RESETTING = m;
    m = null;

    try { m = c.getDeclaredMethod ( "s_wait_for_band_config_data", Event.class ); } catch ( NoSuchMethodException nsme ) {}
    S_WAIT_FOR_BAND_CONFIG_DATA = m;
    m = null;

    try { m = c.getDeclaredMethod ( "s_fg_parameters", Event.class ); } catch ( NoSuchMethodException nsme ) {}
    S_FG_PARAMETERS = m;
    m = null;

    try { m = c.getDeclaredMethod ( "s_bg_parameters", Event.class ); } catch ( NoSuchMethodException nsme ) {}
    S_BG_PARAMETERS = m;

  }
  
  /**
   * Blank finals, each assigned exactly once in the static block above. Java lets that block
   * assign them before their declarations because it only writes them by simple name and never
   * reads them. Wherever a state is named, its Method is wrapped in a new StateHandler.
   */
  final static private Method S_INIT;
  final static private Method S_AUTH;
  final static private Method S_BAND_UNREACHABLE;
  final static private Method S_BG;
  final static private Method S_BG_SUSPEND;
  final static private Method S_BG_SYNC;
  final static private Method S_BG_SYNC_AND_FW_DOWNLOAD;
  final static private Method S_CONNECTING;
  final static private Method S_CONNECTING_BASE;
  final static private Method S_CONNECTING_DELAYED;
  final static private Method S_DEAD;
  final static private Method S_DIAG;
  final static private Method S_DISABLED;
  final static private Method S_DISCON_FOR_BG_SUSPEND;
  final static private Method S_CLEANUP_FOR_BG_SUSPEND;
  final static private Method S_DISCO_TO_DEATH;
  final static private Method S_DISCON_FOR_DIS;
  final static private Method S_DIS_NO_BLE;
  final static private Method S_FG;
  final static private Method S_FG_BIGFAST_SYNC;
  final static private Method S_FG_SYNC;
  final static private Method S_FG_SYNC_AND_FW_DOWNLOAD;
  final static private Method S_GET_WB;
  final static private Method S_NO_BLE;
  final static private Method S_OFFLINE;
  final static private Method S_PARKED_FOR_DFU;
  final static private Method S_PARKED_FOR_MXU;
  final static private Method S_ONLINE;
  final static private Method S_RESETTING;
  final static private Method S_WAIT_FOR_BAND_CONFIG_DATA;
  final static private Method S_FG_PARAMETERS;
  final static private Method S_BG_PARAMETERS;

  /**
   * The start state has to be fixed in the super call, which runs before sh is assigned, so
   * nothing that reads sh can run until the constructor returns.
   */
  public HSMSync( SyncHelper hsmhlpr )
  {
    // set start state
    super( new HSMBase.StateHandler( S_INIT ) );

    // s_init's initial transition reads sh, which is null until this line, so init must only be
    // called after construction has finished.
    this.sh = hsmhlpr;
  }
    
  /*
   * API that facilitates the initialization of machine
   */
  public void init() {
    // Starts HSMBase's machinery from the S_INIT start state, whose initial transition picks
    // S_ONLINE when the helper reports NOW_CONNECTED and S_OFFLINE otherwise.
    smInit();
  }
    
  /*
   * API that the caller can use to send events to machine
   */
  public void processEvent( Event eH )
  {
    // remember old state
    HSMBase.StateHandler old = new HSMBase.StateHandler( currentState ); 
    
    // dispatch the event
    smDispatchEvent( eH );
  
    // check to see if we've transitioned
    if ( !old.equals( currentState ) )
    {
      // Reached only when the copy of currentState taken before dispatch is not equal to
      // currentState afterwards. Events that are swallowed, juggled or handled without a
      // transition therefore send no notification.
      sh.hsm_state_changed();  // if so, tell the helper
    }
  }

  /*
   * Setting the initial state of the machine, used to bypass calling xitionTo (for starting state)
   */
  public HSMBase.StateHandler initialPsuedoState( int event )
  {
    // Enters S_OFFLINE directly through initialXitionTo, skipping s_init's NOW_CONNECTED check;
    // the event argument is not used.
    initialXitionTo( new HSMBase.StateHandler( S_OFFLINE ) );

    // Reports the pseudo-state's work as done with the shared marker, since no local eventHandled
    // exists in this method.
    return eventHandled;
  }

  /*
   *  Invokes a state handler method reflectively
   */
  @Override
  public HSMBase.StateHandler callMemberFunction ( Method func, Event eH,
                                                   HSMBase that )
  {
    // This local sh shadows the SyncHelper field within this method, so here sh is the handler
    // being returned, not the helper.
    HSMBase.StateHandler sh = null;
    try {
      // Calls the state method on that with the event and casts the result, so every state method
      // must return a HSMBase.StateHandler. An exception thrown inside a handler arrives here
      // wrapped in InvocationTargetException.
      sh = (HSMBase.StateHandler) func.invoke( that, eH );
    } catch ( IllegalAccessException iae ) {
      // Both reflective failures are logged with a stack dump and not rethrown, so the caller
      // receives null instead of a handler.
      log.error( "failed in callMemberFunction " );
      log.error( iae + " " + iae.getMessage() );
      Thread.dumpStack();
    }
    catch ( InvocationTargetException ite ) {
      log.error( "failed in callMemberFunction " );
      log.error( ite + " " + ite.getMessage() );
      Thread.dumpStack();
    }
    
    // On success this is the handler's own result: the eventHandled marker, or the parent state to
    // pass the event on to.
    return sh;
  }
  
  /**
   * Accessor method for the application to ask if the state machine
   * is in the foreground state.
   * @return true if in the foreground state, false otherwise.
   */
  public boolean inForeground() {
    // Builds a fresh StateHandler around the cached S_FG Method on every call, and isInState
    // compares the machine's state with it.
    return isInState(new StateHandler(S_FG));
  }

  /**
   * Accessor method for the application to ask if the state machine
   * is in the background state.
   * @return true if in the background state, false otherwise.
   */
  public boolean inBackground() {
    return isInState(new StateHandler(S_BG));
  }

  /**
   * Accessor method for the application to ask if the state machine
   * is in being parked for mxu.
   * @return true if activity is parked waiting for MXU false otherwise. 
   */
  public boolean parkedForMxu() {
    // Same pattern as inForeground, checked against S_PARKED_FOR_MXU, which is entered on
    // EV_BSL_UNEXPECTED during authentication or configuration.
    return isInState(new StateHandler(S_PARKED_FOR_MXU));
  }

  /*
   * Logs events that no state handled
   */
  @Override
  protected void smUnhandledEventHook(Event eH) {
    // Only logs the event at warning level; nothing is rethrown or retried.
    log.warn("Unhandled event %s", eH);
  }

  /***** STATIC METHODS *****/

  public static String eventName(  int event )
  {
    return "";
  }
  
  private void trace( String state, Event eH )
  {
  }
  
  /*
   *  Event handling routines, where the bulk of a state machines lies.
   *  Event 1 is the initial transition, 2 is state entry and 3 is state exit.
   */

  ////////////////////// INITIALIZE ////////////////////////
  
  HSMBase.StateHandler s_init( Event eH )
  {
    trace( "S_INIT", eH );
    // The local eventHandled shadows the inherited static marker, so every handler below names the
    // marker as HSMSync.eventHandled. A bare eventHandled in these methods would mean the
    // unassigned local.
    HSMBase.StateHandler eventHandled;

    switch ( eH.event )
    {
 
      // Picks the first real state: S_ONLINE if the helper already reports a connection, S_OFFLINE
      // otherwise. initialXitionTo is used because this runs as the initial transition, not in
      // answer to a user event.
      case 1: // initial transition
        if ( sh.hsm_query(SyncDefs.HSMSituationQuery.NOW_CONNECTED) ) {
          initialXitionTo( new HSMBase.StateHandler( S_ONLINE ) );
        } else {
          initialXitionTo( new HSMBase.StateHandler( S_OFFLINE ) );
        }
        
        eventHandled = HSMSync.eventHandled;
        
        break;
      
      default:
        // Every other event goes to S_TOP, the root of the hierarchy.
        eventHandled = new HSMBase.StateHandler(S_TOP );
        break;
    }

    return eventHandled;

  }

  ////////////////////// TOP LEVEL ////////////////////////

  /*
   * The super state has only two children, OFFLINE and ONLINE.
   */
  
  HSMBase.StateHandler s_offline( Event eH )
  {
    trace( "S_OFFLINE", eH );
    HSMBase.StateHandler eventHandled;

    switch ( eH.event )
    {

    // EV_BG and EV_FG are swallowed here. When a child such as S_GET_WB or S_CONNECTING_BASE
    // passes one up, it stops at S_OFFLINE and never reaches S_TOP.
    case EV_BG:
      eventHandled = HSMSync.eventHandled;
      break;

    case EV_FG:
      eventHandled = HSMSync.eventHandled;
      break;

    // Checks run in priority order. With BLE off and the app disabled the result is S_DIS_NO_BLE
    // even if a band is known. Disabled alone gives S_DISABLED, and a known band gives
    // S_CONNECTING_BASE. BG suspend counts only while also in the background. Anything else starts
    // the search in S_GET_WB; for example, BLE on, enabled, no band, and in the background without
    // suspend all lead to S_GET_WB.
    case 1: // initial transition
      if ( sh.hsm_query(SyncDefs.HSMSituationQuery.NOW_NO_BLE) )
      {
        if ( sh.hsm_query(SyncDefs.HSMSituationQuery.NOW_DISABLED) ) {
          initialXitionTo( new HSMBase.StateHandler(S_DIS_NO_BLE) );
        } else {
          initialXitionTo( new HSMBase.StateHandler(S_NO_BLE) );
        }
      } else if ( sh.hsm_query(SyncDefs.HSMSituationQuery.NOW_DISABLED) ) {
        initialXitionTo( new HSMBase.StateHandler(S_DISABLED) );
      }
      else if ( sh.hsm_query(SyncDefs.HSMSituationQuery.NOW_HAVE_WB) )
      {
        initialXitionTo( new HSMBase.StateHandler(S_CONNECTING_BASE) );
      }
      else if ( sh.hsm_query(SyncDefs.HSMSituationQuery.NOW_IN_BG_SUSPEND)
              && sh.hsm_query(SyncDefs.HSMSituationQuery.NOW_IN_BACKGROUND))
      {
        initialXitionTo( new HSMBase.StateHandler(S_BG_SUSPEND) );
      }
      else
      {
        initialXitionTo( new HSMBase.StateHandler(S_GET_WB) );
      }

      eventHandled = HSMSync.eventHandled;
      break;

    // Used by every offline child that does not handle EV_BLE_OFF itself, such as S_GET_WB,
    // S_CONNECTING or S_BG_SUSPEND. The disabled flag picks between the two no-BLE states.
    case EV_BLE_OFF:

      if ( sh.hsm_query(SyncDefs.HSMSituationQuery.NOW_DISABLED) ) {
        xitionTo( new HSMBase.StateHandler( S_DIS_NO_BLE ) );
      } else {
        xitionTo( new HSMBase.StateHandler( S_NO_BLE  ) );
      }

      eventHandled = HSMSync.eventHandled;
      break;

    // Goes straight to S_DEAD. S_CONNECTING_BASE intercepts EV_KILL first for its own children and
    // disconnects before dying.
    case EV_KILL:
      xitionTo( new HSMBase.StateHandler(S_DEAD) );
      eventHandled = HSMSync.eventHandled;
      break;

    default:
      eventHandled = new HSMBase.StateHandler( S_TOP );
      break;
    }

    return eventHandled;
  

  }

  /*
   * Waits until a band is available to connect to.
   */
  HSMBase.StateHandler s_get_wb( Event eH )
  {
    trace( "S_GET_WB", eH );
    HSMBase.StateHandler eventHandled;

    switch ( eH.event )
    {

      case EV_BG:
        // The delay is stopped on every EV_BG, whether or not the machine then suspends.
        sh.hsm_stop_delay();

        // Without BG suspend, the event falls through to default and is swallowed by S_OFFLINE, so
        // the search keeps running in the background.
        if ( sh.hsm_query(SyncDefs.HSMSituationQuery.NOW_IN_BG_SUSPEND) )
        {
          xitionTo( new HSMBase.StateHandler( S_BG_SUSPEND ) );
          eventHandled = HSMSync.eventHandled;
          break;
        }
        // otherwise the parent state handles it

      default:
        eventHandled = new HSMBase.StateHandler( S_OFFLINE );
        break;
        
      case EV_DIAG:
        // EV_DIAG, EV_RESET and EV_SYNC cause no transition in this state; each is handed to
        // hsm_juggle.
        sh.hsm_juggle(eH);
        eventHandled = HSMSync.eventHandled;
        break;
      	
      case EV_RESET:
        sh.hsm_juggle(eH);
        eventHandled = HSMSync.eventHandled;
        break;
              
      case EV_FAIL:
        // A failed search retries after the connect delay: S_CONNECTING_DELAYED returns to
        // S_GET_WB when EV_DELAY_OVER arrives.
        xitionTo(new HSMBase.StateHandler(S_CONNECTING_DELAYED) );
        eventHandled = HSMSync.eventHandled;
        break;
        
      case EV_DIS:
        xitionTo( new HSMBase.StateHandler(S_DISABLED) );
        eventHandled = HSMSync.eventHandled;
        break;
        
      case EV_OK:
        // A found band goes straight to S_CONNECTING, whose entry kicks BLE and starts the
        // connect.
        xitionTo( new HSMBase.StateHandler( S_CONNECTING ) );
        eventHandled = HSMSync.eventHandled;
        break;
          
      case EV_SYNC: 
        sh.hsm_juggle(eH);
        eventHandled = HSMSync.eventHandled;
        break;

      case 2: // entry
        // Every entry into this state starts a fresh band search, including the return from
        // S_CONNECTING_DELAYED.
        sh.hsm_start_wb_get();
        eventHandled = HSMSync.eventHandled;
        break;
    }
    
    return eventHandled;

  }

  ////////////////////// NO BLE /////////////////////////

  /*
   * Bluetooth is off.
   */
  HSMBase.StateHandler s_no_ble( Event eH )
  {
    trace( "S_NO_BLE", eH );
    HSMBase.StateHandler eventHandled;

    switch ( eH.event )
    {

      case 2: // entry
        // hsm_ble_off runs on each entry, whether the machine arrives from S_OFFLINE's EV_BLE_OFF,
        // S_ONLINE's EV_BLE_OFF or S_DIS_NO_BLE's EV_ENB.
        sh.hsm_ble_off();
        // the parent state also sees the entry

      default:
        eventHandled = new HSMBase.StateHandler( S_OFFLINE );
        break;

      case EV_BLE_ON:
        // With BLE back, the next attempt waits out the connect delay and then goes to S_GET_WB,
        // rather than searching or connecting at once.
        xitionTo( new HSMBase.StateHandler( S_CONNECTING_DELAYED ) );
        eventHandled = HSMSync.eventHandled;
        break;

      case EV_CONNECTED:
      case EV_DIAG:
      case EV_DISCONNECTED:
      case EV_ENB:
      case EV_FAIL:
      case EV_OK:
      case EV_RESET:
      case EV_SYNC:
        // While BLE is off, connection, sync, reset, diagnostic, enable and result events cause no
        // transition; each is passed to hsm_juggle.
        sh.hsm_juggle(eH);
        eventHandled = HSMSync.eventHandled;
        break;

      case EV_DIS:
        // Disabling while BLE is off keeps both conditions in one state, S_DIS_NO_BLE, which
        // EV_BLE_ON and EV_ENB later split apart again.
        xitionTo( new HSMBase.StateHandler( S_DIS_NO_BLE ) );
        eventHandled = HSMSync.eventHandled;
        break;

      case EV_KILL:
        xitionTo( new HSMBase.StateHandler( S_DEAD ) );
        eventHandled = HSMSync.eventHandled;
        break;
    }

    return eventHandled;

  }

  /*
   * Disconnecting before becoming disabled.
   */
  HSMBase.StateHandler s_discon_for_dis( Event eH )
  {
    trace( "S_DISCON_FOR_DIS", eH );
    HSMBase.StateHandler eventHandled;

    switch ( eH.event )
    {

      case 2: // entry
        // Starts the disconnect and then waits: S_DISABLED is entered only once EV_DISCONNECTED
        // arrives.
        sh.hsm_start_disconnect();
        eventHandled = HSMSync.eventHandled;
        break;

      case EV_DISCONNECTED:
        xitionTo( new HSMBase.StateHandler( S_DISABLED ) );
        eventHandled = HSMSync.eventHandled;
        break;

      case EV_ENB:
        // An enable request during the disconnect does not cancel it; it is passed to hsm_juggle.
        sh.hsm_juggle(eH);
        eventHandled = HSMSync.eventHandled;
        break;

      default:
        // Other events go up to S_OFFLINE, so EV_KILL moves to S_DEAD without waiting for the
        // disconnect.
        eventHandled = new HSMBase.StateHandler( S_OFFLINE );
        break;
    }

    return eventHandled;

  }

  /*
   * Disconnecting before dying.
   */
  HSMBase.StateHandler s_disco_to_death( Event eH )
  {
    trace( "S_DISCO_TO_DEATH", eH );
    HSMBase.StateHandler eventHandled;

    switch ( eH.event )
    {

      case 2: // entry
        sh.hsm_start_disconnect();
        // A disconnect delay is armed alongside the disconnect, so the machine still dies when
        // EV_DISCONNECTED never arrives.
        sh.hsm_delay_for_disconnect();
        eventHandled = HSMSync.eventHandled;
        break;

      case EV_DISCONNECTED:
      // Whichever of the two arrives first moves the machine to S_DEAD, whose entry then calls
      // hsm_die.
      case EV_DISCONNECT_TIMEOUT:
        xitionTo( new HSMBase.StateHandler( S_DEAD ) );
        eventHandled = HSMSync.eventHandled;
        break;

      case EV_ENB:
        sh.hsm_juggle(eH);
        eventHandled = HSMSync.eventHandled;
        break;

      default:
        eventHandled = new HSMBase.StateHandler( S_OFFLINE );
        break;
    }

    return eventHandled;

  }

  /*
   * Suspended in the background with resources released.
   */
  HSMBase.StateHandler s_bg_suspend( Event eH )
  {
    trace( "S_BG_SUSPEND", eH );
    HSMBase.StateHandler eventHandled;

    switch ( eH.event )
    {

      case 2: // entry
        // Releases the helper's resources on every entry. The machine can arrive from S_OFFLINE's
        // initial transition, S_GET_WB, or either of the two disconnect-before-suspend states.
        sh.hsm_release_resources();
        eventHandled = HSMSync.eventHandled;
        break;

      case EV_DISCONNECTED:
      case EV_SYNC:
        // Late disconnect notices and sync requests are dropped while suspended.
        eventHandled = HSMSync.eventHandled;
        break;

      case EV_FG:
        // Returning to the foreground targets S_OFFLINE, whose initial transition picks the next
        // state afresh from the helper's queries.
        xitionTo( new HSMBase.StateHandler( S_OFFLINE ) );
        eventHandled = HSMSync.eventHandled;
        break;

      default:
        eventHandled = new HSMBase.StateHandler( S_OFFLINE );
        break;
    }

    return eventHandled;

  }


  ////////////////////// DISABLED /////////////////////////

  /*
   * We are disabled.
   */
  HSMBase.StateHandler s_disabled( Event eH )
  {
    trace( "S_DISABLED", eH );
    HSMBase.StateHandler eventHandled;

    switch ( eH.event )
    {
    
      case 2: // entry
        // hsm_disabled(true) runs on each entry. It is undone with hsm_disabled(false) only on
        // EV_ENB, here or in S_DIS_NO_BLE.
        sh.hsm_disabled(true);
        eventHandled = HSMSync.eventHandled;
        break;

      case EV_CONNECTED:
        sh.hsm_juggle(eH);
        eventHandled = HSMSync.eventHandled;
        break;

      case EV_RESET:
        sh.hsm_juggle(eH);
        eventHandled = HSMSync.eventHandled;
        break;

      case EV_ENB:
        // The helper hears hsm_disabled(false) before S_OFFLINE's initial transition runs its
        // NOW_DISABLED query and picks among no-BLE, known band, suspend and band search.
        sh.hsm_disabled(false);
        xitionTo( new HSMBase.StateHandler( S_OFFLINE ) );
        eventHandled = HSMSync.eventHandled;
        break;

      case EV_BLE_OFF:

        // Losing BLE while disabled moves to S_DIS_NO_BLE, whose entry calls hsm_disabled(true)
        // again.
        xitionTo( new HSMBase.StateHandler( S_DIS_NO_BLE  ) );
        eventHandled = HSMSync.eventHandled;
        break;

      case EV_KILL:
        xitionTo( new HSMBase.StateHandler( S_DEAD ) );
        eventHandled = HSMSync.eventHandled;
        break;

      case EV_SYNC: 
        sh.hsm_juggle(eH);
        eventHandled = HSMSync.eventHandled;
        break;

      default:
        eventHandled = new HSMBase.StateHandler( S_OFFLINE );
        break;
    }
    
    return eventHandled;

  }

  /*
   * We are disabled and Bluetooth is off.
   */
  HSMBase.StateHandler s_dis_no_ble( Event eH )
  {
    trace( "S_DIS_NO_BLE", eH );
    HSMBase.StateHandler eventHandled;

    switch ( eH.event )
    {

    case 2: // entry
      sh.hsm_disabled(true);
      eventHandled = HSMSync.eventHandled;
      break;
        
    case EV_CONNECTED:
    case EV_FAIL:
    case EV_OK:
    case EV_RESET:
    case EV_SYNC: 
      sh.hsm_juggle(eH);
      eventHandled = HSMSync.eventHandled;
      break;

    case EV_ENB:
      // Enabling leaves BLE off, so the target is S_NO_BLE rather than S_OFFLINE.
      sh.hsm_disabled(false);
      xitionTo( new HSMBase.StateHandler( S_NO_BLE  ) );
      eventHandled = HSMSync.eventHandled;
      break;

    case EV_BLE_ON:
      // When BLE returns while the app is disabled, the machine lands in S_DISABLED, and no
      // connect is tried until EV_ENB.
      xitionTo( new HSMBase.StateHandler( S_DISABLED  ) );
      eventHandled = HSMSync.eventHandled;
      break;

    case EV_KILL:

      xitionTo( new HSMBase.StateHandler( S_DEAD ) );
      eventHandled = HSMSync.eventHandled;
      break;

    default:
      eventHandled = new HSMBase.StateHandler( S_OFFLINE );
      break;
    }

    return eventHandled;

  }

  ////////////////////// BAND_UNREACHABLE ////////////////////////

  /*
   * The app could not find the band.
   */
  HSMBase.StateHandler s_band_unreachable( Event eH )
  {
    trace( "S_BAND_UNREACHABLE", eH );
    HSMBase.StateHandler eventHandled;

    switch ( eH.event )
    {

      case EV_KILL:
        xitionTo(  new HSMBase.StateHandler(  S_DEAD ) );
        // the event is still passed on to the top state

      default:
        eventHandled = new HSMBase.StateHandler(S_TOP);
        break;

      case EV_OK:
        // EV_OK is the only event handled here, and it restarts the band search in S_GET_WB. Every
        // other event, including EV_KILL after its transition, is returned to S_TOP, since this
        // state's parent is the root rather than S_OFFLINE.
        xitionTo(  new HSMBase.StateHandler( S_GET_WB ) );
        eventHandled = HSMSync.eventHandled;
        break;
    }
    return eventHandled;

  }

  ////////////////////// DEAD ////////////////////////

  HSMBase.StateHandler s_dead( Event eH )
  {
    trace( "S_DEAD", eH );
    HSMBase.StateHandler eventHandled;

    switch ( eH.event )
    {

      case 2: // entry
        // hsm_die runs on entry; every later event, EV_KILL included, is returned to S_TOP.
        sh.hsm_die();
        eventHandled = HSMSync.eventHandled;
        break;

      default:
        eventHandled = new HSMBase.StateHandler(S_TOP);
        break;

    }
      
    return eventHandled;

  }

  /*
   * Parent state of all the states that connect to the band.
   */
  HSMBase.StateHandler s_connecting_base( Event eH )
  {
    trace( "S_CONNECTING_BASE", eH );
    HSMBase.StateHandler eventHandled;

    switch ( eH.event )
    {

      case EV_BG:
        // A BG suspend needs a cleanup disconnect first.
        if ( sh.hsm_query(SyncDefs.HSMSituationQuery.NOW_IN_BG_SUSPEND) )
        {
          log.debug( "BKC DEBUG connecting base to BG suspend says: start disconnect" );
          // The cleanup state disconnects, and its EV_DISCONNECTED then leads to S_BG_SUSPEND.
          // Without suspend, EV_BG falls through to S_OFFLINE, which swallows it.
          xitionTo(  new HSMBase.StateHandler( S_CLEANUP_FOR_BG_SUSPEND ) );
          eventHandled = HSMSync.eventHandled;
          break;
        }

      default:
        eventHandled = new HSMBase.StateHandler( S_OFFLINE );
        break;

      case 1: // initial transition
        // Right after BLE starts, the first attempt waits out the connect delay; otherwise
        // connecting starts at once.
        if ( sh.hsm_query(SyncDefs.HSMSituationQuery.BLE_JUST_STARTED) ) {
          initialXitionTo( new HSMBase.StateHandler( S_CONNECTING_DELAYED ) );
        } else {
          initialXitionTo( new HSMBase.StateHandler( S_CONNECTING ) );
        }
        eventHandled = HSMSync.eventHandled;
        break;

      case EV_DIS:
        xitionTo( new HSMBase.StateHandler( S_DISCON_FOR_DIS ) );
        eventHandled = HSMSync.eventHandled;
        break;

      case EV_DISCONNECTED:
        // A dropped link in any connecting child that does not handle it itself retries after the
        // connect delay.
        xitionTo( new HSMBase.StateHandler( S_CONNECTING_DELAYED )  );
        eventHandled = HSMSync.eventHandled;
        break;

      case EV_FAIL:
        // Failures are swallowed at this level. S_AUTH and S_WAIT_FOR_BAND_CONFIG_DATA handle
        // EV_FAIL themselves by starting a disconnect.
        eventHandled = HSMSync.eventHandled;
        break;

      case EV_CONNECTED: // the band has connected
        // A completed connection moves to S_AUTH from whichever connecting child is active.
        xitionTo( new HSMBase.StateHandler( S_AUTH )  );
        eventHandled = HSMSync.eventHandled;
        break;

      case EV_KILL:
        // The delay is stopped before the disconnect-then-die path. S_CONNECTING_DELAYED handles
        // EV_KILL itself and goes straight to S_DEAD instead.
        sh.hsm_stop_delay();  // even if there isn't one.
        xitionTo( new HSMBase.StateHandler(S_DISCO_TO_DEATH) );
        eventHandled = HSMSync.eventHandled;
        break;

      case EV_SYNC:
      case EV_RESET:
        sh.hsm_juggle(eH);
        eventHandled = HSMSync.eventHandled;
        break;

      case EV_NEED_DISCONNECT:
        // Only starts the disconnect; the state changes later, when EV_DISCONNECTED arrives and is
        // handled above.
        sh.hsm_start_disconnect();
        eventHandled = HSMSync.eventHandled;
        break;

      case EV_DIAG:
        sh.hsm_juggle(eH);
        eventHandled = HSMSync.eventHandled;
        break;

    }

    return eventHandled;

  }

  /**
   * Leaf that actively connects. It handles only EV_FG, entry and exit; everything else, including
   * EV_CONNECTED and EV_DISCONNECTED, is decided by S_CONNECTING_BASE.
   */
  HSMBase.StateHandler s_connecting   ( Event eH )
  {
    trace( "S_CONNECTING", eH );
    HSMBase.StateHandler eventHandled;

    switch ( eH.event )
    {

    case EV_FG:
      // On EV_FG outside BG suspend, and not on a local emulator, the helper starts a disconnect
      // and releases resources. The event is swallowed in every case, and no transition is made
      // here.
      if ( !sh.hsm_query(SyncDefs.HSMSituationQuery.NOW_IN_BG_SUSPEND) )
      {
        if ( !sh.getGen().isLocalEmu() ) {
          sh.hsm_start_disconnect();
          sh.hsm_release_resources();
        }
      }

      eventHandled = HSMSync.eventHandled;
      break;

    case 2: // entry
      // Each entry kicks BLE before starting the connect, so every retry through
      // S_CONNECTING_DELAYED, S_GET_WB and back begins with a kick.
      sh.hsm_kick_ble();
      sh.hsm_start_connect();
      eventHandled = HSMSync.eventHandled;
      break;

    case 3: // exit
      // The connect timeout is stopped on exit, whatever the next state is, so a timeout from this
      // attempt cannot reach a later state.
      sh.hsm_stop_connect_timeout();
      eventHandled = HSMSync.eventHandled;
      break;

    default:
      eventHandled = new HSMBase.StateHandler( S_CONNECTING_BASE );
      break;
    }

    return eventHandled;

  }

  /*
   * Waits for an external delay to run out before trying to connect again.
   */
  HSMBase.StateHandler s_connecting_delayed( Event eH )
  {
    trace( "S_CONNECTING_DELAYED", eH );
    HSMBase.StateHandler eventHandled;

    // Entry arms the connect delay, and the delay's end arrives later as EV_DELAY_OVER.
    if ( eH.event == 2 ) // entry
    {
      sh.hsm_delay_for_connect();
      eventHandled = HSMSync.eventHandled;
    }

    else if ( eH.event == EV_DELAY_OVER )
    {
      // When the delay ends, the machine searches for the band again in S_GET_WB instead of
      // reconnecting directly.
      xitionTo(new HSMBase.StateHandler( S_GET_WB )  );
      eventHandled = HSMSync.eventHandled;
    }

    else if ( eH.event == EV_KILL )
    {
      // Handling EV_KILL here overrides S_CONNECTING_BASE, which would disconnect first through
      // S_DISCO_TO_DEATH. The pending delay is stopped before dying.
      sh.hsm_stop_delay();
      xitionTo(new HSMBase.StateHandler(S_DEAD) );
      eventHandled = HSMSync.eventHandled;
    }
    else if ( eH.event == EV_FG )
    {
      // Coming to the foreground cuts the wait short and starts a band search at once.
      sh.hsm_stop_delay();
      xitionTo(new HSMBase.StateHandler(S_GET_WB) );
      eventHandled = HSMSync.eventHandled;
    }

    else {eventHandled = new HSMBase.StateHandler( S_CONNECTING_BASE  );}

    return eventHandled;

  }

  /*
   * We are waiting for a response to the auth request command.
   */
  HSMBase.StateHandler s_auth( Event eH )
  {
    trace( "S_AUTH", eH );
    HSMBase.StateHandler eventHandled;

    switch ( eH.event )
    {

    case EV_AUTH_OK:
      // Successful authentication leads to reading the band's configuration rather than going
      // straight online.
      xitionTo( new HSMBase.StateHandler( S_WAIT_FOR_BAND_CONFIG_DATA )  );
      eventHandled = HSMSync.eventHandled;
      break;

    case EV_BSL_CONNECTED:
      // EV_BSL_CONNECTED parks the machine in S_PARKED_FOR_DFU and EV_BSL_UNEXPECTED in
      // S_PARKED_FOR_MXU. S_WAIT_FOR_BAND_CONFIG_DATA makes the same two choices.
      xitionTo( new HSMBase.StateHandler( S_PARKED_FOR_DFU ) );
      eventHandled = HSMSync.eventHandled;
      break;
    
    case EV_BSL_UNEXPECTED:
      xitionTo( new HSMBase.StateHandler( S_PARKED_FOR_MXU )  );
      eventHandled = HSMSync.eventHandled;
      break;
    
    case EV_OK:
      // EV_OK goes online directly, skipping the configuration wait.
      xitionTo( new HSMBase.StateHandler( S_ONLINE )  );
      eventHandled = HSMSync.eventHandled;
      break;

    case EV_FAIL:
      // Failure takes two steps: the disconnect starts here and the state stays put until
      // EV_DISCONNECTED moves it to S_CONNECTING_DELAYED.
      sh.hsm_start_disconnect();
      eventHandled = HSMSync.eventHandled;
      break;

    case EV_DISCONNECTED:
      xitionTo( new HSMBase.StateHandler( S_CONNECTING_DELAYED)  );
      eventHandled = HSMSync.eventHandled;
      break;

    default:
      eventHandled = new HSMBase.StateHandler( S_CONNECTING_BASE  );
      break;


    }

    return eventHandled;

  }

  /*
   * We are waiting for a response to the request for configuration data.
   */
  HSMBase.StateHandler s_wait_for_band_config_data( Event eH )
  {
    trace( "S_WAIT_FOR_BAND_CONFIG_DATA", eH );
    HSMBase.StateHandler eventHandled;

    switch ( eH.event )
    {

    case 2: // entry
      // Entry calls hsm_wait_band_config. The state then leaves on EV_OK, on a bootloader event,
      // or on a disconnect.
      sh.hsm_wait_band_config();
      eventHandled = HSMSync.eventHandled;
      break;

    case EV_BSL_CONNECTED:
      xitionTo( new HSMBase.StateHandler( S_PARKED_FOR_DFU ) );
      eventHandled = HSMSync.eventHandled;
      break;

    case EV_BSL_UNEXPECTED:
      xitionTo( new HSMBase.StateHandler( S_PARKED_FOR_MXU ) );
      eventHandled = HSMSync.eventHandled;
      break;

    case EV_OK:
      xitionTo( new HSMBase.StateHandler( S_ONLINE ) );
      eventHandled = HSMSync.eventHandled;
      break;

    case EV_FAIL:
      // The same two-step failure as in S_AUTH: disconnect now, then move when EV_DISCONNECTED
      // arrives.
      sh.hsm_start_disconnect();
      eventHandled = HSMSync.eventHandled;
      break;

    case EV_DISCONNECTED:
      xitionTo( new HSMBase.StateHandler(  S_CONNECTING_DELAYED )  );
      eventHandled = HSMSync.eventHandled;
      break;

    default:
        eventHandled = new HSMBase.StateHandler(  S_CONNECTING_BASE);
        break;
    }

    return eventHandled;

  }


  ////////////////////// ONLINE ////////////////////////

  HSMBase.StateHandler s_online( Event eH )
  {
    trace( "S_ONLINE", eH );
    HSMBase.StateHandler eventHandled;

    switch ( eH.event )
    {

    case 1: // initial transition
      // After connecting, the foreground query alone decides between S_FG and S_BG.
      if ( sh.hsm_query(SyncDefs.HSMSituationQuery.NOW_IN_FOREGROUND) )
      {
        initialXitionTo( new HSMBase.StateHandler( S_FG ) );
      } else {
        initialXitionTo( new HSMBase.StateHandler( S_BG ) );
      }
      eventHandled = HSMSync.eventHandled;
      break;

    case 2: // entry
      // Entry tells the helper the link is up. In the background it also asks for a sync when new
      // data is available.
      sh.hsm_online();
      if ( sh.hsm_query(SyncDefs.HSMSituationQuery.NOW_IN_BACKGROUND) ) {
        sh.hsm_post_sync_if_new_data_avail();
      }
      eventHandled = HSMSync.eventHandled;
      break;

    case EV_BG:
      // Used by children that do not handle EV_BG. S_FG handles it with the same target, and in
      // S_BG a repeated EV_BG reaches here and transitions to S_BG again.
      xitionTo( new HSMBase.StateHandler( S_BG ) );
      eventHandled = HSMSync.eventHandled;
      break;

    case EV_BLE_OFF:
      xitionTo( new HSMBase.StateHandler( S_NO_BLE )  );
      eventHandled = HSMSync.eventHandled;
      break;

    case EV_DISCONNECTED:  // the connection was lost
      // A lost link in any online child without its own handler goes back to the delayed connect.
      xitionTo( new HSMBase.StateHandler( S_CONNECTING_DELAYED )  );
      eventHandled = HSMSync.eventHandled;
      break;

    case EV_FG:
      xitionTo( new HSMBase.StateHandler( S_FG ) );
      eventHandled = HSMSync.eventHandled;
      break;

    case EV_KILL:
      // Killing while online disconnects first through S_DISCO_TO_DEATH, unlike S_RESETTING, which
      // goes straight to S_DEAD.
      xitionTo(new HSMBase.StateHandler(S_DISCO_TO_DEATH) );
      eventHandled = HSMSync.eventHandled;
      break;

    case EV_SET_ADVERTISED_NAME:
      sh.hsm_set_advertised_name();
      eventHandled = HSMSync.eventHandled;
      break;

    case EV_START_DFU:
      // A firmware update request parks the machine from any online child that passes EV_START_DFU
      // up.
      xitionTo(  new HSMBase.StateHandler( S_PARKED_FOR_DFU ) );
      eventHandled = HSMSync.eventHandled;
      break;

    case EV_NEED_DISCONNECT:
      // Only starts the disconnect; the state changes when EV_DISCONNECTED arrives.
      sh.hsm_start_disconnect();
      eventHandled = HSMSync.eventHandled;
      break;

    default:
      eventHandled = new HSMBase.StateHandler( S_TOP );
      break;
    }

    return eventHandled;

  }

  /*
   * Parked while a firmware update (DFU) is pending.
   */
  HSMBase.StateHandler s_parked_for_dfu( Event eH )
  {
    trace( "S_PARKED_FOR_DFU", eH );
    HSMBase.StateHandler eventHandled;

    switch ( eH.event )
    {
      case 2: // entry
        // Entry calls hsm_parked_for_dfu. The state then waits for EV_FIRMWARE_OK or a disconnect.
        sh.hsm_parked_for_dfu();
        eventHandled = HSMSync.eventHandled;
        break;
      
      case EV_FAIL:
        sh.hsm_start_disconnect();
        eventHandled = HSMSync.eventHandled;
        break;
      
      case EV_BG:
      case EV_FG:
        eventHandled = HSMSync.eventHandled;
        break;
      
      case EV_FIRMWARE_EMPTY:  // These are for the foreground state, ignore them here.
      case EV_FIRMWARE_FULL:
        eventHandled = HSMSync.eventHandled;
        break;
          
      case EV_DISCONNECTED:
        xitionTo( new HSMBase.StateHandler( S_CONNECTING_DELAYED )  );
        eventHandled = HSMSync.eventHandled;
        break;
        
      case EV_FIRMWARE_OK:
        // Both a finished update and a dropped link lead back through the connect delay, so the
        // band is searched for and reconnected afresh.
        xitionTo( new HSMBase.StateHandler( S_CONNECTING_DELAYED )  );
        eventHandled = HSMSync.eventHandled;
        break;
        
      // Every EV_ code is at least EV_AUTH_OK, so any user event not listed above is swallowed.
      // For example, EV_KILL is 21 and EV_BLE_OFF is 7, so both are dropped here. Only codes below
      // 5, such as exit, pass on to S_ONLINE.
      default:
        // swallow all other user events
        if ( eH.event >= EV_AUTH_OK )
        {
          eventHandled = HSMSync.eventHandled;
        } else {
          eventHandled = new HSMBase.StateHandler( S_ONLINE  );
        }
        break;
    }

    return eventHandled;

  }

  /*
   * We come there when connection has been made but BSL has responded in unexpected way.
   */
  HSMBase.StateHandler s_parked_for_mxu( Event eH )
  {
    trace( "S_PARKED_FOR_MXU", eH );
    HSMBase.StateHandler eventHandled;

    switch ( eH.event )
    {
     
      case EV_BG:
      case EV_FG:
        // Foreground and background changes are ignored while parked.
        eventHandled = HSMSync.eventHandled;
        break;
           
      case EV_FIRMWARE_FULL:
        // EV_FIRMWARE_FULL moves on to S_PARKED_FOR_DFU.
        xitionTo( new HSMBase.StateHandler( S_PARKED_FOR_DFU ) );
        eventHandled = HSMSync.eventHandled;
        break;
          

      default:
        // Unlike S_PARKED_FOR_DFU, other events reach S_ONLINE, so EV_KILL disconnects and dies
        // and EV_DISCONNECTED goes to S_CONNECTING_DELAYED.
        eventHandled = new HSMBase.StateHandler( S_ONLINE  );
        break;
    }

    return eventHandled;

  }


  /*
   * Online with the application in the foreground.
   */
  HSMBase.StateHandler s_fg( Event eH )
  {
    trace( "S_FG", eH );
    HSMBase.StateHandler eventHandled;

    switch ( eH.event )
    {
      case EV_BG:
        xitionTo( new HSMBase.StateHandler( S_BG )  );
        eventHandled = HSMSync.eventHandled;
        break;

      case EV_DIS:
        xitionTo( new HSMBase.StateHandler( S_DISCON_FOR_DIS )  );
        eventHandled = HSMSync.eventHandled;
        break;

      case EV_DIAG:
        // Diagnostics and reset are entered only from the foreground. In S_BG these events go up
        // to S_ONLINE, which does not handle them.
        xitionTo( new HSMBase.StateHandler( S_DIAG )  );
        eventHandled = HSMSync.eventHandled;
        break;

      case EV_RESET:
        xitionTo( new HSMBase.StateHandler( S_RESETTING )  );
        eventHandled = HSMSync.eventHandled;
        break;

      case 1: // initial transition
        // The foreground always starts by setting connection parameters; syncing begins only once
        // EV_CONNECTION_PARAMETERS_SET arrives.
        initialXitionTo( new HSMBase.StateHandler( S_FG_PARAMETERS  ) );
        eventHandled = HSMSync.eventHandled;
        break;

      case 2: // entry
      // Entry and a repeated EV_FG both report the foreground to the helper. Because EV_FG is
      // handled here, it causes no transition while already in the foreground.
      case EV_FG:
        sh.hsm_foreground();  // get this to the application
        eventHandled = HSMSync.eventHandled;
        break;

      case EV_SET_SYNC_ME_PING_INTERVAL:
        // A ping interval change applies the foreground value here and the background value in
        // S_BG.
        sh.hsm_set_foreground_sync_interval();
        eventHandled = HSMSync.eventHandled;
        break;

      default:
        eventHandled = new HSMBase.StateHandler( S_ONLINE  );
        break;
    }

    return eventHandled;

  }

  /*
   * Sets the connection interval for foreground syncing.
   */
  HSMBase.StateHandler s_fg_parameters( Event eH )
  {
    trace( "S_FG_PARAMETERS", eH );
    HSMBase.StateHandler eventHandled;

    switch ( eH.event )
    {
    case 2: // entry
      // Interval choice: NOW_BIGFAST gives IFAST whatever the firmware state; otherwise FW_FULL
      // gives IFASTER_THAN_FAST and anything else gives IFG. For example, not bigfast with FW_FULL
      // set picks IFASTER_THAN_FAST, and S_FG_SYNC's initial transition later enters the firmware
      // download.
      if (  sh.hsm_query(SyncDefs.HSMSituationQuery.NOW_BIGFAST) )
      {
        sh.hsm_connection_interval(SyncDefs.HSMConnectIntervalType.IFAST);
      }
      
      else if ( !sh.hsm_query(SyncDefs.HSMSituationQuery.FW_FULL) )
      {
        sh.hsm_connection_interval(SyncDefs.HSMConnectIntervalType.IFG);
      }
      
      else
      {
        sh.hsm_connection_interval(SyncDefs.HSMConnectIntervalType.IFASTER_THAN_FAST);
      }
      
      eventHandled = HSMSync.eventHandled;
      break;
      
    case EV_CONNECTION_PARAMETERS_SET:
      // NOW_BIGFAST is queried again here, so the sync state follows the current answer, not the
      // one used to pick the interval.
      if ( sh.hsm_query(SyncDefs.HSMSituationQuery.NOW_BIGFAST) )
      {
        xitionTo( new HSMBase.StateHandler( S_FG_BIGFAST_SYNC ) );
      } else {
        xitionTo( new HSMBase.StateHandler( S_FG_SYNC ) );
      }
      eventHandled = HSMSync.eventHandled;
      break;
    
    case EV_SYNC:
      // Sync requests before the helper reports NOW_INITED are dropped; after that they go to
      // hsm_juggle.
      if ( this.sh.hsm_query(SyncDefs.HSMSituationQuery.NOW_INITED) )
      {
        sh.hsm_juggle(eH);
      }
    	
      eventHandled = HSMSync.eventHandled;
      break;
    
    default:
      eventHandled = new HSMBase.StateHandler( S_FG );
      break; 
    }
    
    return eventHandled;

  }
  
  /**
   * Foreground sync state used while NOW_BIGFAST holds. EV_OK returns to S_FG_PARAMETERS, which
   * re-runs both the interval choice and the bigfast check.
   */
  HSMBase.StateHandler s_fg_bigfast_sync( Event eH ) 
  {
    trace( "S_FG_BIGFAST_SYNC", eH );
    HSMBase.StateHandler eventHandled;

    switch ( eH.event )
    {
      case EV_FIRMWARE_FULL:
        // A full-firmware notice is passed to hsm_juggle instead of starting a download, unlike in
        // S_FG_SYNC.
        sh.hsm_juggle(eH);
        eventHandled = HSMSync.eventHandled;
        break; 
    
      case EV_FIRMWARE_EMPTY:
        eventHandled = HSMSync.eventHandled;
        break;
			
      case EV_OK:
        xitionTo( new HSMBase.StateHandler( S_FG_PARAMETERS )  );
        eventHandled = HSMSync.eventHandled;
        break;
				
      case EV_SYNC:
        sh.hsm_sync(SyncDefs.HSMSyncType.BIGFAST);
        eventHandled = HSMSync.eventHandled;
        break;
      	
      case EV_SYNC_FAIL:
        // A failed sync is retried through the helper without leaving the state.
        sh.hsm_retry_bigfast_sync();
        eventHandled = HSMSync.eventHandled;
        break;
      	
      default:
        eventHandled = new HSMBase.StateHandler( S_FG );
        break;
    }


    return eventHandled;
	
  }

  /**
   * Normal foreground sync. S_FG_SYNC_AND_FW_DOWNLOAD passes EV_SYNC up to this state, so syncing
   * keeps working during a download.
   */
  HSMBase.StateHandler s_fg_sync	 ( Event eH )
  {
    trace( "S_FG_SYNC", eH );
    HSMBase.StateHandler eventHandled;

    switch ( eH.event )
    {
      case 1: // initial transition
        // If the firmware is already full on entry, the download starts at once; otherwise the
        // initial event falls through to S_FG.
        if ( sh.hsm_query(SyncDefs.HSMSituationQuery.FW_FULL) )
        {
          initialXitionTo( new HSMBase.StateHandler( S_FG_SYNC_AND_FW_DOWNLOAD ));
          eventHandled = HSMSync.eventHandled;
          break;
        }

      default:
        eventHandled = new HSMBase.StateHandler(S_FG );
        break;

      case EV_OK:
      case EV_SYNC_FAIL:
        eventHandled = HSMSync.eventHandled;  // just ignore it
        break;
    	
      case EV_FIRMWARE_EMPTY:
        eventHandled = HSMSync.eventHandled;
        break;
		
      case EV_SYNC:
        sh.hsm_sync(SyncDefs.HSMSyncType.FG);
        eventHandled = HSMSync.eventHandled;
        break;
      	
      case EV_FIRMWARE_FULL:
        // A full-firmware notice during sync starts the download sub-state.
        xitionTo( new HSMBase.StateHandler( S_FG_SYNC_AND_FW_DOWNLOAD ) );
        eventHandled = HSMSync.eventHandled;
        break;
    }

    return eventHandled;
  }

  /**
   * Downloads firmware piece by piece: entry and each EV_FIRMWARE_FULL call hsm_download_some_fw.
   * EV_FIRMWARE_EMPTY ends the download by going to S_FG_PARAMETERS, which picks the connection
   * interval again.
   */
  HSMBase.StateHandler s_fg_sync_and_fw_download	 ( Event eH )
  {
    trace( "S_FG_SYNC_AND_FW_DOWNLOAD", eH );
    HSMBase.StateHandler eventHandled;

    switch ( eH.event )
    {
      case EV_FIRMWARE_EMPTY:
        xitionTo( new HSMBase.StateHandler ( S_FG_PARAMETERS ) );
        eventHandled = HSMSync.eventHandled;
        break; 
    
      case 2: // entry
        sh.hsm_download_some_fw();
        eventHandled = HSMSync.eventHandled;
        break;

      case EV_FIRMWARE_FULL:
        sh.hsm_download_some_fw();
        eventHandled = HSMSync.eventHandled;
        break;
        
      default:
        // Other events, EV_SYNC included, go to S_FG_SYNC, so foreground syncing continues during
        // the download.
        eventHandled = new HSMBase.StateHandler(S_FG_SYNC);
        break;
    }

    return eventHandled;

  }


  /*
   * Diagnostic mode.
   */
  HSMBase.StateHandler s_diag( Event eH )
  {
    trace( "S_DIAG", eH );
    HSMBase.StateHandler eventHandled;

    switch ( eH.event )
    {

    case 2: // entry
      // Entry and exit bracket diagnostic mode, so hsm_exit_diag runs on any transition out,
      // whether caused by EV_OK or by an event a parent handles.
      sh.hsm_enter_diag();
      eventHandled = HSMSync.eventHandled;
      break;

    case 3: // exit
      sh.hsm_exit_diag();
      eventHandled = HSMSync.eventHandled;
      break;
      
    case EV_BLE_OFF:
    case EV_DIS:
    case EV_RESET:
    case EV_KILL:
      // In S_FG and S_ONLINE these events would cause transitions: to S_NO_BLE, S_DISCON_FOR_DIS,
      // S_RESETTING or S_DISCO_TO_DEATH. Here they go to hsm_juggle instead, and the machine stays
      // in diagnostics.
      sh.hsm_juggle(eH);  // passed on to the helper
      eventHandled = HSMSync.eventHandled;
      break;

    case EV_OK:
      // Leaves diagnostics for S_FG or S_BG depending on where the app is now, not on where
      // diagnostics began.
      if ( sh.hsm_query(SyncDefs.HSMSituationQuery.NOW_IN_FOREGROUND) ) {
        xitionTo( new HSMBase.StateHandler( S_FG )  );
      } else {
        xitionTo( new HSMBase.StateHandler( S_BG )  );
      }
      eventHandled = HSMSync.eventHandled;
      break;

    default:
      eventHandled = new HSMBase.StateHandler( S_FG  );
      break;

    }

    return eventHandled;

  }

  /**
   * Resetting the band.
   */
  HSMBase.StateHandler s_resetting  ( Event eH )
  {
    trace( "S_RESETTING", eH );
    HSMBase.StateHandler eventHandled;

    switch ( eH.event )
    {

    case 2: // entry
      // Entry asks the helper to reset the band, and EV_OK marks the reset as done.
      sh.hsm_band_reset();
      eventHandled = HSMSync.eventHandled;
      break;
		  
    case EV_KILL:
      // Goes straight to S_DEAD, without the disconnect that S_ONLINE would do first.
      xitionTo( new HSMBase.StateHandler( S_DEAD ) );
      eventHandled = HSMSync.eventHandled;
      break;

    case EV_OK:
      // After the reset, the machine reconnects through the connect delay and a fresh band search.
      xitionTo( new HSMBase.StateHandler( S_CONNECTING_DELAYED ) );
      eventHandled = HSMSync.eventHandled;
      break;

    // As in S_PARKED_FOR_DFU, every EV_ code not listed is dropped, so EV_DISCONNECTED or EV_BG do
    // nothing during a reset. Only codes below EV_AUTH_OK reach S_FG.
    default:
      // swallow all other user events
      if ( eH.event >= EV_AUTH_OK )
      {
        eventHandled = HSMSync.eventHandled;
      } else {
        eventHandled = new HSMBase.StateHandler( S_FG );
      }
      break;
    }

    return eventHandled;

  }

  /*
   * We are the background state.
   */
  HSMBase.StateHandler s_bg( Event eH )
  {
    trace( "S_BG", eH );
    HSMBase.StateHandler eventHandled;

    switch ( eH.event )
    {

    case 1: // initial transition
      // When the background has BG suspend requested, the machine starts by disconnecting toward
      // S_BG_SUSPEND; otherwise it first sets background connection parameters.
      if ( sh.hsm_query(SyncDefs.HSMSituationQuery.NOW_IN_BG_SUSPEND) )
      {
        initialXitionTo( new HSMBase.StateHandler( S_DISCON_FOR_BG_SUSPEND )  );
        eventHandled = HSMSync.eventHandled;
      } else {
        initialXitionTo( new HSMBase.StateHandler( S_BG_PARAMETERS ) );
        eventHandled = HSMSync.eventHandled;
      }
      break;

    case 2: // entry
      // Entry reports the background to the helper. Unlike in S_FG, a repeated EV_BG is not
      // handled here and goes up to S_ONLINE.
      sh.hsm_background();
      eventHandled = HSMSync.eventHandled;
      break;

    case EV_DIS:
      xitionTo( new HSMBase.StateHandler( S_DISCON_FOR_DIS ) );
      eventHandled = HSMSync.eventHandled;
      break;

    case EV_FG:
      xitionTo( new HSMBase.StateHandler( S_FG ) );
      eventHandled = HSMSync.eventHandled;
      break;

    case EV_SET_SYNC_ME_PING_INTERVAL:
      sh.hsm_set_background_sync_interval();
      eventHandled = HSMSync.eventHandled;
      break;
      
    default:
        eventHandled = new HSMBase.StateHandler( S_ONLINE  );
        break;
    }

    return eventHandled;

  }

  /**
   * Sets the background interval and waits for EV_CONNECTION_PARAMETERS_SET before syncing.
   * S_BG_SYNC_AND_FW_DOWNLOAD comes back here when the firmware runs out.
   */
  HSMBase.StateHandler s_bg_parameters  ( Event eH )
  {
    trace( "S_BG_PARAMETERS", eH );
    HSMBase.StateHandler eventHandled;

    switch ( eH.event )
    {


    case 2: // entry
      // FW_FULL picks IFASTER_THAN_FAST, otherwise IBG; the background has no bigfast case.
      if ( sh.hsm_query(SyncDefs.HSMSituationQuery.FW_FULL) ) {
        sh.hsm_connection_interval(SyncDefs.HSMConnectIntervalType.IFASTER_THAN_FAST);
      } else {
        sh.hsm_connection_interval(SyncDefs.HSMConnectIntervalType.IBG);
      }
      eventHandled = HSMSync.eventHandled;
      break;

    case EV_SYNC:
      // Unlike S_FG_PARAMETERS, there is no NOW_INITED check, so every sync request here goes to
      // hsm_juggle.
      sh.hsm_juggle(eH); 
      eventHandled = HSMSync.eventHandled;
      break;
          
    case EV_CONNECTION_PARAMETERS_SET:
      xitionTo( new HSMBase.StateHandler( S_BG_SYNC ) );
      eventHandled = HSMSync.eventHandled;
      break;
      
    default:
        eventHandled = new HSMBase.StateHandler( S_BG  );
        break;
    }

    return eventHandled;

  }

  /*
   * Background sync state.
   */
  HSMBase.StateHandler s_bg_sync	 ( Event eH )
  {
    trace( "S_BG_SYNC", eH );
    HSMBase.StateHandler eventHandled;

    switch ( eH.event )
    {
      case 1: // initial transition
        // Mirrors S_FG_SYNC with the BG sync type. If the firmware is already full on entry, the
        // download child starts; otherwise the initial event falls through to S_BG.
        if ( sh.hsm_query(SyncDefs.HSMSituationQuery.FW_FULL) )
        {
          initialXitionTo( new HSMBase.StateHandler ( S_BG_SYNC_AND_FW_DOWNLOAD ));
          eventHandled = HSMSync.eventHandled;
          break;
        }

      default:
        eventHandled = new HSMBase.StateHandler( S_BG );
        break;

      case EV_OK:
      case EV_SYNC_FAIL:
        eventHandled = HSMSync.eventHandled;  // just ignore it
        break;
	    	
      case EV_FIRMWARE_EMPTY:
        eventHandled = HSMSync.eventHandled;
        break;
	        
      case EV_SYNC:
        sh.hsm_sync(SyncDefs.HSMSyncType.BG);
        eventHandled = HSMSync.eventHandled;
        break;
	      	
      case EV_FIRMWARE_FULL:
        xitionTo( new HSMBase.StateHandler( S_BG_SYNC_AND_FW_DOWNLOAD )  );
        eventHandled = HSMSync.eventHandled;
        break;
    }
    return eventHandled;
  }

  /**
   * Background counterpart of the foreground download. EV_FIRMWARE_EMPTY returns to
   * S_BG_PARAMETERS instead of S_FG_PARAMETERS.
   */
  HSMBase.StateHandler s_bg_sync_and_fw_download	 ( Event eH )
  {
    trace( "S_BG_SYNC_AND_FW_DOWNLOAD", eH );
    HSMBase.StateHandler eventHandled;

    switch ( eH.event )
    {
        
        case 2: // entry
          sh.hsm_download_some_fw();
          eventHandled = HSMSync.eventHandled;
          break;
        	
        case EV_FIRMWARE_EMPTY:
          xitionTo( new HSMBase.StateHandler( S_BG_PARAMETERS ) );
          eventHandled = HSMSync.eventHandled;
          break;

        case EV_FIRMWARE_FULL:
          sh.hsm_download_some_fw();
          eventHandled = HSMSync.eventHandled;
          break;
        
        default:
          // Other events go to S_BG_SYNC, so EV_SYNC still runs a BG sync during the download.
          eventHandled = new HSMBase.StateHandler( S_BG_SYNC );
          break;

    }
    return eventHandled;

  }

  /*
   * Disconnects before going to background suspend.
   */
  HSMBase.StateHandler  s_discon_for_bg_suspend      ( Event eH )
  {
    trace( "S_DISCON_FOR_BG_SUSPEND", eH );
    HSMBase.StateHandler eventHandled;

    switch ( eH.event )
    {
        case 2: // entry
          // Entered from S_BG's initial transition; it starts the disconnect and suspends only
          // once EV_DISCONNECTED arrives.
          sh.hsm_start_disconnect();
          eventHandled = HSMSync.eventHandled;
          break;

        case EV_DISCONNECTED:
          xitionTo( new HSMBase.StateHandler( S_BG_SUSPEND ) );
          eventHandled = HSMSync.eventHandled;
          break;

        case EV_FG:
          // Coming to the foreground before the disconnect finishes drops the suspend and
          // reconnects after the connect delay.
          xitionTo( new HSMBase.StateHandler( S_CONNECTING_DELAYED )  );
          eventHandled = HSMSync.eventHandled;
          break;
        
        default:
          // The parent is S_BG, so other events follow online background handling. EV_KILL, for
          // example, reaches S_ONLINE and goes through S_DISCO_TO_DEATH.
          eventHandled = new HSMBase.StateHandler( S_BG );
          break;
    }

    return eventHandled;

  }
  
  /*
   * Disconnects from the connecting states before going to background suspend.
   */
  HSMBase.StateHandler  s_cleanup_for_bg_suspend      ( Event eH )
  {
    trace( "S_CLEANUP_FOR_BG_SUSPEND", eH );
    HSMBase.StateHandler eventHandled;

    switch ( eH.event )
    {
        case 2: // entry
          // The same steps as S_DISCON_FOR_BG_SUSPEND, but entered from S_CONNECTING_BASE while
          // the link is still being set up.
          sh.hsm_start_disconnect();
          eventHandled = HSMSync.eventHandled;
          break;
	
        case EV_DISCONNECTED:
          xitionTo( new HSMBase.StateHandler( S_BG_SUSPEND ) );
          eventHandled = HSMSync.eventHandled;
          break;
	      
        case EV_FG:
          xitionTo( new HSMBase.StateHandler( S_CONNECTING_DELAYED )  );
          eventHandled = HSMSync.eventHandled;
          break;
	      
        default:
          // Its parent is S_OFFLINE rather than S_BG, matching the connecting states it is entered
          // from. EV_KILL therefore goes straight to S_DEAD through S_OFFLINE.
          eventHandled = new HSMBase.StateHandler( S_OFFLINE );
          break;
    }
	
    return eventHandled;
	
  }
} // end of class HSMSync
