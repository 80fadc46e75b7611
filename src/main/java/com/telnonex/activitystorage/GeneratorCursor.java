/*
 * Wraps a database cursor over generator rows and builds a Generator from the current valid row.
 * first() moves to row one, and vector() collects every row, then restores the earlier position.
 */
package com.telnonex.activitystorage;

import android.database.Cursor;

import java.util.ArrayList;

public class GeneratorCursor extends BaseCursor {
 
	public GeneratorCursor(Cursor c) {
		super(c);
	}

	public Generator generator() {
		return !positionValid() ? null : new Generator(this);
	}
	
	public Generator first() {
		return moveToFirst() ? generator() : null;
	}
	public ArrayList<Generator> vector() {
		ArrayList<Generator> ret = new ArrayList<Generator>(getCount());
		int posSave = getPosition();
		for ( boolean bMore = moveToFirst() ; bMore ; bMore = moveToNext() ) {
			ret.add(generator());
		}
		moveToPosition(posSave);
		return ret;
	}
	
};
