/*
 * Presents a stored Alert record through the ABActiveAlert interface, reading and writing the
 * record's fields directly and converting alert types between the two enums by their numeric
 * value.
 */
package com.telnonex.bandito.db;

import com.telnonex.activeband.ABActiveAlert;
import com.telnonex.activeband.ABDefs;
import com.telnonex.activitystorage.ActivityStoreInternal;
import com.telnonex.activitystorage.Alert;
import com.telnonex.activitystorage.AlertType;
import com.telnonex.activitystorage.DataAccessManager;

public class ABActiveAlertImpl implements ABActiveAlert
{
	private final Alert _rec;
	

	public ABActiveAlertImpl(Alert rec)
	{
		_rec = rec;
	}

	public ABDefs.ABAlertType type()
	{
		// Types map by numeric value, so both enums must share the same numbering.
		return ABDefs.ABAlertType.fromValue( _rec.type().value());
	}

	public int startTimeMinsPastMidnight()
	{
		return _rec.startTimeMins();
	}

	public int stopTimeMinsPastMidnight()
	{
		return _rec.stopTimeMins();
	}

	public int durationMins()
	{
		return _rec.durationMins();
	}

	public int threshold()
	{
		return _rec.threshold();
	}

	public boolean enabled()
	{
		return _rec.enabled();
	}

	public void setType(ABDefs.ABAlertType type)
	{
		_rec.setType(AlertType.fromValue(type.value()));
	}

	public void setStartTimeMinsPastMidnight(int nMinsPastMidnight)
	{
		_rec.setStartTimeMins(nMinsPastMidnight);
	}

	public void setStopTimeMinsPastMidnight(int nMinsPastMidnight)
	{
		_rec.setStopTimeMins(nMinsPastMidnight);
    }

	public void setDurationMins(int nMins)
	{
		_rec.setDurationMins(nMins);
	}

	public void setThreshold(int nThreshold)
	{
		_rec.setThreshold(nThreshold);
	}

	public void setEnabled(boolean enabled)
	{
		_rec.setEnabled(enabled);
	}

	/**
	 * Ignores this alert's own fields and asks a new DataAccessManager over the shared activity
	 * store whether the generators' alert is dirty.
	 */
	public boolean needsSync()
	{
		ActivityStoreInternal activityStore  = ActivityStoreInternal.getInstance();
		DataAccessManager accessManager = new DataAccessManager(activityStore);

		return accessManager.generatorsAlertDirty();
	}

	public Alert asUserStoreObject()
	{
		//day mask is 0 when start and stop time mins are the same, otherwise all seven days (127)
		_rec.setDayMask(_rec.startTimeMins() == _rec.stopTimeMins() ? 0 : 127);
		// Returns the wrapped record itself after setting its day mask, so later setters on this
		// object keep changing it.
		return _rec;
	}
}
