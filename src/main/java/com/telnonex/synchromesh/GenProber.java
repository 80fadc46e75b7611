/*
 * Checks a connected band against the local generator store and makes sure a usable Generator
 * record exists for it. hello runs the services handshake and rejects errors. inaugural reports
 * whether the band's serial number lacks a usable generator. generator does its own handshake,
 * creates and saves a generator when none is usable, and then runs checkFilesystemUuid on it. That
 * check compares the filesystem UUID saved in the generator with the one read from a band control
 * register, replacing the generator when they differ and saving the band's value when none was
 * saved.
 */
package com.telnonex.synchromesh;

import com.telnonex.activitystorage.ActivityLocation;
import com.telnonex.activitystorage.ActivityStoreInternal;
import com.telnonex.activitystorage.DataAccessManager;
import com.telnonex.activitystorage.GenStore;
import com.telnonex.activitystorage.GenType;
import com.telnonex.activitystorage.Generator;
import com.telnonex.support.Logger;

import java.util.ArrayList;

public class GenProber {
    private final static Logger log = Logger.getLogger( GenProber.class );
    private final ActivityStoreInternal asi;
    private final ABServices services;
    private final ActivityLocation loc;
    public GenProber( ActivityStoreInternal asi, ABServices services, ActivityLocation loc )
    {
        this.asi = asi;
        this.services = services;
        this.loc = loc;
    }
    public void hello( ABServices.HelloInfo outInfo, ABServices.HowTo...ht ) throws ABException
    {
        // The handshake fills outInfo, so a null holder is rejected before any band traffic.
        if( outInfo == null ) throw new IllegalArgumentException();
        ABError err = services.hello( outInfo, false, ht );
        if( err != ABError.NOERR ) throw new ABException( err );
        // protocol versions below 11 are not supported
        if( outInfo.deviceProtocolVersion < 11 )
            throw new ABException( ABError.BAD_PROTOCOL );
    }
    public boolean inaugural( int[]...outGenCount )
    {
        boolean ret = false;
        final GenStore gs = asi.genStore();
        final String serial = services.getDeviceSerialNumber();
        // An empty serial number is treated as a programming error, so it throws AssertionError
        // rather than ABException.
        if( serial.length() <= 0 )
            throw new AssertionError();
        final Generator generator = gs.getGeneratorByIdentifier( serial );
        if( generator == null || !generator.ok() ) {
            ret = true;
            // The count goes into outGenCount[0][0] only when no usable generator exists and the
            // caller passed a non-empty first array; otherwise the argument is left untouched.
            if( outGenCount != null && outGenCount.length > 0 && outGenCount[0] != null && outGenCount[0].length > 0 ) {
                final ArrayList<GenType> types = new ArrayList<GenType>( 2 );
                { types.add( GenType.UP ); }
                { types.add( GenType.BLE ); }
                outGenCount[0][0] = gs.generatorCount( types );
            }
        }
        return ret;
    }
    public Generator generator( int platformId ) throws ABException
    {
        final GenStore gs = asi.genStore();
        final ABServices.HelloInfo info = new ABServices.HelloInfo();
        // Unlike hello(), this handshake passes true and a single default HowTo.
        ABError error = services.hello( info, true, new ABServices.HowTo[] { new ABServices.HowTo() } );
        if( error != ABError.NOERR ) throw new ABException( error );
        final String serial = services.getDeviceSerialNumber();
        if( serial.length() == 0 ) throw new AssertionError( "Device serial number is invalid. Length is 0." );
        Generator genRet = gs.getGeneratorByIdentifier( serial );
        if( genRet == null || !genRet.ok()) {
            // Protocol bits are chosen from the protocol version the handshake reported.
            final byte[] protoBits = ProtoPDUCheck.defaultBitsForProto( info.deviceProtocolVersion );
            genRet = Generator.factory( info.bandHardwareVersion, info.deviceSerialNumber, info.deviceProtocolVersion
                , info.firmwareVersionStr(), loc, null, protoBits );
            if( genRet == null || !genRet.ok() )
                throw new AssertionError( "Could not get valid generator" );
            final DataAccessManager dam = new DataAccessManager( asi );
            boolean saved = dam.saveNewGenerator( genRet );
            if( !saved ) throw new ABException( ABError.DB_ERROR );
        }
        // Runs for both an existing generator and a newly saved one, with no HowTo options.
        checkFilesystemUuid( genRet, new ABServices.HowTo[0] );
        return genRet;
    }
    
    public void checkFilesystemUuid( Generator generator, ABServices.HowTo...ht ) throws ABException
    {
        log.info( "Begin FS UUID check" );
        int savedUUID = generator.uuidFs();
        final int[] bandUUID = new int[1];
        final ABError error = services.getControlRegister( BandRegisterKeys.FP_REGISTER_FILESYS_UUID, bandUUID, ht );
        // Example: saved 0x10 and band 0x20 replaces the generator and then stores 0x20; saved 0
        // and band 0x20 only stores 0x20; saved 0x20 and band 0x20 writes nothing. A read error or
        // a band value of 0 only logs.
        if( error == ABError.NOERR  &&  bandUUID[0] != 0 )
        {
            // band filesystem changed since the generator was saved
            if( savedUUID != 0 && savedUUID != bandUUID[0] ){
                log.info( "saved 0x%X != 0x%X band - Invalidate Gen", savedUUID, bandUUID[0] );
                final DataAccessManager dam = new DataAccessManager( asi );
                final Generator replacement = dam.invalidateAndNewGenerator( generator );
                // The passed-in object is updated through assign, because reassigning the
                // parameter would not reach the caller.
                generator.assign( replacement );
                if( generator == null || !generator.ok() ) throw new ABException( ABError.DB_ERROR );
                // Reset so the block below stores the band's UUID on the replacement generator.
                savedUUID = 0;
            }
            if( savedUUID == 0 )
            {
                generator.setUuidFs( bandUUID[0] );
                // An id of zero or below from the upsert is reported as DB_ERROR.
                final long genId = asi.genStore().upsertGenerator( generator );
                if( genId <= 0 ) throw new ABException( ABError.DB_ERROR );
            }
            log.info( "Normal FS UUID check exit" );
        }
        else {
            log.info( "CONTROL REG FOR UUID EMPTY");
        }
    }
}
