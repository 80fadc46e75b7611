/*
 * Builds step-activity summaries for a date range from the band database and adds step-goal
 * percentages. It also answers whether any activity exists and how many days have passed since the
 * first one. Each range is converted to ABDate and rolled up with an exclusive end date. Day
 * boundaries are local midnight, through initCalendarDayStart.
 */
package com.telnonex.coach.stats;

import com.telnonex.activeband.ABDatabase;
import com.telnonex.activeband.ABDefs.ABDate;
import com.telnonex.activeband.ABDefs.ABGoalType;
import com.telnonex.activeband.ABDefs.ABTimeMode;
import com.telnonex.batman.BATUtilityBelt;

import java.util.Calendar;
import java.util.Date;

public class FPActivityDataFactory extends FPBAbstractDataFactory {

    @Override
    protected FPAbstractData dataForAllDaysInternal() {
        Date start = dateOfFirstActivity();
        // The end is tomorrow because the rollup excludes its end date, so today is included;
        // toABDate later drops the time of day.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, 1);
        return getDataFor(start, c.getTime());
    }

    private Date dateOfFirstActivity() {
        ABDatabase db = ABDatabase.database();
        ABDate firstActivityDate = new ABDate();
        db.oldestActivityDate(firstActivityDate, ABTimeMode.HOST_LOCAL);
        return toDate(firstActivityDate);
    }

    @Override
    public boolean hasData() {
        Date firstActivityDate = dateOfFirstActivity();
        return firstActivityDate != null;
    }

    @Override
    public boolean hasDataForToday() {
        // The cast needs dataForLastDay to yield activity data; a null result throws
        // NullPointerException on the next line.
        FPActivityData activityData = (FPActivityData)dataForLastDay();
        return activityData.getStepsTotal() > 10;
    }

    @Override
    public int daysWithData() {
        ABDate firstActivityDate = new ABDate();
        ABDatabase db = ABDatabase.database();
        db.oldestActivityDate(firstActivityDate, ABTimeMode.HOST_LOCAL);
        // Days counted from local midnight of the oldest activity date up to now, as
        // BATUtilityBelt.daysBetween computes them.
        final int daysBetween=BATUtilityBelt.daysBetween(toDate(firstActivityDate), new Date());
        return daysBetween;
    }

    @Override
    protected FPAbstractData getDataFor(Date start, Date end) {
        ABDatabase db = ABDatabase.database();
        FPConcreteActivityData data = new FPConcreteActivityData();
        ABDate startDate = toABDate(start);
        ABDate endDate = toABDate(end);
        db.rollupActivityFromStartDateToEndDateExclusive(startDate, endDate, data);
        // The shared user config's goal is switched to STEPS before its threshold is read, so the
        // threshold is a step count; the switch stays on the config afterwards.
        db.userConfig().goal().setType(ABGoalType.STEPS);
        int stepGoalThreshold = db.userConfig().goal().completedThreshold();
        // The guard prevents division by zero; when it fails, all four percentages keep their
        // default of 0.
        if (stepGoalThreshold > 0 && data.daysWithData > 0) {
            // Worked: 50000 steps over 7 days with a threshold of 10000 gives 5000000 / 70000 =
            // 71; long math keeps stepsTotal * 100 from overflowing int.
            data.activityGoalPercentage = (int) ((data.stepsTotal * 100L) / ((long) stepGoalThreshold * data.daysWithData)); // totalGoal based on  goal threshold times number of days with data
            // Int division truncates: an average of 7550 against 10000 gives 75.
            data.averageActivityGoalPercentage = (data.avgStepsDay * 100) / (stepGoalThreshold);
            data.maxActivityGoalPercentage = (data.maxStepsDay * 100) / (stepGoalThreshold);
            data.minActivityGoalPercentage = (data.minStepsDay * 100) / (stepGoalThreshold);
        }
        return data;
    }

    @Override
    protected void initCalendarDayStart(Calendar c) {
        BATUtilityBelt.initCalendarTime(c, 0, 0, 0);
    }
}
