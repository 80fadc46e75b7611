package com.telnonex.activitystorage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class SmartAlarmList implements Iterable<SmartAlarm> {
	private final ArrayList<SmartAlarm> list;

	public SmartAlarmList() {
		list = new ArrayList<>(8);
	}

	/**
	 * Copies each alarm, so changes to the new list's alarms do not reach the original.
	 */
	public SmartAlarmList(SmartAlarmList original) {
		list = new ArrayList<>(8);
		final int size = original.size();
		for (int n = 0; n < size; ++n) {
			list.add(new SmartAlarm(original.get(n)));
		}
	}

	SmartAlarmList(SmartAlarmCursor c) {
		list = new ArrayList<>(8);
		while (c.moveToNext()) {
			add(new SmartAlarm(c));
		}
	}

	public void add(SmartAlarm rec) {
		list.add(rec);
	}

	public void pushBack(SmartAlarm rec) {
		list.add(rec);
	}

	public SmartAlarm get(int i) {
		return list.get(i);
	}

	/**
	 * sort the list from soonest to farthest, where disabled alarms are placed after enabled ones
	 */
	public SmartAlarmList sort() {
		// Enabled alarms come first; within each group, the earlier epochOfEnd comes first. Each
		// comparison works out end times again from the current clock.
		Collections.sort(list, new Comparator<SmartAlarm>() {
			public int compare(SmartAlarm a1, SmartAlarm a2) {
				if (a1.enabled == a2.enabled) {
					final long t1 = a1.epochOfEnd();
					final long t2 = a2.epochOfEnd();
					return t2 > t1 ? -1 : t2 < t1 ? 1 : 0;
				} else
					return a1.enabled ? -1 : 1;
			}
		});
		return this;
	}

	SmartAlarmList sortById() {
		Collections.sort(list, new Comparator<SmartAlarm>() {
			public int compare(SmartAlarm a1, SmartAlarm a2) {
				// The difference is reduced to its sign so it is not cast to int.
				final long result = a1.id - a2.id;
				return result > 0 ? 1 : result < 0 ? -1 : 0;
			}
		});
		return this;
	}
	/**
	 * moves all the alarms that are in-database to the front
	 * @return the same list but sorted with database alarms first
	 */
	public SmartAlarmList partitionByDbId() {
		// Stable sort: alarms with id zero move after stored ones, and the order inside each group
		// is kept.
		Collections.sort(list, new Comparator<SmartAlarm>() {
			public int compare(SmartAlarm a1, SmartAlarm a2) {
				if (a1.id == 0)
					return a2.id != 0 ? 1 : 0;	// 'a1' is non-database and a2 is in-db so a2 comes first sequence
				else
					return a2.id == 0 ? -1 : 0;	// 'a1' is in-db and a2 is non-db so a1 comes first sequence
			}
		});
		return this;
	}

	public boolean equals(SmartAlarmList rhs) {
		if (list.size() == rhs.list.size()) {
			for (int n = 0; n < list.size(); ++n) {
				if (!(list.get(n).equals(rhs.list.get(n))))
					return false;
			}
			return true;
		} else
			return false;
	}

	public boolean positionIndependentEquals(SmartAlarmList rhs) {
		// Compares sorted copies so neither list's order changes; alarms are matched by id
		// position.
		final SmartAlarmList lhs = new SmartAlarmList(this);
		final SmartAlarmList r = new SmartAlarmList(rhs);
		lhs.sortById();
		r.sortById();
		return lhs.equals(r);
	}


	public void clear() {
		list.clear();
	}

	public int size() {
		return list.size();
	}

	/** only those alarms which match the given alarm type are part of the returned list */
	public SmartAlarmList alarmsOfType(int alarmType) {
		final SmartAlarmList ret = new SmartAlarmList();
		for (SmartAlarm alarm : list) {
			if (alarm.type == alarmType) {
				ret.add(alarm);
			}
		}
		return ret;
	}

	public SmartAlarm firstAlarmOfType(int alarmType) {
		for (SmartAlarm a : list)
		{
			if (a.type == alarmType)
				return a;
		}
		return null;
	}

	/**
	 * Returns the first enabled alarm in the current list order, so call sort first to get the
	 * soonest.
	 */
	public SmartAlarm defaultAlarm() {
		for (SmartAlarm a : list)    // find first enabled
		{
			if (a.enabled)
				return a;
		}
		return null;
	}

	public boolean homogenous() {
		return false;
	}

    @Override
    public Iterator<SmartAlarm> iterator() {
        return list.iterator();
    }
}
