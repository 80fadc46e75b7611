/*
 * Finds the WirelessBand for an address, with a serial number as fallback. wirelessBandForUniqueID
 * acquires the band manager through WBMAccess, passing this listener and uidQueue. It tries a
 * direct lookup when the address looks like a MAC, and otherwise starts a scan and waits up to ten
 * seconds on scanningSem. The listener callbacks hand a match back through searchResult and the
 * lock. The lookup then resets the search fields, releases the manager and shuts uidQueue down.
 */
package com.telnonex.bandito;

import com.telnonex.bandwireless.WirelessBand;
import com.telnonex.bandwireless.WirelessBandManager;
import com.telnonex.bandwireless.WirelessBandManagerListener;
import com.telnonex.bandwireless.WirelessBandManagerState;
import com.telnonex.support.ExecutorLoggingService;
import com.telnonex.support.Logger;
import com.telnonex.support.lang.OutParam;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

public class UniqueID2WirelessBand implements WirelessBandManagerListener
{
	private static final Logger log = Logger.getLogger( UniqueID2WirelessBand.class );
	/**
	 * Six groups of two hex digits with optional ':', '.' or '-' separators, e.g.
	 * AA:BB:CC:DD:EE:FF or AABBCCDDEEFF.
	 */
	private static Pattern patternMacPairs = Pattern.compile("^([a-fA-F0-9]{2}[:\\.-]?){5}[a-fA-F0-9]{2}$");
	/**
	 * Four groups of three hex digits with the same optional separators, e.g. AAB.BCC.DDE.EFF.
	 */
	private static Pattern patternMacTriples = Pattern.compile("^([a-fA-F0-9]{3}[:\\.-]?){3}[a-fA-F0-9]{3}$");
	
	private WirelessBandManager wbm;
	private final Object scanningSem = new Object();
	private boolean wirelessBandFound;
	private WirelessBand searchResult;
	/**
	 * Single-thread executor handed to WBMAccess along with this listener; wirelessBandForUniqueID
	 * shuts it down and drops it at its end.
	 */
	private ExecutorLoggingService uidQueue = new ExecutorLoggingService( Executors.newScheduledThreadPool( 1 ) );
	
	/**
	 * Search state for the lookup in progress, read by discoveredWirelessBands; it is cleared
	 * afterwards, so callbacks outside a lookup match nothing.
	 */
	private boolean uuidValid;
	private String uidSearch;
	private String serialSearch;
	
	public UniqueID2WirelessBand()
	{
	}
	
	
	public void wirelessManagerDidUpdateState( WirelessBandManager manager )
	{
	}
	
	
	public void discoveredWirelessBands( ArrayList<WirelessBand> wirelessBands )
	{
		int count = wirelessBands.size();
		log.debug( "Num bands retrieved: " + count );
		if( 0 != count )
		{
			// when the UUID isn't a valid address, fall back to matching the serial number
			boolean bEval = !uuidValid;
			// The first band that matches by UUID, or by serial when serial matching is on, wins;
			// scanning stops and the waiting lookup is woken.
			for( WirelessBand wb : wirelessBands )
			{
				log.info( "%s == %s?", wb.getUUID(), uidSearch );
				log.info( "wb.serial = " + wb.serial );
				if( wb.getUUID().equals( uidSearch )
						|| (bEval && wb.serial != null && wb.serial.equals( serialSearch ) ) )
				{
					log.info( "Yes!" );
					searchResult = wb;
					wbm.stopScanningForWirelessBands();
					log.debug( "Done with retrieve 1" );
					// notify the scan loop;
					synchronized( scanningSem )
					{
						wirelessBandFound = true;
						scanningSem.notify();
					}
					log.debug( "Done with retrieve 2" );
					break;
				}
			}
		}
	}
		
	public void retrievedWirelessBands( ArrayList<WirelessBand> wirelessBands )
	{
		// Only a single unambiguous result is kept, but the waiter is woken for any count,
		// including zero.
		if( wirelessBands.size() == 1 )
		{
			searchResult = wirelessBands.get( 0 );
		}
		
		synchronized( scanningSem )
		{
			wirelessBandFound = true;
			scanningSem.notify();
		}
	}
	
	// looks up a band by its address, falling back to an on-the-air scan
	public WirelessBand wirelessBandForUniqueID( String uniqueID, String serialNumber, OutParam<Boolean> bandPresent )
	{
		ArrayList<String> addresses = new ArrayList<String>( 1 );
		addresses.add( uniqueID );
		
		WirelessBand wb = null;
		// This address skips the manager-state check and the scan; it passes the MAC pattern, so
		// only the direct lookup is tried.
		boolean emulatedDevice = "FF:FF:FF:00:00:00".equals( uniqueID );
		
		// Stays false unless a band is found; the method then returns null.
		bandPresent.set( Boolean.FALSE );
		
		acquireWbm();
		log.debug( "WBM state: " + wbm.getState() );
		if( wbm.getState() == WirelessBandManagerState.READY || emulatedDevice )
		{
			uidSearch = uniqueID;
			serialSearch = serialNumber;
			uuidValid = isUuidValid( uniqueID );
			
			if( uuidValid )
			{
				log.debug( "UUID is maybe valid" );
				// retrieveWirelessBandsMatchingAddresses can throw an IllegalArgumentException
				try
				{
					ArrayList<WirelessBand> list = wbm.retrieveWirelessBandsMatchingAddresses( addresses );
					log.debug( "number of bands is: " + list.size() );
					if( list.size() == 1 )
					{
						wb = list.get( 0 );
						bandPresent.set( Boolean.TRUE );
						log.debug( "Get Result is: " + wb + " id: " + ((wb == null) ? "" : wb.getUUID()) );
					}
				}
				catch( IllegalArgumentException iae )
				{
					// After a rejected address, the scan below also matches by serial number.
					uuidValid = false;
				}
			}
			
			if( !emulatedDevice && wb == null )
			{
				log.info( "Scan \"on-the-air\"" );
				wbm.scanForWirelessBands();
				synchronized( scanningSem )
				{
					try
					{
						// Waits at most 10000 ms; discoveredWirelessBands cuts the wait short with
						// notify.
						scanningSem.wait( 10000L );
						log.debug( "Done waiting for scan" );
						// if we got one from the scan, use it
						if( searchResult != null )
						{
							wb = searchResult;
							bandPresent.set( Boolean.TRUE );
						}
						else
						{
							// The wait ended without a match, so the scan is stopped here.
							wbm.stopScanningForWirelessBands();
						}
						searchResult = null;	// reset until next time
						log.debug( "Scan Result is: " + wb + " id: " + ((wb == null) ? "" : wb.getUUID()) );
					}
					catch( InterruptedException e )
					{
					}
				}
			}
			
			uuidValid = false;
			uidSearch = null;
			serialSearch = null;
		}
		releaseWbm();

		// shutdownNow stops the executor at once and discards any callbacks still queued.
		uidQueue.shutdownNow();
		uidQueue = null;
		return wb;
	}
	
	private void acquireWbm()
	{
		wbm = WBMAccess.acquireWirelessBandManager( this, uidQueue );
	}
	
	private void releaseWbm()
	{
		WBMAccess.releaseWirelessBandManager( this, uidQueue );
		wbm = null;
	}
	
	private static boolean isUuidValid( String uuid )
	{
		// Both patterns are anchored with ^ and $, so find() accepts only a whole-string match:
		// "AA:BB:CC:DD:EE:FF" passes, "xAA:BB:CC:DD:EE:FF" does not.
		return patternMacPairs.matcher( uuid ).find() || patternMacTriples.matcher( uuid ).find();
	}
	
}
