/*
 * Keeps an ordered list of TimeZoneInfo entries, trims it to a length, and collects each entry's
 * internal ID into a PreferredTimeZoneIdList.
 */
package com.telnonex.activitystorage;

import java.util.ArrayList;

public class TZInfoVector extends ArrayList<TimeZoneInfo> {

    public TZInfoVector() {
        super();
    }

    public TZInfoVector(TZInfoVector rhs) {
        super(rhs);
    }

    public void truncate(int max) {
        // Keeps the first max entries; a max above size() throws IndexOutOfBoundsException.
        removeRange(max, size());
    }

    public PreferredTimeZoneIdList asIdList()
    {
        final PreferredTimeZoneIdList ret = new PreferredTimeZoneIdList();
        for (final TimeZoneInfo tzi : this) {
            ret.add(tzi.id());
        }
        return ret;
    }
}
