/*
 * Wraps one compiled SQLiteStatement from ActivityDatabase behind an ok flag, set when compilation
 * yields a statement. Queries turn SQLiteDoneException, which signals no result row, into sentinel
 * returns: -1, null or 0. close() clears ok and drops the statement, so only the ok-checking
 * methods stay usable afterwards.
 */
package com.telnonex.activitystorage;

import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteStatement;
import android.os.Build;
import android.util.Log;

class ActivityDBStatement {
	private final static String kMe= "ActivityDBStatement";
    private SQLiteStatement statement;
    private ActivityDatabase activityDB; // only used before API11
	private boolean ok;
	
	ActivityDBStatement(ActivityDatabase database, String sqlStatement) {
		this(database, sqlStatement, null);
	}
	
	/**
	 * The public constructor passes null args, so bindArgs returns early and parameters stay
	 * unbound until bindArgs is called.
	 */
	private ActivityDBStatement(ActivityDatabase database, String sqlStatement, Object[] args) {
		Log.d(kMe, "ActivityDBStatement CONSTRUCTOR: database = " + database + 
				", sqlStatement = " + sqlStatement);
		printArgs(args);
		
		statement = database.compileStatement(sqlStatement);
		ok = statement != null;
		if (ok) {
            activityDB = database;
			bindArgs(args);
		}
		
		Log.d(kMe, "ActivityDBStatement CONSTRUCTOR: ok = " + ok);
	}
	
	/**
	 * Unlike simpleQueryForInt, these calls do not check ok, so they need an open statement; after
	 * close() statement is null.
	 */
	public void execute() {
		statement.execute();
	}
	
	public long executeInsert() {
		return statement.executeInsert();
	}

	// On API 11 and up, this is a single call.
	// Before that, the count of changed rows is read with SELECT changes()
	// inside a transaction.
	public int executeUpdateDelete() {
		if (Build.VERSION.SDK_INT >= 11) {
			return statement.executeUpdateDelete();
		} else {
			int ret;
			// SELECT changes() reports rows changed by the most recent completed statement on the
			// connection, so it is read right after execute inside one transaction.
			activityDB.beginTransaction();
			{
				statement.execute();
				ret = activityDB.intForQuery("SELECT changes()");
			}
			activityDB.setTransactionSuccessful();
			activityDB.endTransaction();
			return ret;	
		}
	}
	
	public long simpleQueryForLong() {
		// -1 means no row, which a caller cannot tell apart from a stored -1.
		long ret= -1;
		try {
			ret = statement.simpleQueryForLong();
		} catch (SQLiteDoneException e) {
			// proceed, ret stays -1
		}
		return ret;
	}
	
	public String simpleQueryForString() {
		String ret= null;
		try {
			ret = statement.simpleQueryForString();
		} catch (SQLiteDoneException e) {
			// proceed, ret stays null
		}
		return ret;
	}
	
	@Override
	public String toString() {
		return statement.toString();
	}

	void bindArgs(Object[] args) {
		if (! ok) return;
		if (args == null) return;
		
		// Clearing first stops values from an earlier bind from lingering; an argument of an
		// unhandled type, such as Boolean, is skipped and its parameter is left unbound.
		statement.clearBindings();
		int numArgs = args.length;
		for (int i = 0; i < numArgs; i++) {
			Object arg = args[i];
			if (arg == null) {
				statement.bindNull(i+1); // first arg is 1, not 0
			} else if (arg instanceof Long) {
				statement.bindLong(i+1, (Long) arg);

			} else if (arg instanceof Integer) {
				int v = (Integer) arg;
				statement.bindLong(i+1, v);

			} else if (arg instanceof Double) {
				statement.bindDouble(i+1, (Double) arg);
				
			} else if (arg instanceof String) {
				statement.bindString(i+1, arg.toString());
					
			} else if (arg instanceof byte[]) {
				statement.bindBlob(i+1, (byte[]) arg);

			} else if (arg instanceof Float) {
				statement.bindDouble(i+1, ((Float) arg));
			}
		}
	}
	
	int simpleQueryForInt() {
		return simpleQueryForInt(null);
	}
	
	/**
	 * 
	 * @param err is an array or null. 
	 * If it is not empty, err[0] will be set to true if the query succeeded and false otherwise.
	 */
	int simpleQueryForInt(boolean[] err) {
        Log.d(kMe, "simpleQueryForInt(): ok = " + ok);
		int ret = 0;
		boolean success = false;
		if (ok) {
			try {
                // The long is narrowed to int, keeping only the low 32 bits: 4294967297 becomes 1.
                ret = (int) statement.simpleQueryForLong();
                success = true;
			} catch (SQLiteDoneException e) {
				// proceed, ret stays 0
			}
		}

		// Only err[0] is written; an empty array is ignored like null.
		if (err != null && err.length != 0) {
            err[0] = success;
        }

        Log.d(kMe, "simpleQueryForInt(): returning result = " + ret +
                ", success = " + success);

        return ret;
	}
	
	boolean isOk() {
		return ok;
	}
	
	void close() {
		Log.d(kMe, "close()");
		// Guarded by ok, so a second close() does nothing.
		if (isOk()) {
			Log.d(kMe, "close(): closing");
			ok = false;
			statement.close();
			statement = null;
		}
	}

	private void printArgs(Object[] args) {
			if (args != null) {
			Log.d(kMe, "args.length: " + args.length);
				for(int i = 0; i < args.length; i++) {
					Log.d(kMe, "args[" + i + "] = " + args[i]);
				}
			} else {
			Log.d(kMe, "args are NULL");
			}			
	}
}
