/*
 * Turns sleep records into coaching figures for one calculation at a time. A metric name in the
 * calculation's stat selects a handler, and the stat's quality name selects which getter on the
 * sleep record that handler reads. With one record the value is scored through
 * noncomparisonScoreFromResult. With two records, latest first, the pair is passed to
 * compareResultLatest. Each handler then writes integerQuantity and a formatted quantity back into
 * the same FPCoachingCalculation, as a duration or a percentage. Percentile tables are loaded from
 * CSV only for 1-day and 7-day spans.
 */
package com.telnonex.coach.stats;

import com.telnonex.coach.FPUserProfile;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Declared abstract, so only subclasses are instantiated; it gives the base class the sleep
 * prefix, the metric dispatch and the sleep percentile tables.
 */
public abstract class FPASleepCoachingManager extends FPAbstractCoachingManager {
    /**
     * Metric names as they appear under the "Metric" key of a calculation's stat; the constructor
     * maps each one to an enum value, and a name that differs in any character, case or spacing
     * finds no handler.
     */
    public static final String kStatMetric_TotalSleep = "Total Sleep";
    public static final String kStatMetric_SleepEfficiency = "Sleep Efficiency";
    public static final String kStatMetric_DeepSleepRatio = "Deep Sleep Ratio";
    public static final String kStatMetric_TimeToSleep = "Time To Sleep";
    public static final String kStatMetric_SleepGoalPercentage = "Sleep Goal Percentage";
    
    /**
     * One value per metric name above; here it serves as the switch key, so dispatch does not
     * compare strings.
     */
    public enum eSleepMetricMethod {
        eSleepMetric_TotalSleep,
        eSleepMetric_SleepEfficiency,
        eSleepMetric_DeepSleepRatio,
        eSleepMetric_TimeToSleep,
        eSleepMetric_SleepGoalPercentage
    }
    
    /**
     * Filled once in the constructor and only read afterwards; it is per instance, so each manager
     * builds its own five entries.
     */
    private final Map<String, eSleepMetricMethod> methodIndexForMetric = new HashMap<String, eSleepMetricMethod>();

    /**
     * Java runs super first and initialises and fills the map only after it returns, so the map is
     * not available to any code the base constructor runs.
     */
    public FPASleepCoachingManager(
        FPAbstractDataFactory dataFactory,
        String statsFilename
    ) {
        super(dataFactory, statsFilename);
        methodIndexForMetric.put(kStatMetric_TotalSleep, eSleepMetricMethod.eSleepMetric_TotalSleep);
        methodIndexForMetric.put(kStatMetric_SleepEfficiency, eSleepMetricMethod.eSleepMetric_SleepEfficiency);
        methodIndexForMetric.put(kStatMetric_DeepSleepRatio, eSleepMetricMethod.eSleepMetric_DeepSleepRatio);
        methodIndexForMetric.put(kStatMetric_TimeToSleep, eSleepMetricMethod.eSleepMetric_TimeToSleep);
        methodIndexForMetric.put(kStatMetric_SleepGoalPercentage, eSleepMetricMethod.eSleepMetric_SleepGoalPercentage);
    }

    /**
     * Fixed prefix handed to the base class; final, so every subclass shares it.
     */
    @Override
    protected final String getPrefix() {
        return "STATS_SLEEP";
    }

    /**
     * Routes a calculation to the handler for its metric name; a missing or unrecognised name
     * leaves the calculation untouched, with no score or quantity written.
     */
    @Override
    protected void quantityForCalculation(FPCoachingCalculation coachCalc) {
        eSleepMetricMethod methodIndex = methodIndexForMetric.get(coachCalc.stat.get("Metric"));
        // Needed because switching on a null enum value throws NullPointerException.
        if (methodIndex != null) {
            switch(methodIndex) {
            case eSleepMetric_TotalSleep:quantityOfTotalSleepForCalculation(coachCalc); break;
            case eSleepMetric_SleepEfficiency:quantityOfSleepEfficiencyForCalculation(coachCalc); break;
            case eSleepMetric_DeepSleepRatio:quantityOfDeepSleepRatioForCalculation(coachCalc); break;
            case eSleepMetric_TimeToSleep:quantityOfTimeToSleepForCalculation(coachCalc); break;
            case eSleepMetric_SleepGoalPercentage:quantityOfSleepGoalPercentageForCalculation(coachCalc); break;
            }
        }
    }

    /**
     * Picks the percentile table by span length: 1 day gives the daily file and 7 the weekly one,
     * each loaded for the current user profile.
     */
    @Override
    protected List<FPAggregateData> loadAggregateData(final int daysSpan) {
        final FPUserProfile userProfile = getUserProfile();
        List<FPAggregateData> aggregateData;
        switch (daysSpan) {
            case 1: aggregateData = FPAggregateData.loadAggregateData("daily_sleep_percentiles.csv", userProfile); break;
            case 7: aggregateData = FPAggregateData.loadAggregateData("weekly_sleep_percentiles.csv", userProfile); break;
            // Any other span, such as 30 or 0, gets an immutable empty list rather than null, so
            // callers can iterate over it but cannot add to it.
            default: aggregateData = Collections.emptyList(); break;
        }
        return aggregateData;
    }

    /**
     * The data list must hold FPSleepData, or the casts below throw ClassCastException.
     */
    private void quantityOfTotalSleepForCalculation(
        FPCoachingCalculation coachCalc
    ) {
        int result = 0;
        // The quality name picks one of four getters; an unknown name skips the whole method, so
        // score, integerQuantity and quantity keep their prior values.
        CoachQualityMethod methodIndex = methodIndexForQuality.get(coachCalc.stat.get("Quality"));
        if (methodIndex != null) {
            // One record means a single period, which is scored on its own through
            // noncomparisonScoreFromResult.
            if (coachCalc.getData().size() == 1) {
                final FPSleepData sleepData = (FPSleepData)coachCalc.getData().get(0);
                switch (methodIndex) {
                    case eCoachQuality_Value: result = sleepData.getSleepTotal(); break;
                    case eCoachQuality_Average: result = sleepData.getSleepAvg(); break;
                    case eCoachQuality_Minimum: result = sleepData.getSleepMin(); break;
                    case eCoachQuality_Maximum: result = sleepData.getSleepMax(); break;
                }
                coachCalc.score = noncomparisonScoreFromResult(result, sleepData, coachCalc);
            } else if (coachCalc.getData().size() == 2) {
                int resultLatest = 0, resultEarliest = 0;
                final FPSleepData sleepDataLatest = (FPSleepData)coachCalc.getData().get(0);
                final FPSleepData sleepDataEarliest = (FPSleepData)coachCalc.getData().get(1);
                switch (methodIndex) {
                    case eCoachQuality_Value:
                        resultLatest = sleepDataLatest.getSleepTotal();
                        resultEarliest = sleepDataEarliest.getSleepTotal();
                        break;
                    case eCoachQuality_Average:
                        resultLatest = sleepDataLatest.getSleepAvg();
                        resultEarliest = sleepDataEarliest.getSleepAvg();
                        break;
                    case eCoachQuality_Minimum:
                        resultLatest = sleepDataLatest.getSleepMin();
                        resultEarliest = sleepDataEarliest.getSleepMin();
                        break;
                    case eCoachQuality_Maximum:
                        resultLatest = sleepDataLatest.getSleepMax();
                        resultEarliest = sleepDataEarliest.getSleepMax();
                        break;
                }
                // The comparison's return value replaces the raw reading, so the figures written
                // below are whatever compareResultLatest derives from the pair.
                result = compareResultLatest(resultLatest, resultEarliest, sleepDataLatest, sleepDataEarliest, coachCalc);
            }
            // This runs after both branches, so the score from noncomparisonScoreFromResult is
            // replaced by result over 60, rounded with Math.round: 450 gives 7.5 and rounds to 8,
            // 449 gives 7, and -90 gives -1.5, which rounds up to -1.
            coachCalc.score = (int)Math.round(result / (double)60);
            coachCalc.integerQuantity = coachCalc.score;
            final FPFormatters.LogDurationFormatter durationFormatter = new FPFormatters.LogDurationFormatter();
            // The formatter receives the unrounded result, while integerQuantity holds the rounded
            // figure.
            coachCalc.quantity = durationFormatter.format(result);
        }
    }

    /**
     * Same shape as the total sleep handler, but the result goes to the percentage formatter
     * unchanged, with no division by 60.
     */
    private void quantityOfSleepEfficiencyForCalculation(
        FPCoachingCalculation coachCalc
    ) {
        int result = 0;
        CoachQualityMethod methodIndex = methodIndexForQuality.get(coachCalc.stat.get("Quality"));
        if (methodIndex != null) {
            if (coachCalc.getData().size() == 1) {
                final FPSleepData sleepData = (FPSleepData)coachCalc.getData().get(0);
                // Only Value and Average have cases, here and in the two-record switch; Minimum or
                // Maximum match none, so result stays 0, and that 0 is scored and formatted.
                switch (methodIndex) {
                    case eCoachQuality_Value: result = sleepData.getSleepEfficiency(); break;
                    case eCoachQuality_Average: result = sleepData.getAverageSleepEfficiency(); break;
                }
                coachCalc.score = noncomparisonScoreFromResult(result, sleepData, coachCalc);
            } else if (coachCalc.getData().size() == 2) {
                int resultLatest = 0, resultEarliest = 0;
                final FPSleepData sleepDataLatest = (FPSleepData)coachCalc.getData().get(0);
                final FPSleepData sleepDataEarliest = (FPSleepData)coachCalc.getData().get(1);
                switch (methodIndex) {
                    case eCoachQuality_Value:
                        resultLatest = sleepDataLatest.getSleepEfficiency();
                        resultEarliest = sleepDataEarliest.getSleepEfficiency();
                        break;
                    case eCoachQuality_Average:
                        resultLatest = sleepDataLatest.getAverageSleepEfficiency();
                        resultEarliest = sleepDataEarliest.getAverageSleepEfficiency();
                        break;
                }
                // This branch assigns no score, and nothing after it sets one, so a two-record
                // calculation keeps whatever score it held before.
                result = compareResultLatest(resultLatest, resultEarliest, sleepDataLatest, sleepDataEarliest, coachCalc);
            }
            // integerQuantity holds the result as it is, unlike the duration handlers, which
            // divide by 60.
            coachCalc.integerQuantity = result;
            final FPFormatters.LogPercentageFormatter percentageFormatter = new FPFormatters.LogPercentageFormatter();
            coachCalc.quantity = percentageFormatter.format(result);
        }
    }

    /**
     * Mirrors the efficiency handler with the deep sleep getters, including a result of 0 for
     * Minimum or Maximum qualities and no score set in the two-record branch.
     */
    private void quantityOfDeepSleepRatioForCalculation(
        FPCoachingCalculation coachCalc
    ) {
        int result = 0;
        CoachQualityMethod methodIndex = methodIndexForQuality.get(coachCalc.stat.get("Quality"));
        if (methodIndex != null) {
            if (coachCalc.getData().size() == 1) {
                final FPSleepData sleepData = (FPSleepData)coachCalc.getData().get(0);
                switch (methodIndex) {
                    case eCoachQuality_Value: result = sleepData.getDeepSleepRatio(); break;
                    case eCoachQuality_Average: result = sleepData.getAverageDeepSleepRatio(); break;
                }
                coachCalc.score = noncomparisonScoreFromResult(result, sleepData, coachCalc);
            } else if (coachCalc.getData().size() == 2) {
                int resultLatest = 0, resultEarliest = 0;
                final FPSleepData sleepDataLatest = (FPSleepData)coachCalc.getData().get(0);
                final FPSleepData sleepDataEarliest = (FPSleepData)coachCalc.getData().get(1);
                switch (methodIndex) {
                    case eCoachQuality_Value:
                        resultLatest = sleepDataLatest.getDeepSleepRatio();
                        resultEarliest = sleepDataEarliest.getDeepSleepRatio();
                        break;
                    case eCoachQuality_Average:
                        resultLatest = sleepDataLatest.getAverageDeepSleepRatio();
                        resultEarliest = sleepDataEarliest.getAverageDeepSleepRatio();
                        break;
                }
                result = compareResultLatest(resultLatest, resultEarliest, sleepDataLatest, sleepDataEarliest, coachCalc);
            }
            coachCalc.integerQuantity = result;
            final FPFormatters.LogPercentageFormatter percentageFormatter = new FPFormatters.LogPercentageFormatter();
            coachCalc.quantity = percentageFormatter.format(result);
        }
    }

    /**
     * Duration handler like total sleep: it reads the time-to-sleep getters and rounds result over
     * 60 into score and integerQuantity.
     */
    private void quantityOfTimeToSleepForCalculation(
        FPCoachingCalculation coachCalc
    ) {
        int result = 0;
        CoachQualityMethod methodIndex = methodIndexForQuality.get(coachCalc.stat.get("Quality"));
        if (methodIndex != null) {
            if (coachCalc.getData().size() == 1) {
                final FPSleepData sleepData = (FPSleepData)coachCalc.getData().get(0);
                // Value and Average both read getTimeToSleepAvg, so those two qualities give the
                // same number; Minimum and Maximum read their own getters.
                switch (methodIndex) {
                    case eCoachQuality_Value: result = sleepData.getTimeToSleepAvg(); break;
                    case eCoachQuality_Average: result = sleepData.getTimeToSleepAvg(); break;
                    case eCoachQuality_Minimum: result = sleepData.getTimeToSleepMin(); break;
                    case eCoachQuality_Maximum: result = sleepData.getTimeToSleepMax(); break;
                }
                coachCalc.score = noncomparisonScoreFromResult(result, sleepData, coachCalc);
            } else if (coachCalc.getData().size() == 2) {
                int resultLatest = 0, resultEarliest = 0;
                final FPSleepData sleepDataLatest = (FPSleepData)coachCalc.getData().get(0);
                final FPSleepData sleepDataEarliest = (FPSleepData)coachCalc.getData().get(1);
                switch (methodIndex) {
                    case eCoachQuality_Value:
                        resultLatest = sleepDataLatest.getTimeToSleepAvg();
                        resultEarliest = sleepDataEarliest.getTimeToSleepAvg();
                        break;
                    case eCoachQuality_Average:
                        resultLatest = sleepDataLatest.getTimeToSleepAvg();
                        resultEarliest = sleepDataEarliest.getTimeToSleepAvg();
                        break;
                    case eCoachQuality_Minimum:
                        resultLatest = sleepDataLatest.getTimeToSleepMin();
                        resultEarliest = sleepDataEarliest.getTimeToSleepMin();
                        break;
                    case eCoachQuality_Maximum:
                        resultLatest = sleepDataLatest.getTimeToSleepMax();
                        resultEarliest = sleepDataEarliest.getTimeToSleepMax();
                        break;
                }
                result = compareResultLatest(resultLatest, resultEarliest, sleepDataLatest, sleepDataEarliest, coachCalc);
            }
            // As in total sleep, this replaces the single-record score: 95 gives about 1.58, which
            // rounds to 2.
            coachCalc.score = (int)Math.round(result / (double)60);
            coachCalc.integerQuantity = coachCalc.score;
            final FPFormatters.LogDurationFormatter durationFormatter = new FPFormatters.LogDurationFormatter();
            coachCalc.quantity = durationFormatter.format(result);
        }
    }

    /**
     * Percentage handler that, like total sleep, handles all four qualities and, like efficiency,
     * stores the result undivided.
     */
    private void quantityOfSleepGoalPercentageForCalculation(
        FPCoachingCalculation coachCalc
    ) {
        int result = 0;
        CoachQualityMethod methodIndex = methodIndexForQuality.get(coachCalc.stat.get("Quality"));
        if (methodIndex != null) {
            if (coachCalc.getData().size() == 1) {
                final FPSleepData sleepData = (FPSleepData)coachCalc.getData().get(0);
                switch (methodIndex) {
                    case eCoachQuality_Value: result = sleepData.getSleepGoalPercentage(); break;
                    case eCoachQuality_Average: result = sleepData.getAverageSleepGoalPercentage(); break;
                    case eCoachQuality_Minimum: result = sleepData.getMinSleepGoalPercentage(); break;
                    case eCoachQuality_Maximum: result = sleepData.getMaxSleepGoalPercentage(); break;
                }
                coachCalc.score = noncomparisonScoreFromResult(result, sleepData, coachCalc);
            } else if (coachCalc.getData().size() == 2) {
                int resultLatest = 0, resultEarliest = 0;
                // Index 0 is the latest period and index 1 the earliest, in the order
                // compareResultLatest takes them.
                final FPSleepData periodDataLatest = (FPSleepData)coachCalc.getData().get(0);
                final FPSleepData periodDataEarliest = (FPSleepData)coachCalc.getData().get(1);
                switch (methodIndex) {
                    case eCoachQuality_Value:
                        resultLatest = periodDataLatest.getSleepGoalPercentage();
                        resultEarliest = periodDataEarliest.getSleepGoalPercentage();
                        break;
                    case eCoachQuality_Average:
                        resultLatest = periodDataLatest.getAverageSleepGoalPercentage();
                        resultEarliest = periodDataEarliest.getAverageSleepGoalPercentage();
                        break;
                    case eCoachQuality_Minimum:
                        resultLatest = periodDataLatest.getMinSleepGoalPercentage();
                        resultEarliest = periodDataEarliest.getMinSleepGoalPercentage();
                        break;
                    case eCoachQuality_Maximum:
                        resultLatest = periodDataLatest.getMaxSleepGoalPercentage();
                        resultEarliest = periodDataEarliest.getMaxSleepGoalPercentage();
                        break;
                }
                result = compareResultLatest(resultLatest, resultEarliest, periodDataLatest, periodDataEarliest, coachCalc);
            }
            // Score is set only in the one-record branch; with two records only integerQuantity
            // and quantity change.
            coachCalc.integerQuantity = result;
            final FPFormatters.LogPercentageFormatter percentageFormatter = new FPFormatters.LogPercentageFormatter();
            coachCalc.quantity = percentageFormatter.format(result);
        }
    }
}
