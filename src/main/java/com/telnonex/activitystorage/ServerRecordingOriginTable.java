/*
 * Reads and writes the server recording origin table, which links a recording's database id to its
 * generator's identity fields and to a server device id. Lookups by identity match six columns:
 * serial, hardware platform, brand, model, FSUUID and unique recording id. Lookups by recording
 * use _recordingId. Each query cursor is closed in a finally block, and methods return null or
 * false when nothing matches.
 */
package com.telnonex.activitystorage;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * Provides ways of testing, inserting and removing objects in the server recording origin
 * table. This table's contents logically represent a set, so code that maintains this table
 * should maintain that behavior. The class also provides a way of finding the activity
 * database ID of a RecordingIdentity and a way of finding the RecordingIdentity of a database ID.
 */
public class ServerRecordingOriginTable
{

	private static final String TABLE = "TServerRecordingOriginTable";
	private final ActivityStore activityStore;

	ServerRecordingOriginTable( ActivityStore activityStore )
	{
		this.activityStore	= activityStore;
	}

	public boolean contains(Recording recording)
	{
		// Selects the constant 1, so a matching row yields 1 and only then does the method return
		// true.
		return activityStore.db.intForQuery( TABLE, "1",
				"_recordingId=?", new String[]{
						String.valueOf(recording.dbid())} ) == 1; 
	}
	
	public boolean contains(RecordingIdentity recordingIdentity)
	{
		return activityStore.db.intForQuery( TABLE, "1",
				"szIdentifier=? AND nHwPlatform=? AND nBrandId=? AND nModelId=? AND nFSUUID=? AND nUniqueRecId=?", new String[]{
						recordingIdentity.genIdentity.serial, String.valueOf(recordingIdentity.genIdentity.hwPlatformId), String.valueOf(recordingIdentity.genIdentity.brandId), String.valueOf(recordingIdentity.genIdentity.modelId), String.valueOf(recordingIdentity.genIdentity.fsuuid), String.valueOf(recordingIdentity.uniqueRecId)} ) == 1; 
	}

	public RecordingIdentity recordingIdentityFor(Recording recording)
	{
		// The column indexes read below follow this projection order; the identity's recording id
		// comes from the argument, not from the table.
		Cursor c = activityStore.db.query( TABLE,
				new String[]{ "szIdentifier", "nHwPlatform", "nBrandId", "nModelId",
				"nFSUUID", "nUniqueRecId", "nServerDeviceId" },
				"_recordingId=?", new String[]{ String.valueOf(recording.dbid())} );
		try
		{
			// Returns null when there is no row, and finally still closes the cursor. When several
			// rows match, only the first is used.
			if( c==null || !c.moveToFirst() )
				return null;

			RecordingIdentity recordingIdentity = new RecordingIdentity(
					new GeneratorIdentity( c.getString(0), c.getInt(1), c.getInt(2), c.getInt(3), c.getLong(4)),
						c.getLong(5), c.getLong(6), recording.dbid() );
			return recordingIdentity;
		}
		finally
		{
			if( c!=null )
				c.close();
		}
	}

	/**
	 * Returns a boxed Long so that null can mean that no row matches the identity.
	 */
	public Long recordingDbidFor(RecordingIdentity recordingIdentity)
	{
		Cursor c = activityStore.db.query( TABLE,
				new String[]{ "_recordingId" }, "szIdentifier=? AND nHwPlatform=? AND nBrandId=? AND nModelId=? AND nFSUUID=? AND nUniqueRecId=?",
				new String[]{ recordingIdentity.genIdentity.serial, String.valueOf(recordingIdentity.genIdentity.hwPlatformId), String.valueOf(recordingIdentity.genIdentity.brandId), String.valueOf(recordingIdentity.genIdentity.modelId), String.valueOf(recordingIdentity.genIdentity.fsuuid), String.valueOf(recordingIdentity.uniqueRecId) } );
		try
		{
			if( c==null || !c.moveToFirst() )
				return null;
			return c.getLong(0);
		}
		finally
		{
			if( c!=null )
				c.close();
		}
	}
	
	/**
	 * Inserts without calling contains, so keeping the table a set is left to the caller or the
	 * table's constraints. A positive insert result counts as success.
	 */
	public boolean add(RecordingIdentity recordingIdentity)
	{
		ContentValues cv = new ContentValues();
		cv.put( "szIdentifier", recordingIdentity.genIdentity.serial );
		cv.put( "nHwPlatform", recordingIdentity.genIdentity.hwPlatformId );
		cv.put( "nUniqueRecId", recordingIdentity.uniqueRecId );
		cv.put( "nBrandId", recordingIdentity.genIdentity.brandId );
		cv.put( "nModelId", recordingIdentity.genIdentity.modelId );
		cv.put( "nFSUUID", recordingIdentity.genIdentity.fsuuid );
		cv.put( "_recordingId", recordingIdentity.recordingId );
		cv.put( "nServerDeviceId", recordingIdentity.serverDeviceId );
		return activityStore.db.insert( TABLE, cv ) > 0;
	}

	/**
	 * Matches on the six identity columns only, so _recordingId and nServerDeviceId play no part
	 * in it. Returns true when at least one row was deleted.
	 */
	public boolean remove(RecordingIdentity recordingIdentity)
	{
		return activityStore.db.delete( TABLE,
				"szIdentifier=? AND nHwPlatform=? AND nBrandId=? AND nModelId=? AND nFSUUID=? AND nUniqueRecId=?",
				new String[]{ recordingIdentity.genIdentity.serial, String.valueOf(recordingIdentity.genIdentity.hwPlatformId), String.valueOf(recordingIdentity.genIdentity.brandId), String.valueOf(recordingIdentity.genIdentity.modelId), String.valueOf(recordingIdentity.genIdentity.fsuuid), String.valueOf(recordingIdentity.uniqueRecId)} )
					> 0;
	}
}
