/*
 * Estimates the calories burned at rest for one hourly stat record, using the default user's
 * weight, height, age and sex. It adds up to a quarter more in proportion to the time of that hour
 * not spent idle. It returns 0 when there is no default user or RMR is turned off.
 */
package com.telnonex.synchromesh;

import com.telnonex.activitystorage.ActivityLocation;
import com.telnonex.activitystorage.ActivityStoreInternal;
import com.telnonex.activitystorage.Generator;
import com.telnonex.activitystorage.User;
import com.telnonex.support.Logger;
import com.telnonex.types.band.records.ABStatRecord;

class RMRCalorieMaker
{
    private static final Logger log = Logger.getLogger(RMRCalorieMaker.class);

    public static double calculate(ActivityStoreInternal asi, ABStatRecord inRec, ActivityLocation loc, Generator generator)
    {
        double result = 0;

        User defaultUser = asi.userStore().defaultUser();

        if(defaultUser != null && defaultUser.rmrEnabled())
        {
            // The sex constant in the daily rate: -161 for female profiles, +5 otherwise.
            double nSexFactor = defaultUser.profile().isFemale() ? - 161.0 : 5.0;

            // hourly share of the daily resting metabolic rate
            double nKiloCalories = (10.0 * defaultUser.profile().weightKg() +
                   6.25 * defaultUser.profile().heightCm() -
                   5 * defaultUser.profile().age() +
                   nSexFactor) / 24.0;

            int nSecsIdle = inRec.secondsIdle;
            // Seconds of the hour that the record does not account for are counted as idle. For
            // example, idle 1000, rest 500 and active 600 leave a deficit of 1500, so idle becomes
            // 2500.
            int nDeficit = (60 * 60) - (inRec.secondsIdle + inRec.secondsRest + inRec.secondsActive);
            if(nDeficit >= 0)
            {
                nSecsIdle += nDeficit;
            }
            else
            {
                // An overfull record is only logged; idle is left as recorded.
                log.warn("Stat record is " + -nDeficit + " more than 3600 seconds!");
            }

            // up to 25% extra for the non-idle part of the hour
            double nFactor = (1 - Math.min(nSecsIdle, 60.0 * 60.0) / (60.0 * 60.0)) * 0.25;

            // With a base of 70 kcal and 2500 idle seconds, the factor is (1 - 2500/3600) * 0.25 ≈
            // 0.0764, giving about 75.35 kcal.
            result = nKiloCalories + nFactor * nKiloCalories;

            // A negative estimate, for example from a profile with a very small weight and height,
            // raises an error instead of being returned.
            if(result < 0)
            {
                throw new AssertionError();
            }
        }

        return result;
    }
}
