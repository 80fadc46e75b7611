/*
 * Supplies the activity metrics for the coaching calculations it inherits. quantityForCalculation
 * reads the stat's "Metric" string and maps it through methodIndexForMetric to one of four
 * quantity methods. Each of those reads the "Quality" string to choose the total, average, minimum
 * or maximum getter on FPActivityData. With one data item the value is scored through
 * noncomparisonScoreFromResult. With two items, the first is treated as the latest and the second
 * as the earliest, and both go to compareResultLatest. Each quantity method writes integerQuantity
 * and a formatted quantity back onto the calculation. loadAggregateData chooses percentile CSV
 * files by the number of days in the span.
 */
package com.telnonex.coach.stats;

import com.telnonex.coach.FPUserProfile;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class FPAActivityCoachingManager extends FPAbstractCoachingManager {

	
	/**
	 * These strings are matched exactly against the stat's "Metric" entry; a stat whose metric is
	 * none of these four gets no quantity.
	 */
	private static final String kStatMetric_TotalSteps = "Total Steps";
	private static final String kStatMetric_ActiveTime = "Active Time";
	private static final String kStatMetric_ActiveCalories = "Active Calories";
	private static final String kStatMetric_StepsGoalPercentage = "Steps Goal Percentage";

	/**
	 * There is one constant per metric string, so the dispatch switches on a constant instead of
	 * comparing strings.
	 */
	enum eActivityMetricMethod {
		eActivityMetric_TotalSteps, 
		eActivityMetric_ActiveTime,
		eActivityMetric_ActiveCalories, 
		eActivityMetric_StepsGoalPercentage;
	}

	/**
	 * The map is filled in the constructor and only read afterwards; looking up an unknown or null
	 * metric yields null.
	 */
	private final Map<String, eActivityMetricMethod> methodIndexForMetric = new HashMap<String, eActivityMetricMethod>();	
	
	public FPAActivityCoachingManager(FPAbstractDataFactory dataFactory, String statsFilename) {
		super(dataFactory, statsFilename);
		
		methodIndexForMetric.put(kStatMetric_TotalSteps, eActivityMetricMethod.eActivityMetric_TotalSteps);
		methodIndexForMetric.put(kStatMetric_ActiveTime, eActivityMetricMethod.eActivityMetric_ActiveTime);
		methodIndexForMetric.put(kStatMetric_ActiveCalories, eActivityMetricMethod.eActivityMetric_ActiveCalories);
		methodIndexForMetric.put(kStatMetric_StepsGoalPercentage, eActivityMetricMethod.eActivityMetric_StepsGoalPercentage);
	}
	
	@Override
	protected String getPrefix() {
		return "STATS_MOVE";
	}


	@Override
	protected void quantityForCalculation(FPCoachingCalculation calc) {
		// The cast requires the stored "Metric" value to be a String; any other type throws
		// ClassCastException.
		final String metricStr = (String)calc.stat.get("Metric");
		final eActivityMetricMethod metricMethod = methodIndexForMetric.get(metricStr);
		// With an unknown metric, calc is left untouched, so its score and quantity keep their
		// earlier values.
		if (metricMethod != null) {
			switch(metricMethod) {
			case eActivityMetric_TotalSteps:
				quantityOfTotalStepsForCalculation(calc);
				break;
			case eActivityMetric_ActiveTime:
				quantityOfActiveTimeForCalculation(calc);
				break;
			case eActivityMetric_ActiveCalories:
				quantityOfActiveCaloriesForCalculation(calc);
				break;
			case eActivityMetric_StepsGoalPercentage:
				quantityOfStepsGoalPercentageForCalculation(calc);
				break;
			// All four constants have cases, so this branch is reached only if the enum gains a
			// constant without a matching case.
			default:
				break;
			}		
		}
		
	}
	
	private void quantityOfTotalStepsForCalculation(FPCoachingCalculation calc) {
		int result = 0;
		final String qualityStr = (String)calc.stat.get("Quality");
		// An unrecognised "Quality" string gives null, and the method then returns without setting
		// integerQuantity or quantity.
		final CoachQualityMethod qualityMethod = methodIndexForQuality.get(qualityStr);
		
		if (qualityMethod != null) {			
			// Only one- or two-item data lists are handled. Any other size skips both branches,
			// but integerQuantity is still set to 0 and quantity to the formatted 0.
			if (calc.getData().size() == 1) {
				// The cast requires every data item to be an FPActivityData; other types throw
				// ClassCastException.
				FPActivityData data = (FPActivityData) calc.getData().get(0);
				switch (qualityMethod) {
				case eCoachQuality_Value:
					result = data.getStepsTotal();
					break;
				case eCoachQuality_Average:
					result = data.getAvgStepsDay();
					break;
				case eCoachQuality_Minimum:
					result = data.getMinStepsDay();
					break;
				case eCoachQuality_Maximum:
					result = data.getMaxStepsDay();
					break;
				default:
					break;
				}
				
				// Only the single-item path assigns score here; the two-item path sets only
				// result.
				calc.score = noncomparisonScoreFromResult(result, data, calc);
				
			} else if (calc.getData().size() == 2) {
				int resultLatest = 0;
				int resultEarliest = 0;
				// Index 0 is read as the latest period and index 1 as the earliest, so the list
				// order decides the direction of the comparison.
				FPActivityData data0 = (FPActivityData) calc.getData().get(0);
				FPActivityData data1 = (FPActivityData) calc.getData().get(1);
				switch (qualityMethod) {
				case eCoachQuality_Value:
					resultLatest = data0.getStepsTotal();
					resultEarliest = data1.getStepsTotal();
					break;
				case eCoachQuality_Average:
					resultLatest = data0.getAvgStepsDay();
					resultEarliest = data1.getAvgStepsDay();
					break;
				case eCoachQuality_Minimum:
					resultLatest = data0.getMinStepsDay();
					resultEarliest = data1.getMinStepsDay();
					break;
				case eCoachQuality_Maximum:
					resultLatest = data0.getMaxStepsDay();
					resultEarliest = data1.getMaxStepsDay();
					break;
				default:
					break;
				}
				
				// result becomes whatever compareResultLatest returns, not either raw value. For
				// example, with a latest value of 8000 steps and an earliest of 6000, neither
				// number is stored as is.
				result = compareResultLatest(resultLatest, resultEarliest, data0, data1, calc);			
			}
			
			calc.integerQuantity = result;
			calc.quantity = new FPFormatters.NumberFormatter().format(result);
		}
	}
	
	@Override
	protected List<FPAggregateData> loadAggregateData(int daysSpan) {
		// The same profile is passed to every percentile CSV load.
		final FPUserProfile userProfile = getUserProfile();
		final List<FPAggregateData> aggregateData;
		switch(daysSpan) {
		// A one-day span merges step and calorie percentiles into one list, so the list returned
		// by the first load must be mutable.
		case 1:
			aggregateData = FPAggregateData.loadAggregateData("daily_steps_percentiles.csv", userProfile);
			aggregateData.addAll(FPAggregateData.loadAggregateData("daily_calories_percentiles.csv", userProfile));
			break;
		// A seven-day span loads only the weekly step percentiles. Any other span, such as 30,
		// gets an immutable empty list.
		case 7:
			aggregateData = FPAggregateData.loadAggregateData("weekly_steps_percentiles.csv", userProfile);
			break;
		default:
			aggregateData = Collections.emptyList();
			break;
		}
		return aggregateData;
	}
	
	/**
	 * Follows the same one- or two-item pattern as the step method, using the active-time getters.
	 */
	private void quantityOfActiveTimeForCalculation(FPCoachingCalculation calc) {
		int result = 0;
		final String qualityStr = (String)calc.stat.get("Quality");
		final CoachQualityMethod qualityMethod = methodIndexForQuality.get(qualityStr);
		
		if (qualityMethod != null) {
			if (calc.getData().size() == 1) {
				FPActivityData data = (FPActivityData) calc.getData().get(0);
				switch (qualityMethod) {
				case eCoachQuality_Value:
					result = data.getActiveTimeTotal();
					break;
				case eCoachQuality_Average:
					result = data.getAvgActiveTimeDay();
					break;
				case eCoachQuality_Minimum:
					result = data.getMinActiveTimeDay();
					break;
				case eCoachQuality_Maximum:
					result = data.getMaxActiveTimeDay();
					break;
				default:
					break;					
				}
				
				calc.score = noncomparisonScoreFromResult(result, data, calc);
				
			} else if (calc.getData().size() == 2) {
				int resultLatest = 0;
				int resultEarliest = 0;
				FPActivityData data0 = (FPActivityData) calc.getData().get(0);
				FPActivityData data1 = (FPActivityData) calc.getData().get(1);
				switch (qualityMethod) {
				case eCoachQuality_Value:
					resultLatest = data0.getActiveTimeTotal();
					resultEarliest = data1.getActiveTimeTotal();
					break;
				case eCoachQuality_Average:
					resultLatest = data0.getAvgActiveTimeDay();
					resultEarliest = data1.getAvgActiveTimeDay();
					break;
				case eCoachQuality_Minimum:
					resultLatest = data0.getMinActiveTimeDay();
					resultEarliest = data1.getMinActiveTimeDay();
					break;
				case eCoachQuality_Maximum:
					resultLatest = data0.getMaxActiveTimeDay();
					resultEarliest = data1.getMaxActiveTimeDay();
					break;
				default:
					break;
				}
					
				result = compareResultLatest(resultLatest, resultEarliest, data0, data1, calc);			
			}
			calc.integerQuantity = result;
			// The same integer that goes into integerQuantity is shown through the duration
			// formatter instead of the number formatter.
			calc.quantity = new FPFormatters.LogDurationFormatter().format(result);
		}
	}
	
	private void quantityOfActiveCaloriesForCalculation(FPCoachingCalculation calc) {
		int result = 0;
		final String qualityStr = (String)calc.stat.get("Quality");
		final CoachQualityMethod qualityMethod = methodIndexForQuality.get(qualityStr);
		
		if (qualityMethod != null) {
			if (calc.getData().size() == 1) {
				FPActivityData data = (FPActivityData) calc.getData().get(0);
				switch (qualityMethod) {
				case eCoachQuality_Value:
					// Each calorie getter is cast to int, so any fractional part is dropped; for
					// example, 245.8 becomes 245 before scoring or comparison.
					result = (int) data.getKCals();
					break;
				case eCoachQuality_Average:
					result = (int) data.getAvgKCalsDay();
					break;
				case eCoachQuality_Minimum:
					result = (int) data.getMinKCalsDay();
					break;
				case eCoachQuality_Maximum:
					result = (int) data.getMaxKCalsDay();
					break;
				default:
					break;					
				}
				
				calc.score = noncomparisonScoreFromResult(result, data, calc);				
			} else if (calc.getData().size() == 2) {
				int resultLatest = 0;
				int resultEarliest = 0;
				FPActivityData data0 = (FPActivityData) calc.getData().get(0);
				FPActivityData data1 = (FPActivityData) calc.getData().get(1);
				switch (qualityMethod) {
				case eCoachQuality_Value:
					resultLatest = (int) data0.getKCals();
					resultEarliest = (int) data1.getKCals();
					break;
				case eCoachQuality_Average:
					resultLatest = (int) data0.getAvgKCalsDay();
					resultEarliest = (int) data1.getAvgKCalsDay();
					break;
				case eCoachQuality_Minimum:
					resultLatest = (int) data0.getMinKCalsDay();
					resultEarliest = (int) data1.getMinKCalsDay();
					break;
				case eCoachQuality_Maximum:
					resultLatest = (int) data0.getMaxKCalsDay();
					resultEarliest = (int) data1.getMaxKCalsDay();
					break;
				default:
					break;
				}
					
				// The comparison gets the truncated integer values, so values that differ only
				// below 1 kcal count as equal.
				result = compareResultLatest(resultLatest, resultEarliest, data0, data1, calc);			
			}
			calc.integerQuantity = result;
			calc.quantity = new FPFormatters.NumberFormatter().format(result);
		}
	}
	
	/**
	 * Follows the same pattern for the goal-percentage getters, and formats the result as a
	 * percentage.
	 */
	private void quantityOfStepsGoalPercentageForCalculation(FPCoachingCalculation calc) {
		int result = 0;
		final String qualityStr = (String)calc.stat.get("Quality");
		final CoachQualityMethod qualityMethod = methodIndexForQuality.get(qualityStr);
		
		if (qualityMethod != null) {

			if (calc.getData().size() == 1) {
				FPActivityData data = (FPActivityData) calc.getData().get(0);
				switch (qualityMethod) {
				case eCoachQuality_Value:
					result = data.getActivityGoalPercentage();
					break;
				case eCoachQuality_Average:
					result = data.getAverageActivityGoalPercentage();
					break;
				case eCoachQuality_Minimum:
					result = data.getMinActivityGoalPercentage();
					break;
				case eCoachQuality_Maximum:
					result = data.getMaxActivityGoalPercentage();
					break;
				default:
					break;					
				}
				
				calc.score = noncomparisonScoreFromResult(result, data, calc);				
			} else if (calc.getData().size() == 2) {
				int resultLatest = 0;
				int resultEarliest = 0;
				FPActivityData data0 = (FPActivityData) calc.getData().get(0);
				FPActivityData data1 = (FPActivityData) calc.getData().get(1);
				switch (qualityMethod) {
				case eCoachQuality_Value:
					resultLatest = data0.getActivityGoalPercentage();
					resultEarliest = data1.getActivityGoalPercentage();
					break;
				case eCoachQuality_Average:
					resultLatest = data0.getAverageActivityGoalPercentage();
					resultEarliest = data1.getAverageActivityGoalPercentage();
					break;
				case eCoachQuality_Minimum:
					resultLatest = data0.getMinActivityGoalPercentage();
					resultEarliest = data1.getMinActivityGoalPercentage();
					break;
				case eCoachQuality_Maximum:
					resultLatest = data0.getMaxActivityGoalPercentage();
					resultEarliest = data1.getMaxActivityGoalPercentage();
					break;
				default:
					break;
				}
					
				result = compareResultLatest(resultLatest, resultEarliest, data0, data1, calc);			
			}
			calc.integerQuantity = result;
			// Math.abs drops the sign only for display, so a result of -15 shows as 15 while
			// integerQuantity keeps -15.
			calc.quantity = new FPFormatters.LogPercentageFormatter().format(Math.abs(result));
		}
	}

}
