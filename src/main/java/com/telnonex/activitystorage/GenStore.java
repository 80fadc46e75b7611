/*
 * Reads and writes generator rows in the TGenerator table of an ActivityDatabase. The methods that
 * return generators all go through the nine-argument getGenerators. It turns the filters into a
 * list of WHERE conditions plus an ORDER BY/LIMIT suffix, passes them to a GenQuery and wraps the
 * raw cursor in a GeneratorCursor; the shorter overloads only fill in defaults. upsertGenerator
 * updates a generator's row, or inserts one together with its location and blob, inside a
 * transaction. deleteGenerator reuses it to write a deleted copy. The count, priority, type and
 * update-time helpers query the database directly.
 */
package com.telnonex.activitystorage;

import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;

public class GenStore {
	private static final String kMe = "GenStore";
	
	private final ActivityDatabase db;
	
	public GenStore(ActivityDatabase db) {
		this.db = db;
	}
	
	public static void static_initializer() {
		Generator.static_initializer();
	}

	/**
	 * Each non-default argument adds one condition to whereList. _id 0, a null or empty
	 * identifier, empty type lists, any nFlags other than NOT_INVALID, UNDEFINED sort and limit 0
	 * add nothing. Example: types [BLE, WATCH] with NOT_INVALID give "TGenerator.eType IN (4,9)"
	 * and "TGenerator.bInvalid=0".
	 */
	GeneratorCursor getGenerators(ArrayList<GenType> genTypes,
                                  ArrayList<GenChannelType> genChannelTypes,
                                  long _id,
                                  String strIdentifier,
                                  GenFetch nFlags,
                                  GenSort sortType,
                                  boolean bDescending,
                                  int limit,
                                  ArrayList<String> extraWhere) {
		GeneratorCursor cursorRet;
		// Null lists become empty ones so the size checks below need no null test.
		if (genTypes == null)
			genTypes = new ArrayList<GenType>();
		if (genChannelTypes == null)
			genChannelTypes = new ArrayList<GenChannelType>();
		ArrayList<String> whereList = new ArrayList<String>();
		StringBuilder sb = new StringBuilder();
		String ascDesc;
		if (_id != 0) {
			sb.append("TGenerator.");
			sb.append("_id");
			sb.append('=');
			sb.append(_id);
			whereList.add(sb.toString());
			sb.setLength(0);
		}
		if ((strIdentifier != null) && (strIdentifier.length() != 0)) {
			sb.append("TGenerator.");
			sb.append("szIdentifier");
			sb.append("='");
			// quotes are doubled so the identifier stays inside the SQL string literal
			sb.append(strIdentifier.replace("'", "''"));
			sb.append('\'');
			whereList.add(sb.toString());
			sb.setLength(0);
		}
		if (genTypes.size() != 0) {
			// One value uses "="; several use IN, where each value is followed by a comma and the
			// last comma is overwritten with ')'. For [WIRED, BLE], "eType IN (0,4," becomes
			// "eType IN (0,4)".
			if (genTypes.size() == 1) {
				sb.append("TGenerator.");
				sb.append("eType");
				sb.append('=');
				sb.append(genTypes.get(0).value());
			} else {
				sb.append("TGenerator.");
				sb.append("eType");
				sb.append(" IN (");
				for (GenType g : genTypes) {
					sb.append(g.value());
					sb.append(',');
				}
				sb.setCharAt(sb.length()-1, ')');
			}
			whereList.add(sb.toString());
			sb.setLength(0);
		}
		// Channel types follow the same rule as types, e.g. [BLE, LOCAL_WIRED] gives
		// "TGenerator.eChannelType IN (3,4)".
		if (genChannelTypes.size() != 0) {
			if (genChannelTypes.size() == 1) {
				sb.append("TGenerator.");
				sb.append("eChannelType");
				sb.append('=');
				sb.append(genChannelTypes.get(0).value());
			} else {
				sb.append("TGenerator.");
				sb.append("eChannelType");
				sb.append(" IN (");
				for (GenChannelType g : genChannelTypes) {
					sb.append(g.value());
					sb.append(',');
				}
				sb.setCharAt(sb.length()-1, ')');
			}
			whereList.add(sb.toString());
			sb.setLength(0);
		}
		if (nFlags == GenFetch.NOT_INVALID) {
			sb.append("TGenerator.");
			sb.append("bInvalid");
			sb.append('=');
			sb.append("0");
			whereList.add(sb.toString());
			sb.setLength(0);
		}	
		// Extra conditions are added verbatim, so each must be a complete SQL fragment with any
		// quoting already done.
		if (extraWhere != null) for (String ew : extraWhere) {
			whereList.add(ew);
		}
		if (bDescending) {
			ascDesc = "DESC";
		} else {
			ascDesc = "ASC";
		}
		// Every filter block reset sb to empty, so it is reused here to build the ORDER BY and
		// LIMIT suffix.
		if (sortType != GenSort.UNDEFINED) {
			sb.append("ORDER BY ");
			switch (sortType) {
			case NAME:
			{
				sb.append("TGenerator."); sb.append("szGeneratorName");
				sb.append(' '); sb.append(ascDesc);
				sb.append(',');
				// NAME sorts by name, then priority, then _id. The CASE maps a nonzero
				// nUserPriority p to p+20000 and zero or NULL to 40001. In ascending order, rows
				// without a priority therefore follow those with a priority of up to 20000:
				// priority 5 becomes 20005, priority 0 becomes 40001.
				sb.append("case when TGenerator.").append("nUserPriority");
				sb.append(" then TGenerator.").append("nUserPriority");
				sb.append("+20000");
				sb.append(" else 20001+20000 end");
				sb.append(' '); sb.append(ascDesc);				
				sb.append(',');
				sb.append("TGenerator.").append("_id"); 
				sb.append(' '); sb.append(ascDesc);
			}
			break;
			
			case IDENTIFIER:
			{
				sb.append("TGenerator."); sb.append("szIdentifier");
				sb.append(' '); sb.append(ascDesc);
			}
			break;
			
			case PRIORITY:
			{
				// Priority comes first, using the same CASE, with name and then identifier
				// breaking ties, all in one direction.
				sb.append("case when TGenerator.").append("nUserPriority");
				sb.append(" then TGenerator.").append("nUserPriority");
				sb.append("+20000");
				sb.append(" else 20001+20000 end");
				sb.append(' '); sb.append(ascDesc);				
				sb.append(",TGenerator.").append("szGeneratorName"); 
				sb.append(' '); sb.append(ascDesc);
				sb.append(",TGenerator.").append("szIdentifier");
				sb.append(' '); sb.append(ascDesc);
			}
			break;
			
			case CREATE_TIME:
			{
				sb.append("TGenerator.").append("tCreateTime"); 
				sb.append(' '); sb.append(ascDesc);	
				// _id orders generators that share a create time.
				sb.append(",TGenerator.").append("_id");
				sb.append(' '); sb.append(ascDesc);
			}
			break;
			
			case SYNC_TIME:
			{
				sb.append("TGenerator."); sb.append("tLastSyncTime");
				sb.append(' '); sb.append(ascDesc);
			}
			break;

			// Every GenSort constant either has a case above or is UNDEFINED, which is excluded
			// earlier, so this is reached only by a constant added without a case.
			default:
			{
				// illegal argument
				throw new IllegalArgumentException();
			}
			}
			// The trailing space keeps ORDER BY text apart from a LIMIT that follows.
			sb.append(' ');
		}	
		// Example: CREATE_TIME, descending, limit 1 gives "ORDER BY TGenerator.tCreateTime
		// DESC,TGenerator._id DESC LIMIT 1".
		if (limit != 0) {
			sb.append("LIMIT ");
			sb.append(limit);
		}
		
		GenQuery query = new GenQuery();
		query.setColumns(Generator.db_columns_());
		query.setTables("TGenerator");
		query.setJoinMap(Generator.db_join_map_());
		query.setWhere(whereList);
		query.setSuffixStr(sb.toString());
		
		// No bind arguments are passed, so every value must already be written into the SQL text.
		Cursor c = db.rawQuery(query.sql(), null);
		// The cursor is returned open, and the caller must close it.
		cursorRet = new GeneratorCursor(c);
		return cursorRet;
	}

	public GeneratorCursor getGenerators(ArrayList<GenType> genTypes,
                                         ArrayList<GenChannelType> genChannelTypes,
                                         long _id,
                                         String strIdentifier,
                                         GenFetch nFlags,
                                         GenSort sortType,
                                         boolean bDescending,
                                         int limit) {
		return getGenerators(genTypes, genChannelTypes, _id, strIdentifier, nFlags, sortType, bDescending, limit, null);
	}

	public GeneratorCursor getGenerators(ArrayList<GenType> genTypes,
                                         ArrayList<GenChannelType> genChannelTypes,
                                         long _id,
                                         String strIdentifier,
                                         GenFetch nFlags,
                                         GenSort sortType,
                                         boolean bDescending) {
		return getGenerators(genTypes, genChannelTypes, _id, strIdentifier, nFlags, sortType, bDescending, 0, null);
	}

	
	public GeneratorCursor getGenerators(ArrayList<GenType> genTypes,
                                         ArrayList<GenChannelType> genChannelTypes,
                                         long _id,
                                         String strIdentifier,
                                         GenFetch nFlags,
                                         GenSort sortType) {
		return getGenerators(genTypes, genChannelTypes, _id, strIdentifier, nFlags, sortType, false, 0, null);
	}

	GeneratorCursor getGenerators(ArrayList<GenType> genTypes,
                                  ArrayList<GenChannelType> genChannelTypes,
                                  long _id,
                                  String strIdentifier,
                                  GenFetch nFlags) {
		return getGenerators(genTypes, genChannelTypes, _id, strIdentifier, nFlags, GenSort.NONE, false, 0, null);
	}

	/**
	 * Leaving out nFlags defaults to NOT_INVALID, so this overload and the shorter ones skip
	 * invalid generators.
	 */
	GeneratorCursor getGenerators(ArrayList<GenType> genTypes,
                                  ArrayList<GenChannelType> genChannelTypes,
                                  long _id, String strIdentifier) {
		return getGenerators(genTypes, genChannelTypes, _id, strIdentifier, GenFetch.NOT_INVALID, GenSort.NONE, false, 0, null);
	}

	public GeneratorCursor getGenerators(ArrayList<GenType> genTypes, ArrayList<GenChannelType> genChannelTypes) {
		return getGenerators(genTypes, genChannelTypes, 0, null);
	}

	public GeneratorCursor getGenerators(ArrayList<GenType> genTypes) {
		return getGenerators(genTypes, null, 0, null);
	}

	public Generator getGeneratorById(long id) {
		// ALL lets an invalid generator still be found by id; the result is null when no row
		// matches, and the cursor is closed before returning.
		GeneratorCursor c = getGenerators(null, null, id, null, GenFetch.ALL);
		Generator g = c.first(); c.close(); 
		return g;
	}

	public Generator getGeneratorByIdentifier(String identifier) {
		// Only non-invalid rows match, and no sort is applied, so if several rows share the
		// identifier the one returned depends on the database.
		GeneratorCursor c = getGenerators(null, null, 0, identifier);
		Generator g = c.first(); c.close(); 
		return g;
	}

	/**
	 * Walks the non-invalid rows with this identifier and returns the first whose hwPlatformId
	 * equals the argument, or null; finally closes the cursor even on an early return.
	 */
	public Generator getGeneratorByIdentifierHwPlatformId(String identifier, int hwPlatformId) {
		GeneratorCursor c = getGenerators(null, null, 0, identifier);
		try {
			for ( boolean bMore = c.moveToFirst() ; bMore ; bMore = c.moveToNext() ) {
				Generator g = c.generator();
				if( hwPlatformId == g.hwPlatformId() ) {
					return g;
				}
			}
		} finally {
			c.close();
		}
		return null;
	}

	/**
	 * Invalid rows are included, but the identifier match is narrowed to nStorageUUID equal to
	 * fsUuid.
	 */
	public Generator getGeneratorByIdentifierIncludeInvalid(String identifier, int fsUuid) {
		ArrayList<String> extraWhere = new ArrayList<String>();
		extraWhere.add("nStorageUUID" + "=" + fsUuid);
		GeneratorCursor c = getGenerators(null, null, 0, identifier, GenFetch.ALL, GenSort.NONE, false, 0, extraWhere);
		Generator g = c.first(); c.close(); 
		return g;
	}

	/**
	 * Matches serial and platform, plus brand and model unless they are -1. Sorting by create time
	 * descending returns the newest match, with _id breaking ties. fsuuid is not used.
	 */
	public Generator getGeneratorByIdentity(GeneratorIdentity iden) {
		Generator g = null;
		ArrayList<String> where = new ArrayList<String>();
		where.add("TGenerator.nPlatformId" + "=" + iden.hwPlatformId);
		if( iden.brandId != -1 )
			where.add("TGenerator.nProdConfig" + "=" + iden.brandId);
		if( iden.modelId != -1 )
			where.add("TGenerator.nProdOtherInfo" + "=" + iden.modelId);
		GeneratorCursor c = getGenerators(null, null, 0, iden.serial, GenFetch.ALL, GenSort.CREATE_TIME, true, 0, where);
		if( c != null ) {
			g = c.first(); 
			c.close();
		}
		return g;
	}

	/**
	 * Returns the first non-invalid generator of the type, with no ordering, or null.
	 */
	public Generator getFirstOfType(GenType type) {
		ArrayList<GenType> genTypes = new ArrayList<GenType>();
		genTypes.add(type);
		return getGenerators(genTypes).first();
	}

	/**
	 * genTypes must be non-null because size() is called on it. An empty list counts all
	 * non-invalid rows, and [BLE] adds "AND eType IN (4)".
	 */
	public int generatorCount(ArrayList<GenType> genTypes) {
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT count(_id) FROM "); sb.append("TGenerator");
		sb.append(" WHERE "); sb.append("bInvalid=0");
		if (genTypes.size() != 0) {
			sb.append(" AND "); sb.append("eType IN (");
			for (GenType g : genTypes) {
				sb.append(g.value());
				sb.append(',');
			}
			sb.setCharAt(sb.length()-1, ')');
		}
		return db.intForQuery(sb.toString());
	}

	/**
	 * Returns the row id, or 0 when g is null, fails validation or a write step fails. Only a
	 * successful path calls setTransactionSuccessful before the transaction ends.
	 */
	public long upsertGenerator(Generator g) {
		long ret = 0, _id;
		long _locId, _blobId;
		boolean success;
		
		if (g == null)
			return 0;
		db.beginTransaction();
		boolean failOut = false;
		// A BLE generator without a MAC address is only logged, not rejected.
		if(g.type() == GenType.BLE){
			if(g.bleMacAddress() == null || g.bleMacAddress().length() == 0){
				Log.w(kMe, "Upserting a generator with no mac address -- from cross-platform import?");
			}
		}			
		// A generator that is not ok(), has an empty serial or has a negative lastRecordId is
		// rejected; the transaction ends without being marked successful.
		if (!g.ok())
			failOut = true;
		if (g.serial().length() == 0)
			failOut = true;
		if (g.lastRecordId() < 0)
			failOut = true;
		if (failOut) {
			db.endTransaction();
			return 0;
		}
		// A result of 0 is taken as "no row with this id", which sends g down the insert branch.
		_id = (long)db.intForQuery(g.getTableName(), "_id",
				"_id" + "=?",
				new String []{String.valueOf(g.dbid())});
		if (_id != 0) {
			ret = _id;
			Log.w(kMe, "Upserting, have an id: " + _id);
			success = true;
			// Each step runs only if the previous ones succeeded. The location upsert must give a
			// nonzero id and the update must change at least one row; the blob is then upserted
			// under g's existing blobId.
			long locId = Util.upsertLocation(db, g.location());
			success = success && (locId != 0);
			Log.w(kMe, "Upserting, upserted the location? " + success);
			if (success) g.setLocationId(locId);
			success = success && (db.update(g.getTableName(), g.getContentValues(), 
					g.getWhereString(), g.getWhereArgs())!=0);
			Log.w(kMe, "Upserting, updated the generator? " + success);
			if (success) Util.upsertBlob(db, g.blobId, g.userData());
			if (success)
				db.setTransactionSuccessful();
			else
				ret = 0;
		}
		else {
			_blobId = 0;
			// The location is stored first, then the blob with id 0. The insert runs if the blob
			// got an id or there is no user data. The user id 1 written to the row is mirrored on
			// g by setUserId(1).
			_locId = Util.upsertLocation(db, g.location());
			Log.d("BKC DEBUG", "upsertGenerator -> insert: _locId = " + _locId);
			if (_locId != 0) {
				_blobId = Util.upsertBlob(db, _blobId, g.userData());
				Log.d("BKC DEBUG", "upsertGenerator -> insert: _blobId = " + _blobId);
				if ((_blobId != 0) || (g.userData() == null) || (g.userData().length == 0 )) {
					ret = db.insert(g.getTableName(), null, g.getContentValues(1, _locId, _blobId));
					Log.d("BKC DEBUG", "upsertGenerator -> insert: ret = " + ret);
					// g takes its new ids only when the insert returned a nonzero id.
					if (ret != 0) {
						g.setId(ret);
						g.setUserId(1);
						g.setLocationId(_locId);
						g.setBlobId(_blobId);
						db.setTransactionSuccessful();
					}
				}
			}
		}
		// Both branches end the transaction here, and the generator is noted for export even when
		// ret is 0.
		db.endTransaction();
		DUExport.noteModifiedGenerator(g);	
		return ret;	
	}

	public boolean deleteGenerator(Generator g) {
		// The blob removal and the rewrite of the copy share one outer transaction. g's blobId is
		// read before anything is cleared, and g itself is cleared only when the upsert returns a
		// nonzero id.
		Generator genTemp = new Generator(g);
		boolean success = true;

		db.beginTransaction();

		if (g.blobId != 0) {
			Util.deleteBlob(db, g.blobId);
		}
		// the copy is marked deleted and written back over the stored row
		genTemp.setAsDeleted();

		success = success && (upsertGenerator(genTemp) != 0);

		if (success) {
			g.clear();
			db.setTransactionSuccessful();
		}
		db.endTransaction();
		DUExport.noteModifiedGenerator(g);
		return success;
	}

	public int nextAutoNameNumber() {
		return Util.nextAutoNameNumber(db, "TGenerator", "nAutoName");
	}

	public int nextLowestPriority() {
		// Gives one more than the largest nUserPriority among non-invalid rows whose nFlags bit 2
		// is clear; priorities 3 and 7 give 8.
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT max("); sb.append("nUserPriority");
		sb.append(") FROM "); sb.append("TGenerator");
		sb.append(" WHERE "); sb.append("bInvalid");
		sb.append("=0 AND ("); sb.append("nFlags");
		sb.append(" & ");
		sb.append(2);
		sb.append(") = 0");
		return db.intForQuery(sb.toString()) + 1;
	}

	/**
	 * id 0 gives UNDEFINED without a query; a stored code that no constant carries gives null from
	 * fromValue.
	 */
	public GenType genTypeOfId(long id) {
		GenType ret = GenType.UNDEFINED;
		if (id != 0) {
			int i = db.intForQuery("TGenerator", "eType",
					"_id" + "=?",
					new String [] {String.valueOf(id)});
			ret = GenType.fromValue(i);
		}
		return ret;
	}

	public int[] getGeneratorUpdateTimes(int startTimeSec, int endTimeSec) {
		return getGeneratorUpdateTimes(startTimeSec, endTimeSec, 0);
	}

	/**
	 * Returns TGeneratorVersion.tUpdateTime values in the inclusive BETWEEN range, ascending.
	 * genId 0 means all generators; otherwise the _generatorId condition is put in front and its
	 * argument first, keeping placeholders and arguments aligned.
	 */
	public int[] getGeneratorUpdateTimes(int startTimeSec, int endTimeSec, long genId) {
    	String[] column = {"tUpdateTime"};
    	String where = "tUpdateTime BETWEEN ? AND ?";
    	String [] whereArgs;
    	if (genId != 0) {
    		where = "_generatorId=? AND " + where;
    		whereArgs = new String [] {String.valueOf(genId), 
					String.valueOf(startTimeSec),
					String.valueOf(endTimeSec)};
    	} else {
    		whereArgs = new String [] {String.valueOf(startTimeSec),
			    String.valueOf(endTimeSec)};
    	}
    	String orderBy = "tUpdateTime ASC";
    	int [] ret;
    	Cursor c = db.query("TGeneratorVersion", column, where, whereArgs, null, 
			    null, orderBy);
		// A null cursor gives a null array rather than an empty one, so callers must handle both.
		if ( c == null ) {
			Log.d( "BKC DEBUG", "WTF: Got null cursor" );
			ret = null;
		} else {
			int retCount = c.getCount();
			ret = new int [retCount];
			// The cursor starts before the first row, so the i-th moveToNext lands on row i.
			for (int i = 0; i < retCount; i++) {
				c.moveToNext();
				ret[i] = c.getInt(0);
			}
		}
    	return ret;
    }

	
};
