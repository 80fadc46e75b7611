/*
 * Picks coaching stats to show from a table of stat rows kept in properties. Each row has an id
 * and columns such as Comparison, Trigger, Metric, Quality, Text and Data. getItemCandidates
 * gathers rows by comparison type and has the subclass compute each row's quantity from
 * dataFactory windows. It scores that quantity against the row's trigger range, filters and ranks
 * the results, and writes each survivor's quantity back into its Data column. todaysCoach rechecks
 * a tip already viewed against fresh data and fills the tip text's %s from Data. Window data and
 * aggregate tables stay cached through a run, and cleanUp drops both together.
 */
package com.telnonex.coach.stats;

import com.telnonex.coach.FPCoach;
import com.telnonex.support.Logger;
import com.telnonex.support.SystemAccess;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public abstract class FPAbstractCoachingManager extends FPCoach implements Comparator<FPCoachingCalculation> {
    
    private final static Logger log = Logger.getLogger(FPAbstractCoachingManager.class);

    /**
     * Least number of days with data before Timeless and Self stats are gathered; Milestone stats
     * need no minimum.
     */
    private int minDataDays = 3;

    public enum CoachQualityMethod {
        eCoachQuality_Value,
        eCoachQuality_Average,
        eCoachQuality_Minimum,
        eCoachQuality_Maximum
    };

    public static final String kStatColumn_Trigger = "Trigger";
    public static final String kStatColumn_Comparison = "Comparison";
    public static final String kStatColumn_Metric = "Metric";
    public static final String kStatColumn_Quality = "Quality";
    public static final String kStatColumn_Span = "Span";
    public static final String kStatColumn_Text = "Text";
    public static final String kStatColumn_Data = "Data";
    
    public static final String StatColumn_Name = "Name";
    
    // comparison:
    public static final String kStatComparison_Milestone = "Milestone";
    public static final String kStatComparison_Self = "Self";
    public static final String kStatComparison_Timeless = "Timeless";
    public static final String kStatComparison_Aggregate = "Aggregate";
    
    // quality:
    public static final String kStatQuality_Value = "Value";
    public static final String kStatQuality_Average = "Average";
    public static final String kStatQuality_Minimum = "Minimum";
    public static final String kStatQuality_Maximum = "Maximum";

    // span:
    public static final String kStatSpan_LastDay = "Last Day";
    public static final String kStatSpan_LastDayLastWeek = "Last Day Last Week";
    public static final String kStatSpan_LastDayToPrevious = "Last Day To Previous";
    public static final String kStatSpan_LastWeek = "Last Week";
    public static final String kStatSpan_DaysThisWeek = "Days This Week";
    public static final String kStatSpan_LastWeekToPrevious = "Last Week To Previous";
    public static final String kStatSpan_WeeksThisMonth = "Weeks This Month";
    public static final String kStatSpan_LastMonth = "Last Month";
    public static final String kStatSpan_LastMonthToPrevious = "Last Month To Previous";
    public static final String kStatSpan_DaysThisMonth = "Days This Month";
    public static final String kStatSpan_Ever = "Ever";

    private final String VIEWED_TIME = "_VIEWED_TIME";
    private final String FIELD = "_FIELD";

    /**
     * Maps the Quality column text to its enum value; the constructor fills it once with all four
     * qualities.
     */
    protected final Map<String, CoachQualityMethod> methodIndexForQuality;
    protected final FPAbstractDataFactory dataFactory;
    private final String statsFilename;
    
    /**
     * Aggregate tables keyed by day span; aggregateQuantityForCalculation loads them on demand and
     * cleanUp empties them.
     */
    private final Map<Integer, List<FPAggregateData>> aggregateData = new HashMap<Integer, List<FPAggregateData>>();
    
    public FPAbstractCoachingManager(FPAbstractDataFactory dataFactory, String statsFilename) {
        this.dataFactory = dataFactory;
        this.statsFilename = statsFilename;

        methodIndexForQuality = new HashMap<String, CoachQualityMethod>();
        methodIndexForQuality.put(kStatQuality_Value, CoachQualityMethod.eCoachQuality_Value);
        methodIndexForQuality.put(kStatQuality_Average, CoachQualityMethod.eCoachQuality_Average);
        methodIndexForQuality.put(kStatQuality_Minimum, CoachQualityMethod.eCoachQuality_Minimum);
        methodIndexForQuality.put(kStatQuality_Maximum, CoachQualityMethod.eCoachQuality_Maximum);
    }
    
    protected abstract void quantityForCalculation(FPCoachingCalculation calc);
    protected abstract String getPrefix();
    protected abstract List<FPAggregateData> loadAggregateData(int daysSpan);

    
    /**
     * When today's tip was viewed, this recomputes the quantity for the last viewed id. A changed
     * value, or a row that no longer exists, resets the stored viewed time to zero; an unchanged
     * value just drops the caches. In the item from the base class, %s in Text is then filled from
     * Data: Text "You walked %s steps" with Data "8000" becomes "You walked 8000 steps". A
     * placeholder with empty or absent Data returns null and resets the viewed time.
     */
    @Override
    public Map<String,String> todaysCoach(boolean showNew) {
        
        if (isTodaysTipViewed()) {
            String id = getLastViewedItem();
            Map<String, String> stat = getCoachById(id);
            if (stat != null) {
                String data = stat.get(kStatColumn_Data);
                log.debug("data=%s", data);
                if (data != null) {
                    FPCoachingCalculation calc = new FPCoachingCalculation(stat, dataFactory);
                    quantityForCalculation(calc);
                    // Data holds the quantity stored when the candidate list was built, so a
                    // mismatch means the underlying data has moved on since then.
                    if (!data.equals(calc.quantity)) {
                        log.info("data has changed! old=%s new=%s", data, calc.quantity);
                        clearLastViewedItem();
                    } else {
                        cleanUp();
                    }
                }
            } else {
                clearLastViewedItem();
            }
        }
        
        Map<String, String> item = super.todaysCoach(showNew);
        if (item != null) {
            String text = item.get(kStatColumn_Text);
            if (text.indexOf("%s") >= 0) {
                String data = item.get(kStatColumn_Data);
                if (data == null  ||  data.length() == 0) {
                    clearLastViewedItem();
                    item = null;
                }
                else {
                    text = String.format(text, data);
                    item.put(kStatColumn_Text, text);
                }
            }
        }
        return item;
    }
    
    /**
     * Counts only gains, truncated: a drop or a tie gives 0, and 12.9 over 10 gives 2.
     */
    protected int differenceOfLatest(double latest, double earliest) {
        return latest > earliest ? (int) (latest - earliest) : 0;
    }

    /**
     * Ratio gain in rounded percentage points: 0.62 over 0.5 gives 12, and a drop gives 0.
     */
    protected int differenceOfRatioLatest(double latest, double earliest) {
        return latest > earliest ? (int) Math.round((latest - earliest) * 100) : 0;
    }
    
    /**
     * Relative gain as a rounded percent of earliest: 130 over 100 gives 30.
     */
    protected int basicScoreFromLatest(double latest, double earliest) {
        return latest > earliest ? (int) Math.round((latest - earliest) / earliest * 100) : 0;
    }
    
    protected int basicScoreFromRatioLatest(double latest, double earliest) {
        return latest > earliest ? (int) Math.round((latest - earliest) / earliest * 100) : 0;
    }
    
    /* Comparator interface */
    public int compare(FPCoachingCalculation lhs, FPCoachingCalculation rhs) {
        // Orders by descending score, so a row scoring 1000 sorts ahead of one scoring 100.
        return rhs.score - lhs.score;
    }

    /**
     * Returns null when the factory has no data; otherwise it returns the ids of the surviving
     * candidates, best first, and the list may be empty. Along the way it stores each quantity in
     * the Data column, saves the cached properties and clears both caches.
     */
    public List<String> getItemCandidates() {
        List<String> result;

        if (!dataFactory.hasData()) {
            log.warn("no data");
            result = null;
        } else {
            Vector<FPCoachingCalculation> candidateCalcs = new Vector<FPCoachingCalculation>();

            candidateCalcs.addAll(candidateCalcsForComparison(kStatComparison_Milestone));
            // Timeless and Self stats need at least minDataDays days of history; Aggregate stats
            // are not gathered here.
            if (dataFactory.daysWithData() >= minDataDays) {
                candidateCalcs.addAll(candidateCalcsForComparison(kStatComparison_Timeless));
                candidateCalcs.addAll(candidateCalcsForComparison(kStatComparison_Self));                
            }

            if (candidateCalcs.size() > 0) {
                Collections.sort(candidateCalcs, this);

                // A triggered Milestone scores 1000 and sorts first, so when one exists every row
                // with a lower score is dropped.
                if (candidateCalcs.get(0).score == 1000) {
                    Iterator<FPCoachingCalculation> it = candidateCalcs.iterator();
                    while (it.hasNext()) {
                        FPCoachingCalculation fp = it.next();
                        if (fp.score != 1000)
                            it.remove();
                    }
                }

                {
                    Iterator<FPCoachingCalculation> it = candidateCalcs.iterator();
                    while (it.hasNext()) {
                        FPCoachingCalculation fp = it.next();
                        FPAbstractData data = fp.getData().get(0);
                        // Drops rows with a non-positive score and rows whose first window is
                        // under half covered, using integer division: a 7-day window needs 3 days.
                        if (fp.score <= 0
                                    || data.getDaysWithData() == 0
                                    || data.getDaysWithData() < data.getPeriodDays() / 2) {
                            log.verbose("Removing calc score=%d, daysWithData=%d, periodDays=%d",
                                    fp.score, data.getDaysWithData(), data.getPeriodDays());
                            it.remove();
                        }
                    }
                }

                // Trims to the top half only when there are 12 or more candidates. 14 keeps 7,
                // while 11 gives a half of 5 and keeps all 11.
                int topHalf = candidateCalcs.size() / 2;
                if (topHalf > 5) {
                    while (candidateCalcs.size() > topHalf) {
                        candidateCalcs.removeElementAt(candidateCalcs.size() - 1);
                    }
                }

                for (FPCoachingCalculation calc : candidateCalcs) {
                    log.debug("calc s=%d id=%s comp=%s trig=%s metric=%s quality=%s span=%s q=%d",
                            calc.score,
                            calc.stat.get("id"),
                            calc.stat.get(kStatColumn_Comparison),
                            calc.stat.get(kStatColumn_Trigger),
                            calc.stat.get(kStatColumn_Metric),
                            calc.stat.get(kStatColumn_Quality),
                            calc.stat.get(kStatColumn_Span),
                            calc.integerQuantity);
                }
            } else {
                log.warn("No candidate stats found.");
            }
            
            result = new ArrayList<String>(candidateCalcs.size());
            for (FPCoachingCalculation c : candidateCalcs) {
                String id = c.stat.get("id");
                // Only rows with a computed quantity overwrite Data, which todaysCoach later
                // compares and uses for the %s placeholder.
                if (c.quantity != null)
                    setValue(id, kStatColumn_Data, c.quantity);
                result.add(id);
            }
            
            // A failed save is only printed; the ids are still returned.
            try {
                saveCachedProperties();
            } catch (Exception e) {
                e.printStackTrace();
            }
            cleanUp();
        }

        return result;
    }
    
    /**
     * Drops both caches so the next run recomputes its windows from the current date.
     */
    private void cleanUp() {
        dataFactory.destroyCache();
        aggregateData.clear();
    }
    
    /**
     * Builds and scores one calculation for each matching stat row. For Aggregate rows the
     * quantity is replaced by a table percent, and rows with no matching entry are skipped before
     * scoring.
     */
    private Vector<FPCoachingCalculation> candidateCalcsForComparison(String comparisonType) {
        Vector<FPCoachingCalculation> calcs = new Vector<FPCoachingCalculation>();

        Vector<Map<String, String>> comparisonStats = predicateForStatCandidatesOfComparison(comparisonType);

        FPCoachingCalculation calc;
        for (Map<String, String> stat : comparisonStats) {
            calc = new FPCoachingCalculation(stat, dataFactory);
            quantityForCalculation(calc);
            if (comparisonType.equals(kStatComparison_Aggregate)) {
                if (!aggregateQuantityForCalculation(calc))
                    continue;
            }
            scoreForCalculation(calc);
            calcs.add(calc);
        }
        log.verbose("candidateCalcsForComparison %s=%s", comparisonType, calcs);
        return calcs;
    }
    
    /**
     * Turns the raw quantity into a percent from an aggregate table. The span is 1, or the first
     * window's period days when Quality is Value. The first entry in table order with the same
     * metric and a value at or below the quantity wins. For example, quantity 9000 against an
     * entry with value 8000 and percent 75 gives quantity "75%" and integerQuantity 75. Returns
     * false when no entry matches.
     */
    private final boolean aggregateQuantityForCalculation(FPCoachingCalculation calc) {
        
        int daysSpan = 1;

        if (calc.stat.get(kStatColumn_Quality).equals(kStatQuality_Value))
            daysSpan = calc.getData().get(0).getPeriodDays();

        List<FPAggregateData> data = aggregateData.get(daysSpan);
        
        // Each span's table is loaded once and reused until cleanUp.
        if (data == null) {
            data = loadAggregateData(daysSpan);
            aggregateData.put(daysSpan, data);
        }

        FPAggregateData result = null;

        for (FPAggregateData d : data) {
            if (d.metric.equals(calc.stat.get(kStatColumn_Metric))
                && calc.integerQuantity >= d.value) {
                result = d;
                break;
            }
        }

        boolean succ;
        
        if (result != null) {
            calc.quantity = String.format("%d%%", result.percent);
            calc.integerQuantity = result.percent;
            succ = true;
        }
        else {
            succ = false;
        }
        
        return succ;
    }
    
    /**
     * Trigger is either "low-high" or a single low, in which case high is low*5/4: "40" gives
     * 40..50 and "4" gives 4..5. Inside the range a Milestone row scores 1000 and any other row
     * gains 100; outside it the score becomes 0. An empty or unparsable trigger leaves high at -1
     * and skips the range test, as does a high of 0, so the score is kept.
     */
    protected final void scoreForCalculation(FPCoachingCalculation calc) {

        int triggerLow = 0, triggerHigh = -1;
        String comparisonType = calc.stat.get(kStatColumn_Comparison);
        String triggerStr = calc.stat.get(kStatColumn_Trigger);

        try {
            if (!triggerStr.isEmpty()) {
                String[] trigger = triggerStr.split("\\-");
                if (trigger.length == 2) {
                    triggerLow = Integer.parseInt(trigger[0]);
                    triggerHigh = Integer.parseInt(trigger[1]);
                } else {
                    triggerLow = Integer.parseInt(trigger[0]);
                    triggerHigh = triggerLow * 5 / 4;
                }
            }
        } catch (Exception e) {
            log.error("Cannot parse range from '%s'", triggerStr);
        }

        if (triggerHigh > 0 && triggerLow <= triggerHigh) {
            if (calc.integerQuantity >= triggerLow
                        && calc.integerQuantity <= triggerHigh) {
                if (comparisonType.equals(kStatComparison_Milestone)) {
                    calc.score = 1000;
                }
                else {
                    calc.score += 100;
                }
            } else {
                calc.score = 0;
            }
        }
        
        // A positive Timeless score is flattened to 1, so those rows sort below any row scoring
        // more than 1.
        if (comparisonType.equals(kStatComparison_Timeless) && calc.score > 0) {
            calc.score = 1;
        }
    }

    /**
     * Gives a flat 5 for a positive result when at least half the period has data, using integer
     * division; calc is not used.
     */
    protected final int noncomparisonScoreFromResult(int result, FPAbstractData data, FPCoachingCalculation calc) {
        return result > 0 && data.getDaysWithData() >= data.getPeriodDays() / 2 ? 5 : 0;
    }
    
    /**
     * Zeroes both the result and the score when either value is 0 or either window is under half
     * covered. The check uses floating division, so a 7-day window needs 4 days. Otherwise 120
     * against 100 gives result 20 and score 20.
     */
    protected final int compareResultLatest(int resultLatest, int resultEarliest, FPAbstractData data0, FPAbstractData data1, FPCoachingCalculation calc) {
        int result;

        if (resultLatest == 0
                    || resultEarliest == 0
                    || data0.getDaysWithData() < data0.getPeriodDays() / 2.
                    || data1.getDaysWithData() < data1.getPeriodDays() / 2.) {
            result = 0;
            calc.score = 0;
        } else {
            result = differenceOfLatest(resultLatest, resultEarliest);
            calc.score = basicScoreFromLatest(resultLatest, resultEarliest);
        }

        return result;
    }
    
    /**
     * Collects full rows whose Comparison equals the type. A Milestone row is skipped once its
     * displayCount is positive, and a non-numeric displayCount throws NumberFormatException.
     */
    private Vector<Map<String, String>> predicateForStatCandidatesOfComparison(String comparisonType) {
        Vector<Map<String, String>> comparisonStats = new Vector<Map<String, String>>();

        for (String id : getItemIds()) {
            String comp = getValue(id, kStatColumn_Comparison, "");
            if (comp.equals(comparisonType)) {
                if (comparisonType.equals(kStatComparison_Milestone)) {
                    int dc = Integer.parseInt(getValue(id, "displayCount", "0"));
                    if (dc > 0) {
                        continue;
                    }
                }
                Map<String, String> item = getCoachById(id);

                if (item != null)
                    comparisonStats.add(item);
            }
        }

        return comparisonStats;
    }

    /**
     * Reads the bundled stats table from assets as UTF-8; the stream is closed even when loading
     * fails.
     */
    protected Properties loadInstalledProperties() throws Exception {
        Properties p = new Properties();

        InputStream in = SystemAccess.openAssetsFile(getStatsFileName());
        try {
            p.load(new InputStreamReader(in, "UTF-8"));
        } finally {
            in.close();
        }

        return p;
    }

    /**
     * Reads the cached copy from the cache directory, or returns an empty set when there is none.
     * A load failure deletes the file and returns the properties as they stand. Loading from a raw
     * stream uses the ISO 8859-1 escape format that store writes.
     */
    protected Properties loadCachedProperties() throws Exception {
        Properties p = new Properties();

        File cacheFile = new File(SystemAccess.getCacheDir(), getStatsFileName());
        if (cacheFile.exists()) {
            InputStream in = new FileInputStream(cacheFile);
            try {
                p.load(in);
            } catch (Exception e) {
                // file is corrupt, delete it.
                cacheFile.delete();
            } finally {
                in.close();
            }
        }

        return p;
    }

    /**
     * Overwrites the cache file in the format loadCachedProperties reads back.
     */
    protected void savePropertiesToCache(Properties props) throws IOException {
        File cacheFile = new File(SystemAccess.getCacheDir(), getStatsFileName());
        OutputStream out = new FileOutputStream(cacheFile);
        try {
            props.store(out, "");
        } finally {
            out.close();
        }
    }
    /**
     * Saves the id.
     */
    protected void setMostRecentViewedItem(String id, Date date) {
        // Records the current clock time and the id under keys built from getPrefix(), which
        // getLastViewedItem and getLastViewedItemDate read back.
        SystemAccess.setPreference(getPrefix() + "_VIEWED_TIME", System.currentTimeMillis());
        SystemAccess.setPreference(getPrefix() + "_FIELD", id);
    }

    protected String getLastViewedItem() {
        return (String) SystemAccess.getPreference(getPrefix() + "_FIELD", "");
    }

    protected Date getLastViewedItemDate() {
        // An unset time yields the epoch, 0 milliseconds.
        return new Date((Long) SystemAccess.getPreference(getPrefix() + "_VIEWED_TIME", (long) 0));
    }

    /**
     * Only the time is reset; the stored id stays.
     */
    protected void clearLastViewedItem() {
        SystemAccess.setPreference(getPrefix() + "_VIEWED_TIME", (long) 0);
    }

    public final String getStatsFileName() {
        return statsFilename;
    }

    public final int getMinDatadays() {
        return minDataDays;
    }

    public final void setMinDataDays(int minDays) {
        this.minDataDays = minDays;
    }

}
