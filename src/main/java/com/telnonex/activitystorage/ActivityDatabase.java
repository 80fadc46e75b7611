/*
 * Wraps one SQLiteDatabase and forwards each platform call to it unchanged, so package code works
 * through this class rather than the raw handle. On top of the forwarders sit single-value
 * helpers. Each runs a query (through query with a limit of "1", or through rawQuery), moves to
 * the first row and reads column 0 as a boolean, double, long, int, blob or string. Each returns a
 * fixed default when no row comes back and closes its cursor before returning.
 * numericArrayForQuery reads several columns of the first row into a caller-supplied array, and
 * getCompiledStatement hands out statements tied to this wrapper while the database is open.
 */
package com.telnonex.activitystorage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteStatement;
import android.database.sqlite.SQLiteTransactionListener;
import android.os.CancellationSignal;
import android.util.Log;
import android.util.Pair;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ActivityDatabase {

	/**
	 * Log tag used by the constructor and by numericArrayForQuery.
	 */
	private static final String kMe = "ActivityDatabase";
	/**
	 * The wrapped database, which holds all of this class's state; every method reads or changes
	 * it directly, and close() closes this same handle, so getCompiledStatement stops returning
	 * statements once isOpen() reports false.
	 */
	private final SQLiteDatabase hostDatabase;
	
	/**
	 * Package-private, so only code in this package can wrap a database; the handle is stored as
	 * given and its path is read only for the debug log.
	 */
	ActivityDatabase(SQLiteDatabase sqlDatabase) {
		Log.d(kMe, "CONSTRUCTOR(sqlDatabase): sqlDatabase = " + sqlDatabase);
		hostDatabase = sqlDatabase;
		String hostDbFile = sqlDatabase.getPath();
		Log.d(kMe, "CONSTRUCTOR(sqlDatabase): hostDbFile = " + hostDbFile);
	}

	/**
	 * Transactions follow the platform pattern: begin, do the work, call setTransactionSuccessful,
	 * then call endTransaction in a finally block; without setTransactionSuccessful the work is
	 * rolled back at endTransaction.
	 */
	public void beginTransaction() {
		hostDatabase.beginTransaction();
	}
	
	public void beginTransactionNonExclusive() {
		hostDatabase.beginTransactionNonExclusive();
	}
	
	public void beginTransactionWithListener(SQLiteTransactionListener transactionListener) {
		hostDatabase.beginTransactionWithListener(transactionListener);
	}
	
	public void beginTransactionWithListenerNonExclusive(SQLiteTransactionListener transactionListener) {
		hostDatabase.beginTransactionWithListenerNonExclusive(transactionListener);
	}

	/**
	 * Returns the platform statement directly; getCompiledStatement is the package's route to an
	 * ActivityDBStatement instead.
	 */
	public SQLiteStatement compileStatement(String sql) {
		return hostDatabase.compileStatement(sql);
	}

	public int delete(String table, String whereClause, String[] whereArgs) {
		return hostDatabase.delete(table, whereClause, whereArgs);
	}

	public void disableWriteAheadLogging() {
		hostDatabase.disableWriteAheadLogging();
	}
	
	public boolean enableWriteAheadLogging() {
		return hostDatabase.enableWriteAheadLogging();
	}
	
	public void endTransaction() {
		hostDatabase.endTransaction();
	}

	public void execSQL(String sql) {
		hostDatabase.execSQL(sql);
	}
	
	public void execSQL(String sql, Object[] bindArgs) {
		hostDatabase.execSQL(sql, bindArgs);
	}
	
	public List<Pair<String, String>> getAttachedDbs() {
		return hostDatabase.getAttachedDbs();
	}
	
	public long getMaximumSize() {
		return hostDatabase.getMaximumSize();
	}

	public long getPageSize() {
		return hostDatabase.getPageSize();
	}
	
	public final String getPath() {
		return hostDatabase.getPath();
	}

	public Map<String, String> getSyncedTables() {
		return hostDatabase.getSyncedTables();
	}
	
	public int getVersion() {
		return hostDatabase.getVersion();
	}
	
	public boolean inTransaction() {
		return hostDatabase.inTransaction();
	}

	/**
	 * Returns the new row ID, or -1 on error, whereas insertOrThrow raises an SQLException
	 * instead.
	 */
	public long insert(String table, String nullColumnHack,
			ContentValues values) {
		return hostDatabase.insert(table, nullColumnHack, values);
	}
	
	public long insertOrThrow(String table, String nullColumnHack,
			ContentValues values) {
		return hostDatabase.insertOrThrow(table, nullColumnHack, values);
	}
	
	/**
	 * conflictAlgorithm takes one of SQLiteDatabase's CONFLICT_ constants, which picks what
	 * happens when a constraint is violated.
	 */
	public long insertWithOnConflict(String table, String nullColumnHack,
			ContentValues initialValues, int conflictAlgorithm) {
		return hostDatabase.insertWithOnConflict(table, nullColumnHack, 
				initialValues, conflictAlgorithm);
	}
	
	public boolean isDatabaseIntegrityOk() {
		return hostDatabase.isDatabaseIntegrityOk();
	}
	
	public boolean isDbLockedByCurrentThread() {
		return hostDatabase.isDbLockedByCurrentThread();
	}
	
	public boolean isDbLockedByOtherThreads() {
		return hostDatabase.isDbLockedByOtherThreads();
	}
	
	public boolean isOpen() {
		return hostDatabase.isOpen();
	}
	
	public boolean isReadOnly() {
		return hostDatabase.isReadOnly();
	}
	
	public boolean isWriteAheadLoggingEnabled() {
		return hostDatabase.isWriteAheadLoggingEnabled();
	}
	
	public void markTableSyncable(String table, String foreignKey,
			String updateTable) {
		hostDatabase.markTableSyncable(table, foreignKey, updateTable);
	}
	
	public void markTableSyncable(String table, String deletedTable) {
		hostDatabase.markTableSyncable(table, deletedTable);
	}
	
	public boolean needUpgrade(int newVersion) {
		return hostDatabase.needUpgrade(newVersion);
	}
	
	/**
	 * The query overloads differ only in which optional clauses they pass; limit is a string such
	 * as "1" and is applied after ordering.
	 */
	public Cursor query(String table, String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having,
			String orderBy, String limit) {
		return hostDatabase.query(table, columns, selection, selectionArgs, 
				groupBy, having, orderBy, limit);
	}

	public Cursor query(boolean distinct, String table, String[] columns,
			String selection, String[] selectionArgs, String groupBy,
			String having, String orderBy, String limit,
			CancellationSignal cancellationSignal) {
		return hostDatabase.query(distinct, table, columns, selection, 
				selectionArgs, groupBy, having, orderBy, limit, 
				cancellationSignal);
	}
	
	public Cursor query(String table, String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having,
			String orderBy) {
		return hostDatabase.query(table, columns, selection, selectionArgs, 
				groupBy, having, orderBy);
	}
	
	public Cursor query(boolean distinct, String table, String[] columns,
			String selection, String[] selectionArgs, String groupBy,
			String having, String orderBy, String limit) {
		return hostDatabase.query(distinct, table, columns, selection, 
				selectionArgs, groupBy, having, orderBy, limit);
	}

	public Cursor queryWithFactory(CursorFactory cursorFactory,
			boolean distinct, String table, String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having,
			String orderBy, String limit, CancellationSignal cancellationSignal) {
		return hostDatabase.queryWithFactory(cursorFactory, distinct, table, 
				columns, selection, selectionArgs, groupBy, having, orderBy, 
				limit, cancellationSignal);
	}
	
	public Cursor queryWithFactory(CursorFactory cursorFactory,
			boolean distinct, String table, String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having,
			String orderBy, String limit) {
		return hostDatabase.queryWithFactory(cursorFactory, distinct, table, 
				columns, selection, selectionArgs, groupBy, having, orderBy, 
				limit);
	}
	
	public Cursor rawQuery(String sql, String[] selectionArgs,
			CancellationSignal cancellationSignal) {
		return hostDatabase.rawQuery(sql, selectionArgs, cancellationSignal);
	}
	
	public Cursor rawQuery(String sql, String[] selectionArgs) {
		return hostDatabase.rawQuery(sql, selectionArgs);
	}

	public Cursor rawQueryWithFactory(CursorFactory cursorFactory, String sql,
			String[] selectionArgs, String editTable) {
		return hostDatabase.rawQueryWithFactory(cursorFactory, sql, 
				selectionArgs, editTable);
	}
	
	public Cursor rawQueryWithFactory(CursorFactory cursorFactory, String sql,
			String[] selectionArgs, String editTable,
			CancellationSignal cancelationSignal) {
		return hostDatabase.rawQueryWithFactory(cursorFactory, sql, 
				selectionArgs, editTable, cancelationSignal);
	}
	
	/**
	 * Replace deletes any row that clashes on a unique key and then inserts the new values,
	 * returning the row ID or -1.
	 */
	public long replace(String table, String nullColumnHack,
			ContentValues initialValues) {
		return hostDatabase.replace(table, nullColumnHack, initialValues);
	}
	
	public long replaceOrThrow(String table, String nullColumnHack,
			ContentValues initialValues) {
		return hostDatabase.replaceOrThrow(table, nullColumnHack, 
				initialValues);
	}
	
	public void setForeignKeyConstraintsEnabled(boolean enable) {
		hostDatabase.setForeignKeyConstraintsEnabled(enable);
	}

	public void setLocale(Locale locale) {
		hostDatabase.setLocale(locale);
	}

	public void setLockingEnabled(boolean lockingEnabled) {
		hostDatabase.setLockingEnabled(lockingEnabled);
	}
	
	public void setMaxSqlCacheSize(int cacheSize) {
		hostDatabase.setMaxSqlCacheSize(cacheSize);
	}

	public long setMaximumSize(long numBytes) {
		return hostDatabase.setMaximumSize(numBytes);
	}

	public void setPageSize(long numBytes) {
		hostDatabase.setPageSize(numBytes);
	}

	/**
	 * Must be called inside a transaction before endTransaction for its changes to be committed.
	 */
	public void setTransactionSuccessful() {
		hostDatabase.setTransactionSuccessful();
	}

	public void setVersion(int version) {
		hostDatabase.setVersion(version);
	}
	
	@Override
	public String toString() {
		return hostDatabase.toString();
	}

	public int update(String table, ContentValues values, String whereClause,
			String[] whereArgs) {
		return hostDatabase.update(table, values, whereClause, whereArgs);
	}

	public int updateWithOnConflict(String table, ContentValues values,
			String whereClause, String[] whereArgs, int conflictAlgorithm) {
		return hostDatabase.updateWithOnConflict(table, values, whereClause, 
				whereArgs, conflictAlgorithm);
	}

	public boolean yieldIfContended() {
		return hostDatabase.yieldIfContended();
	}

	public boolean yieldIfContendedSafely(long sleepAfterYieldDelay) {
		return hostDatabase.yieldIfContendedSafely(sleepAfterYieldDelay);
	}

	public boolean yieldIfContendedSafely() {
		return hostDatabase.yieldIfContendedSafely();
	}

	public void close() {
		hostDatabase.close();
	}

	/**
	 * Shortcut with no GROUP BY, HAVING, ORDER BY or LIMIT, so the cursor holds all matching rows
	 * in whatever order SQLite returns them; the caller must close it.
	 */
	public Cursor query(String table, String[] columns, String selection,
			String[] selectionArgs) {
		return hostDatabase.query(table, columns, selection, selectionArgs, 
				null, null, null, null);
	}

	/**
	 * Passes null for nullColumnHack, so values needs at least one column for the insert to have
	 * something to write; the result is the row ID or -1, as with the insert above.
	 */
	public long insert(String table, ContentValues values) {
		return hostDatabase.insert(table, null, values);
	}




	/**
	 * Returns null when the database is not open, so callers must check the result before use;
	 * otherwise it builds a statement from this wrapper and the SQL text.
	 */
	ActivityDBStatement getCompiledStatement(String sql) {
		ActivityDBStatement stmt = null;
		if (isOpen()) {
			stmt = new ActivityDBStatement(this, sql);
		}
		return stmt;
	}
	
    /**
     * Reads column 0 of the first matching row as an int and maps nonzero to true, so a stored 2
     * or -1 gives true and 0 gives false; no row, or a null cursor, also gives false.
     */
    boolean 
    boolForQuery(String table, String column, String where, String[] whereArgs) 
    {
        boolean ret = false;
        Cursor cursor = hostDatabase.query(table, 
        		new String[]{column}, where, whereArgs, 
        		null, null, null, "1"); // We use "1" just to make sure we get one row only.
        if (cursor != null) {
        	if (cursor.moveToFirst()) {
        		ret = (cursor.getInt(0) != 0);
        	}
        	else 
        		ret = false;
        }
        if (cursor != null) {
        	cursor.close();
        }
        return ret;
    }
    
    /**
     * Single-column form; wraps the column name in a one-element array and delegates.
     */
    public double 
    doubleForQuery(String table, String column, String where, String[] whereArgs) 
    {
    	return doubleForQuery(table, new String[]{column}, where, whereArgs);
    }
    
    /**
     * Only column 0 of the first row is read, and any further columns are fetched but ignored. No
     * row gives NaN, which callers must test with Double.isNaN because NaN == NaN is false.
     */
    double 
    doubleForQuery(String table, String[] columns, String where, String[] whereArgs) 
    {
        double ret = Double.NaN;
        Cursor cursor = hostDatabase.query(table, 
        		columns, where, whereArgs, 
        		null, null, null, "1"); // We use "1" just to make sure we get one row only.
        if (cursor != null) {
        	if (cursor.moveToFirst()) {
        		ret = cursor.getDouble(0);
        	}
        	else 
        		ret = Double.NaN;
        }
        if (cursor != null) {
        	cursor.close();
        }
        return ret;
    }
    
    /**
     * Shortcut with no bind arguments, for SQL that has no ? placeholders.
     */
    public double 
    doubleForQuery(String sql) 
    {
    	return doubleForQuery(sql, (String[])null);
    }
    
    /**
     * Unlike the table forms, rawQuery adds no LIMIT, so the SQL decides how many rows the result
     * holds while only the first row's first column is read. For example, "SELECT x FROM t ORDER
     * BY x DESC" gives the largest x, and an empty result gives NaN.
     */
    double 
    doubleForQuery(String sql, String[] whereArgs) 
    {
    	double ret = Double.NaN;
    	Cursor cursor = hostDatabase.rawQuery(sql, whereArgs);
    	if (cursor != null) {
        	if (cursor.moveToFirst()) {
        		ret = cursor.getDouble(0);
        	}
        	else 
        		ret = Double.NaN;
    	}
		if (cursor != null) {
			cursor.close();
		}

    	return ret;
    }
    
    public long 
    longForQuery(String table, String column, String where, String[] whereArgs) 
    {
    	return longForQuery(table, new String[]{column}, where, whereArgs);
    }
    
    /**
     * Returns 0 both for a stored zero and for no matching row, so the result alone does not show
     * whether a row matched.
     */
    public long 
    longForQuery(String table, String[] columns, String where, String[] whereArgs) 
    {
        long ret = 0;
        Cursor cursor = hostDatabase.query(table, 
        		columns, where, whereArgs, 
        		null, null, null, "1"); // We use "1" just to make sure we get one row only.
        if (cursor != null) {
        	if (cursor.moveToFirst()) {
        		ret = cursor.getLong(0);
        	}
        	else 
        		ret = 0;
        }
        if (cursor != null) {
        	cursor.close();
        }
        return ret;
    }
    
    public long 
    longForQuery(String sql) 
    {
        return longForQuery(sql, (String[])null);
    }
    
    /**
     * Raw-SQL form. For example, "SELECT COUNT(*) FROM t WHERE a=?" with {"5"} returns the number
     * of rows whose a equals 5, because COUNT always yields one row.
     */
    public long 
    longForQuery(String sql, String[] whereArgs) 
    {
    	long ret = 0;
    	Cursor cursor = hostDatabase.rawQuery(sql, whereArgs);
    	if (cursor != null) {
        	if (cursor.moveToFirst()) {
        		ret = cursor.getLong(0);
        	}
        	else 
        		ret = 0;
    	}
		if (cursor != null) {
			cursor.close();
		}
    	return ret;
    }
    
    public int 
    intForQuery(String table, String column, String where, String[] whereArgs) 
    {
    	return intForQuery(table, new String[]{column}, where, whereArgs);
    }
    
    /**
     * Same pattern as longForQuery, but it reads column 0 through getInt and gives 0 when no row
     * matches.
     */
    int 
    intForQuery(String table, String[] columns, String where, String[] whereArgs) 
    {
        int ret = 0;
        Cursor cursor = hostDatabase.query(table, 
        		columns, where, whereArgs, 
        		null, null, null, "1"); // We use "1" just to make sure we get one row only.
        if (cursor != null) {
        	if (cursor.moveToFirst()) {
        		ret = cursor.getInt(0);
        	}
        	else 
        		ret = 0;
        }
        if (cursor != null) {
        	cursor.close();
        }
        return ret;
    }
    
    public int 
    intForQuery(String sql) 
    {
        return intForQuery(sql, (String[])null);
    }
    
    /**
     * Bind arguments fill the ? placeholders in order, and a null array means there are none.
     */
    public int 
    intForQuery(String sql, String[] whereArgs) 
    {
    	int ret = 0;
    	Cursor cursor = hostDatabase.rawQuery(sql, whereArgs);
    	if (cursor != null) {
        	if (cursor.moveToFirst()) {
        		ret = cursor.getInt(0);
        	}
        	else 
        		ret = 0;
    	}
		if (cursor != null) {
			cursor.close();
		}
    	return ret;
    }
    
    
    
    /**
     * Special method for table's rows of type blob
     * @param table
     * @param column
     * @param where
     * @param whereArgs
     * @return the blob from the column
     */
    public byte[] 
    blobForQuery(String table, String column, String where, String[] whereArgs) 
    {
        return blobForQuery(table, new String[]{column}, where, whereArgs);
    }
    
    /**
     * Returns null when no row matches.
     */
    byte[] 
    blobForQuery(String table, String[] columns, String where, String[] whereArgs) 
    {
        byte[] ret = null;
        Cursor cursor = hostDatabase.query(table, 
        		columns, where, whereArgs, 
        		null, null, null, "1"); // We use "1" just to make sure we get one row only.
        if (cursor != null) {
        	if (cursor.moveToFirst()) {
        		ret = cursor.getBlob(0);
        	}
        	else 
        		ret = null;
        }
        if (cursor != null) {
        	cursor.close();
        }
        return ret;
    }
    
    public byte[] 
    blobForQuery(String sql) 
    {
        return blobForQuery(sql, (String[])null);
    }
    
    /**
     * Raw-SQL blob form, reading column 0 of the first row, or null when the result is empty.
     */
    byte[] 
    blobForQuery(String sql, String[] whereArgs) 
    {
    	byte[] ret = null;
    	Cursor cursor = hostDatabase.rawQuery(sql, whereArgs);
    	if (cursor != null) {
        	if (cursor.moveToFirst()) {
        		ret = cursor.getBlob(0);
        	}
        	else 
        		ret = null;
    	}
		if (cursor != null) {
			cursor.close();
		}
    	return ret;
    }
    
    public String 
    stringForQuery(String table, String column, String where, String[] whereArgs) 
    {
        return stringForQuery(table, new String[]{column}, where, whereArgs);
    }

    String 
    stringForQuery(String table, String[] columns, String where, String[] whereArgs) 
    {
        String ret = null;
        Cursor cursor = hostDatabase.query(table, 
        		columns, where, whereArgs, 
        		null, null, null, "1"); // We use "1" just to make sure we get one row only.
        if (cursor != null) {
        	if (cursor.moveToFirst()) {
        		ret = cursor.getString(0);
        	}
        	else 
        		ret = null;
        }
        if (cursor != null) {
        	cursor.close();
        }
        return ret;
    }
    
    /**
     * orderBy is applied before the one-row limit, so it picks which matching row supplies the
     * string: with "t DESC" the row with the largest t wins; without it, the row is whichever
     * SQLite returns first.
     */
    public String 
    stringForQuery(String table, String column, String where, String[] whereArgs, String orderBy) 
    {
        String ret = null;
        Cursor cursor = hostDatabase.query(table, 
        		new String[]{column}, where, whereArgs, 
        		null, null, orderBy, "1"); // We use "1" just to make sure we get one row only.
        if (cursor != null) {
        	if (cursor.moveToFirst()) {
        		ret = cursor.getString(0);
        	}
        	else 
        		ret = null;
        }
        if (cursor != null) {
        	cursor.close();
        }
        return ret;
    }
    
    public String 
    stringForQuery(String sql) 
    {
        return stringForQuery(sql, (String[])null);
    }
    
    /**
     * Raw-SQL string form; gives null when the result has no rows.
     */
    String 
    stringForQuery(String sql, String[] whereArgs) 
    {
    	String ret = null;
    	Cursor cursor = hostDatabase.rawQuery(sql, whereArgs);
    	if (cursor != null) {
        	if (cursor.moveToFirst()) {
        		ret = cursor.getString(0);
        	}
        	else 
        		ret = null;
    	}
		if (cursor != null) {
			cursor.close();
		}
    	return ret;
    }

    /**
     * Fills result[i] from column i of the first row, so result.length sets how many columns are
     * read: for "SELECT a, b, c FROM t" and a three-element array, result becomes {a, b, c}. When
     * no row comes back, the array is left untouched. Any exception is logged and not rethrown, so
     * entries written before it keep their new values and later ones keep their old ones;
     * pre-filling result with a recognisable default shows what was set.
     */
    public void
    numericArrayForQuery(String sql, String[] args, double[] result) {
		final String M = "numericArrayForQuery";
		Cursor cursor = null;
		try {
			cursor = hostDatabase.rawQuery(sql, args);
			if (cursor.moveToFirst()) {
				for (int i = 0; i < result.length; i++) {
					result[i] = cursor.getDouble(i);
				}
			}
		} catch (Exception e) {
			Log.d(kMe, M + ": EXCEPTION!", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
    }

}
