/*
 * Models one row of the TRecordingHistogram table: a cadence and a step count, tied to a
 * recording. A row read by the SQL from select_sql_for_id is loaded through the Cursor
 * constructor. getTableName, getContentValues and the where pair supply what an insert or update
 * of this row needs.
 */
package com.telnonex.activitystorage;

import android.content.ContentValues;
import android.database.Cursor;

public class HistogramEntry
{
	private long id;
	long recordingId;
	private int cadence;
	private int steps;

	public HistogramEntry() {};
	public HistogramEntry(HistogramEntry rhs) { assign(rhs); }
	
	public HistogramEntry(int cadence, int stepCount) {
		this.cadence = cadence;
		this.steps = stepCount;
	}

	/**
	 * Reads the aliased column names that select_sql_for_id produces, so a cursor from any other
	 * query without those aliases will not find its columns here.
	 */
	public HistogramEntry(Cursor cursor)
	{
		this.id          = cursor.getLong( cursor.getColumnIndex("_id_H") );
		this.recordingId = cursor.getLong( cursor.getColumnIndex("_recordingId_H") );
		this.cadence     = cursor.getInt( cursor.getColumnIndex("nCadMs_H") );
		this.steps       = cursor.getInt( cursor.getColumnIndex("nStepCount_H") );
	}
	
	/**
	 * The (cadence, stepCount) constructor leaves recordingId at 0, so such an entry reports not
	 * ok until it is loaded from a row.
	 */
	public boolean ok() { return recordingId != 0; }
	public long getRecordingId() { return recordingId; }
	public int getSteps() { return steps; }
	public int getCadence() { return cadence; }
	
	// internal/introspection methods
	
	public long dbid() {return id;}
	/**
	 * The argument is matched against _recordingId, not _id, so the query returns every histogram
	 * row of one recording.
	 */
	static String select_sql_for_id(long id) {
		StringBuilder s = new StringBuilder();
		s.append("SELECT _id AS _id_H");
		s.append(",_recordingId AS _recordingId_H");
		s.append(",nCadMs AS nCadMs_H");
		s.append(",nStepCount AS nStepCount_H");
		s.append(" FROM TRecordingHistogram");
		s.append(" WHERE _recordingId="+id);
		return s.toString();
	}
	String getTableName() { return "TRecordingHistogram"; }
	/**
	 * Leaves out _id, so an insert lets the database assign the key. An update by getWhereString
	 * and getWhereArgs keeps the row's existing id.
	 */
	ContentValues getContentValues()
	{
		ContentValues cv = new ContentValues();
		cv.put("_recordingId", recordingId);
		cv.put("nCadMs", cadence);
		cv.put("nStepCount", steps);
		return cv;
	}
	/**
	 * Together with getWhereArgs this targets exactly the row whose _id is this entry's id. A
	 * constructed, unsaved entry has id 0.
	 */
	String getWhereString() { return "_id=?"; }
	String[] getWhereArgs()
	{
		return new String[] {String.valueOf(id)};
	}


	//assignment support
	private void assign(HistogramEntry rhs) {
		this.id = rhs.id;
		this.recordingId = rhs.recordingId;
		this.cadence     = rhs.cadence;
		this.steps       = rhs.steps;
	}

}
