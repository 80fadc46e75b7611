/*
 * Turns IANA zone names into TimeZoneInfo entries and gives each entry a persistent id from the
 * TUserPreferredTimeZone table. It also builds the zone list for transmission, with the host zone
 * placed first. The public methods log failures and return false or an empty list instead of
 * throwing.
 */
package com.telnonex.activitystorage;

import android.content.ContentValues;
import android.util.Log;

import com.telnonex.types.FPError;
import com.telnonex.types.FPException;

public class ZoneHome {
    final private static String kMe = "ZoneHome";

    private final ActivityStoreInternal asi;

    public ZoneHome(ActivityStoreInternal asi) {
        this.asi = asi;
    }

    /**
     * Appends to vecOut and stops at the first invalid name, returning false. Entries added before
     * that name stay in vecOut. A null vecOut also returns false.
     */
    public boolean ianaNamesToTZInfoVector(String ianaNames[], TZInfoVector vecOut) {
        boolean ret = true;
        try {
            if (vecOut == null) {
                throw new FPException(FPError.PARAM_ERR);
            }
            for (String name : ianaNames) {
                TimeZoneInfo tziCurrent = TimeZoneInfo.timezoneInfoForIanaName(name);
                if (!tziCurrent.validName()) {
                    throw new FPException(FPError.SYNTAX_ERR);
                }
                vecOut.add(tziCurrent);
            }
        } catch (FPException ex) {
            Log.e(kMe, "Exception in IANA name to tz ids:", ex);
            ret = false;
        }
        return ret;
    }

    /**
     * Stops at the first database failure. Entries processed before it keep their new ids.
     */
    public boolean setPersistentIdsOnTZInfoVector(TZInfoVector vec) {
        boolean ret = true;
        try {
            if (vec == null) {
                throw new FPException(FPError.PARAM_ERR);
            }
            for (TimeZoneInfo tzi : vec) {
                check_and_maybe_create_tz_id_for_name(tzi);
            }
        } catch (FPException ex) {
            Log.e(kMe, "Exeception in upsert TZ Info:", ex);
            ret = false;
        }
        return ret;
    }

    /**
     * The host zone is inserted at index 0 with id 0, so it counts toward maxPreferredTimezones
     * before the list is truncated. If the host has no valid offset data, the list is returned
     * empty.
     */
    public TZInfoVector timezoneInfoVectorForTransmission(Generator gen) {
        TZInfoVector vec = gen.preferredTimeZoneIdList().asTZInfoVector();
        TimeZoneInfo tziHost = TimeZoneInfo.timezoneInfoForHost();
        if (!tziHost.validOffsetData()) {
            Log.e(kMe, "Could not get timezone info for host");
            vec.clear();
        } else {
            tziHost.setId(0);
            vec.add(0, tziHost);
            int maxTz = gen.maxPreferredTimezones();
            if (vec.size() > maxTz) {
                Log.w(kMe, "Truncating timezone list from " + vec.size() + " to " + maxTz + " entries");
                vec.truncate(maxTz);
            }
        }
        return vec;
    }

    /**
     * Reuses the row id already stored for this IANA name, or inserts a new row. An insert result
     * of 0 is treated as a database error.
     */
    private void check_and_maybe_create_tz_id_for_name(TimeZoneInfo tzi) throws FPException {
        long id = asi.db().longForQuery("TUserPreferredTimeZone", "_id", "szNameIana=?", new String[]{tzi.name()});
        if (id == 0) {
            ContentValues cv = new ContentValues();
            cv.put("szNameIana", tzi.name());
            id = asi.db().insert("TUserPreferredTimeZone", cv);
            if (id == 0) {
                throw new FPException(FPError.DB_ERROR);
            }
        }
        tzi.setId(id);
    }

}
