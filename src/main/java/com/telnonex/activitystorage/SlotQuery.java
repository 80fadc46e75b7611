/*
 * Extends the generic query with a list of slot types to fetch and a recording mode that changes
 * how joins are rendered. Normally every entry in the join map becomes a LEFT JOIN. In recording
 * mode the single detail table is the base, and TSlot is inner-joined to it. Any remaining entries
 * follow as inner joins.
 */
package com.telnonex.activitystorage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SlotQuery extends Query
{
	/**
	 * clear() empties the list rather than replacing it.
	 */
	private ArrayList<SlotType> slotTypes = new ArrayList<SlotType>();  // do not null
	private boolean recordingQuery;
	
	public SlotQuery()
	{
		super();
	}
	
	public SlotQuery(SlotQuery rhs)
	{
		assign(rhs);
	}
	
	public void setRecordingQueryMode()
	{
		this.recordingQuery = true;
	}
	
	/**
	 * Appends to the current types rather than replacing them, unlike the single-type overload.
	 */
	public void setSlotTypes(ArrayList<SlotType> vec)
	{
		slotTypes.addAll(vec);
	}
	
	public void setSlotTypes(SlotType type)
	{
		slotTypes.clear();
		slotTypes.add(type);
	}
	
	public ArrayList<SlotType> slotTypesRef()
	{
		return(slotTypes);
	}
	
	public void clear()
	{
		super.clear();
		
		slotTypes.clear();
		this.recordingQuery = false;
	}
	
	protected String generateJoin()
	{
		StringBuilder joinText = new StringBuilder();
		
		if(recordingQuery)
		{
			@SuppressWarnings("unchecked")
			HashMap<String, String> map_join = (HashMap<String, String>)join.clone();
			
			// Recording mode needs exactly one table in the base list; any other count throws
			// AssertionError.
			if(tables.size() != 1)
			{
				throw new  AssertionError("should have 1 (and only 1) detail table spec");
			}
			
			joinText.append("JOIN TSlot ON ");
			String detailTable = tables.get(0);
			// The detail table's condition becomes TSlot's ON clause; for example,
			// TSlotHeartDetail gives "JOIN TSlot ON TSlot._id=TSlotHeartDetail._slotId".
			joinText.append(map_join.get(detailTable));
			
			// Removed from the copy so that it is not joined a second time; the query's own map is
			// left intact.
			map_join.remove(detailTable);
			if(map_join.size() != 0)
			{
				joinText.append(" ");
				joinText.append(join_from_map(map_join, false));
			}
		}
		else
		{
			joinText.append(join_from_map(join, true));
		}
		
		return(joinText.toString());
	}
	
	private void assign(SlotQuery rhs)
	{
		super.assign(rhs);
		
		slotTypes = rhs.slotTypes;
		recordingQuery = rhs.recordingQuery;
	}
	
	/**
	 * An empty map yields an empty string; otherwise each entry becomes "JOIN " or "LEFT JOIN ",
	 * then the table, " ON " and the condition, with a trailing space, in HashMap iteration order.
	 */
	private String join_from_map(HashMap<String, String> map, boolean leftJoin)
	{
		if(map.size() == 0)
		{
			return("");
		}
		
		StringBuilder joinText = new StringBuilder();
		String join = leftJoin ? "LEFT JOIN ":"JOIN ";
		for(Map.Entry<String, String> e : map.entrySet())
		{
			joinText.append(join + e.getKey() + " ON " + e.getValue() + " ");
		}
		
		return(joinText.toString());
	}
}
