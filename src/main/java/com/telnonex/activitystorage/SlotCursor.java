/*
 * Wraps a database cursor over slot rows and turns the current row into slot objects. The subclass
 * is either chosen from the row's stored type or fixed by the caller. The vector methods walk
 * every row from the first and then return to the caller's position, so they can be called in the
 * middle of an iteration. totals builds a second, aggregate query from a copy of the query that
 * produced the rows and runs it on the shared store's database. It caches the result until the
 * cache no longer reports ok.
 */
package com.telnonex.activitystorage;

import android.database.Cursor;

import java.util.ArrayList;

public class SlotCursor extends BaseCursor
{
	/**
	 * Query that produced this cursor's rows; totals() derives its aggregate query from a copy of
	 * it.
	 */
	private final SlotQuery query;
	/**
	 * Built lazily by totals(); stays null until an aggregate query returns a row.
	 */
	private		  SlotTotals totalsCache;
	
	public SlotCursor(Cursor cursor, SlotQuery query)
	{
		super(cursor);
		this.query = query;
	}
	
	/**
	 * Reuses rhs's underlying cursor object rather than opening a new one, and builds new query
	 * and totals objects from rhs's.
	 */
	public SlotCursor(SlotCursor rhs)
	{
		super(rhs.cursor);
		this.totalsCache = new SlotTotals(rhs.totalsCache);
		this.query = new SlotQuery(rhs.query);
	}
	
	/**
	 * Returns null when the cursor is off a valid row or the row's type has no case below; for
	 * example, a LOG row yields a SlotLog.
	 */
	public Slot slot()
	{
		Slot slot = null;
		if (positionValid())
		{
			SlotType type = Slot.typeAtRow(this);
			
			switch (type)
			{
				case MONITOR:
					slot = new SlotMon(this);
					break;
		
				case RECORDING:
					slot = new SlotRec(this);
					break;
					
				case SLEEP:
					slot = new SlotSleep(this);
					break;
					
				case MARKER:
					slot = new SlotMark(this);
					break;
					
				case RMR:
					slot = new SlotRMR(this);
					break;
					
				case HEART_RATE:
					slot = new SlotHeart(this);
					break;
					
				case LOG:
					slot = new SlotLog(this);;
					break;
					
				case WEIGHT:
					slot = new SlotWeight(this);;
					break;
					
				default: // not yet supported types
					break;
			}
		}
		return slot;
	}
	
	public Slot first()
	{
		return(moveToFirst() ? slot() : null);
	}
	
	public Slot last()
	{
		return(moveToLast() ? slot() : null);
	}

	public SlotSleep slotSleep()
	{
		// Reads the current row as a sleep slot without checking its stored type; returns null
		// only when the position is invalid.
		return(!positionValid() ? null : new SlotSleep(this));
	}
	
	/**
	 * Fills a caller-owned object instead of allocating a result; returns false and leaves out
	 * untouched when the position is invalid.
	 */
	public boolean slotSleep(SlotSleep out)
	{
		SlotSleep other = slotSleep();
		if(other == null)
		{
			return(false);
		}
		
		out.assign(other);
		return(true);
	}
	
	public SlotRec slotRec()
	{
		return(!positionValid() ? null : new SlotRec(this));
	}
	
	public boolean slotRec(SlotRec out)
	{
		SlotRec other = slotRec();
		if(other == null)
		{
			return(false);
		}
		
		out.assign(other);
		return(true);
	}
	
	public SlotHeart slotHeart()
	{
		return(!positionValid() ? null : new SlotHeart(this));
	}
	
	public boolean slotHeart(SlotHeart out)
	{
		SlotHeart other = slotHeart();
		if(other == null)
		{
			return(false);
		}
		
		out.assign(other);
		return(true);
	}
	
	public SlotWeight slotWeight()
	{
		return(!positionValid() ? null : new SlotWeight(this));
	}
	
	public boolean slotWeight(SlotWeight out)
	{
		SlotWeight other = slotWeight();
		if(other == null)
		{
			return(false);
		}
		
		out.assign(other);
		return(true);
	}
	
	public SlotMark slotMark()
	{
		return(!positionValid() ? null : new SlotMark(this));
	}
	
	public boolean slotMark(SlotMark out)
	{
		SlotMark other = slotMark();
		if(other == null)
		{
			return(false);
		}
		
		out.assign(other);
		return(true);
	}

	/**
	 * Each element comes from slot(), so there is one entry per row, and rows of unsupported types
	 * appear as null entries.
	 */
	public ArrayList<Slot> vector()
	{
		ArrayList<Slot> vec = new ArrayList<Slot>(getCount());
		
		// Saved so that iterating does not disturb a caller positioned mid-cursor; it is restored
		// after the loop, even when the cursor is empty.
		int ordinalSave = getPosition();
		
		for(boolean ok = moveToFirst(); ok; ok = moveToNext())
		{
			vec.add(slot());
		}
		moveToPosition(ordinalSave);
		
		return(vec);
	}

	/**
	 * Reads every row as a sleep slot whatever its stored type, so the result is meaningful only
	 * on cursors queried for sleep slots.
	 */
	public ArrayList<SlotSleep> vectorSleep()
	{
		ArrayList<SlotSleep> vec = new ArrayList<SlotSleep>(getCount());
		
		int ordinalSave = getPosition();
		
		for(boolean ok = moveToFirst(); ok; ok = moveToNext())
		{
			vec.add(slotSleep());
		}
		moveToPosition(ordinalSave);
		
		return(vec);
	}
	
	public ArrayList<SlotRec> vectorRec()
	{
		ArrayList<SlotRec> vec = new ArrayList<SlotRec>(getCount());
		
		int ordinalSave = getPosition();
		
		for(boolean ok = moveToFirst(); ok; ok = moveToNext())
		{
			vec.add(slotRec());
		}
		moveToPosition(ordinalSave);
		
		return(vec);
	}
	
	public SlotTotals totals()
	{
		// Rebuilds when nothing is cached or the cached totals are not ok; if the aggregate query
		// yields no row, the cache keeps its previous value.
		if((totalsCache == null) || !totalsCache.ok())
		{
			ArrayList<String> vecAgg = new ArrayList<String>();
			// Each listed slot type adds its own aggregate expressions; MONITOR and RECORDING both
			// add the activity set, once for each of them that is listed.
			for(SlotType type : query.slotTypesRef())
			{
				if(type == SlotType.MONITOR || type == SlotType.RECORDING)
				{
					vecAgg.addAll(SlotAct.db_aggregates());
				}
				else if(type == SlotType.RMR)
				{
					vecAgg.addAll(SlotRMR.db_aggregates());
				}
			}
			
			// The copy receives the aggregate columns in place of the row columns; the location
			// and generator joins are dropped from it first.
			SlotQuery q = new SlotQuery(query);
			q.mapJoinRef().remove("TLocation");
			q.mapJoinRef().remove("TGenerator");
			q.setColumns(vecAgg);
			
			String strQuery = q.sql(false);
			ActivityStoreInternal db = ActivityStoreInternal.getInstance();
			// Runs directly on the singleton store's database, outside the cursor this object
			// wraps.
			Cursor cursor = db.db().rawQuery(strQuery, null);
			if(cursor != null && cursor.moveToFirst())
			{
				totalsCache = new SlotTotals();
				// Shared slot totals are read first, then each listed type's totals, in the same
				// order the aggregate columns were gathered.
				Slot.collect_totals(cursor, totalsCache);
				for(SlotType type : q.slotTypesRef())
				{
					if(type == SlotType.MONITOR || type == SlotType.RECORDING)
					{
						SlotAct.collect_totals(cursor, totalsCache);
					}
					else if(type == SlotType.RMR)
					{
						SlotRMR.collect_totals(cursor, totalsCache);
					}
				}
				totalsCache.set = true;
			}
			// The aggregate cursor is closed whether or not it returned a row.
			if(cursor != null)
			{
				cursor.close();
			}
		}
		
		return(totalsCache);
	}
	
	public long size()
	{
		// Same count as getCount(), widened to long.
		return(getCount());
	}
}
