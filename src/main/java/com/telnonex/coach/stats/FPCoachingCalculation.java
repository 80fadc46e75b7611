/*
 * Turns a coaching stat's "Span" setting into one or two factory queries and collects their
 * results lazily. spanInvocations maps each span name to an ordered array of eMethod constants,
 * and each constant calls one period method on the factory. getData runs those calls once, caches
 * the Vector, and leaves it empty when any query returns null. The property, score and quantity
 * fields are plain public fields that this class does not set.
 */
package com.telnonex.coach.stats;

import com.telnonex.support.Logger;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class FPCoachingCalculation {
    private static final Logger log = Logger.getLogger(FPCoachingCalculation.class);

    public static final int kStatScore_Min = 0;
    public static final int kStatScore_Max = 1000;

    /**
     * Returns the varargs array itself, so each map entry holds the listed constants in the given
     * order.
     */
    private static eMethod[] asList(eMethod... a) {
        return a;
    }

    /**
     * Each constant overrides invoke to call a single factory method, which lets the span table
     * store the calls as data.
     */
    enum eMethod {
        lastDayInvocation() {
            FPAbstractData invoke(FPAbstractDataFactory factory) {
                return factory.dataForLastDay();
            }
        },
        dayBeforeLastInvocation() {
            FPAbstractData invoke(FPAbstractDataFactory factory) {
                return factory.dataForDayBeforeLast();
            }
        },
        lastDayLastWeekInvocation() {
            FPAbstractData invoke(FPAbstractDataFactory factory) {
                return factory.dataForLastDayLastWeek();
            }
        },
        lastWeekInvocation() {
            FPAbstractData invoke(FPAbstractDataFactory factory) {
                return factory.dataForLastWeek();
            }
        },
        daysThisWeekInvocation() {
            FPAbstractData invoke(FPAbstractDataFactory factory) {
                return factory.dataForDaysThisWeek();
            }
        },
        weekBeforeLastInvocation() {
            FPAbstractData invoke(FPAbstractDataFactory factory) {
                return factory.dataForWeekBeforeLast();
            }
        },
        lastMonthInvocation() {
            FPAbstractData invoke(FPAbstractDataFactory factory) {
                return factory.dataForLastMonth();
            }
        },
        daysThisMonthInvocation() {
            FPAbstractData invoke(FPAbstractDataFactory factory) {
                return factory.dataForDaysThisMonth();
            }
        },
        weeksThisMonthInvocation() {
            FPAbstractData invoke(FPAbstractDataFactory factory) {
                return factory.dataForWeeksThisMonth();
            }
        },
        monthBeforeLastInvocation() {
            FPAbstractData invoke(FPAbstractDataFactory factory) {
                return factory.dataForMonthBeforeLast();
            }
        },

        allDaysInvocation() {
            FPAbstractData invoke(FPAbstractDataFactory factory) {
                return factory.dataForAllDays();
            }
        };
        abstract FPAbstractData invoke(FPAbstractDataFactory factory);
    }

    /**
     * Keys must equal a stat's "Span" value exactly; every entry holds one or two methods.
     */
    private static final Map<String, eMethod[]> spanInvocations = new HashMap<String, eMethod[]>();

    static {
        spanInvocations.put("Last Day",
                asList(eMethod.lastDayInvocation));

        // In two-method entries the latest period comes first and the period it is compared
        // against comes second, which fixes their order in getData's Vector.
        spanInvocations.put("Last Day To Previous",
                asList(eMethod.lastDayInvocation,
                        eMethod.dayBeforeLastInvocation));

        spanInvocations.put("Last Day Last Week",
                asList(eMethod.lastDayInvocation,
                        eMethod.lastDayLastWeekInvocation));

        spanInvocations.put("Last Week",
                asList(eMethod.lastWeekInvocation));

        spanInvocations.put("Days This Week",
                asList(eMethod.daysThisWeekInvocation));

        spanInvocations.put("Last Week To Previous",
                asList(eMethod.lastWeekInvocation,
                        eMethod.weekBeforeLastInvocation));

        spanInvocations.put("Last Month",
                asList(eMethod.lastMonthInvocation));

        spanInvocations.put("Days This Month",
                asList(eMethod.daysThisMonthInvocation));

        spanInvocations.put("Weeks This Month",
                asList(eMethod.weeksThisMonthInvocation));

        spanInvocations.put("Last Month To Previous",
                asList(eMethod.lastMonthInvocation,
                        eMethod.monthBeforeLastInvocation));

        spanInvocations.put("Ever",
                asList(eMethod.allDaysInvocation));
    }

    /**
     * Must contain a "Span" key, which getData reads.
     */
    public final Map<String, String> stat;
    public String property;

    private final FPAbstractDataFactory factory;
    /**
     * Null until the first getData call; after that the same Vector is returned each time, so
     * later callers see any changes made to it.
     */
    private Vector<FPAbstractData> data = null;

    public int score;
    public String quantity;
    public int integerQuantity;

    FPCoachingCalculation(Map<String, String> stat, FPAbstractDataFactory factory) {
        this.stat = stat;
        this.factory = factory;
    }

    @Override public String toString() {
        return "FPCoachingCalculation property=" + property +
                " integerQuantity=" + integerQuantity +
                " quantity=" + quantity +
                " score=" + score;
    }

    public final Vector<FPAbstractData> getData() {
        if (data == null) {
            // An unknown or missing span key makes methods null, and methods.length then throws
            // NullPointerException.
            final String key = stat.get("Span");
            final eMethod[] methods = spanInvocations.get(key);
            data = new Vector<FPAbstractData>();

            boolean incompleteData = false;

            // Only the first two methods are invoked; every table entry has at most two.
            if (methods.length>0) {
                FPAbstractData dataObject=methods[0].invoke(factory);
                if (null != dataObject) {
                    data.add(dataObject);
                } else {
                    incompleteData = true;
                }
            }
            if (methods.length>1) {
                FPAbstractData dataObject=methods[1].invoke(factory);
                if (null != dataObject) {
                    data.add(dataObject);
                } else {
                    incompleteData = true;
                }
            }

            // Partial results are discarded: for "Last Week To Previous" with a null previous
            // week, the list ends empty rather than holding last week alone. The empty Vector
            // stays cached, so later calls do not retry.
            if (incompleteData) {
                log.warn("incomplete data for %s", Arrays.toString(methods));
                data.clear();
            }
        }

        return data;
    }
}
