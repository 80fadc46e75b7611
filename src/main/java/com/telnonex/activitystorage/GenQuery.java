/*
 * Builds generator queries whose joins keep every TGenerator row even when a joined table has no
 * match.
 */
package com.telnonex.activitystorage;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class GenQuery extends Query
{


	public GenQuery() {
		super();
	}
	
	public GenQuery(GenQuery rhs) {
		assign(rhs);
	}
	
	/**
	 * Emits one "LEFT JOIN table ON condition " segment per map entry, in the map's iteration
	 * order; an empty map gives "".
	 */
	protected String generateJoin() {
		StringBuilder sb = new StringBuilder();
		if (join.size() != 0) {
			String strJoin = "LEFT JOIN ";
	        Iterator<Entry<String, String>> iter = join.entrySet().iterator();
	        while (iter.hasNext()) {
	            Map.Entry<String, String> entry = iter.next();
	            sb.append(strJoin);
	            sb.append(entry.getKey());
	            sb.append(" ON ");
	            sb.append(entry.getValue());
	            sb.append(' ');
	        }
		}
		return sb.toString();
	}

};
