/*
 * Chooses which sleep-tip trigger applies by scoring one sleep summary on five measures, each from
 * 0 (good) to 5 (poor), and picking the worst. setRecording stores the summary that getTrigger
 * later scores, so it must be called before candidates are gathered. Without a summary, or with
 * too little sleep, the trigger stays general.
 */
package com.telnonex.coach.tips;

import com.telnonex.coach.stats.FPSleepData;
import com.telnonex.support.Logger;

public abstract class FPAbstractSleepTips extends FPTips {
	private static final Logger log = Logger.getLogger(FPAbstractSleepTips.class);
	private FPSleepData sleepSummary = null;
	
	public FPAbstractSleepTips(String tipsFilename) {
		super(tipsFilename);
	}

	public void setRecording(FPSleepData sleepSummary){
		this.sleepSummary = sleepSummary;
	}

	public Trigger chooseTipTrigger(FPSleepData recording){
		Trigger result = Trigger.general;
		if(recording != null){
    	// Only a sleep total above 18000 gets scored; shorter recordings fall back to the general
    	// trigger.
    	if(recording.getSleepTotal() > 18000){
    		int durationScore = sleepDurationScoreFrom(recording);
    		int efficiencyScore = sleepEfficiencyScoreFrom(recording);
    		int deepSleepScore = ratioDeepSleepScoreFrom(recording);
    		int awakeEventsScore = awakeEventsScoreFrom(recording);
    		int timeToSleepScore = timeToSleepScoreFrom(recording);
    		// Ties resolve in this order: time to sleep, awake, efficiency, deep ratio, and
    		// finally duration.
    		if(timeToSleepScore >= awakeEventsScore && timeToSleepScore >= deepSleepScore && timeToSleepScore >= efficiencyScore && timeToSleepScore >= durationScore){
    			result = Trigger.timetosleep;
    		}else if(awakeEventsScore >= timeToSleepScore && awakeEventsScore >= deepSleepScore && awakeEventsScore >= efficiencyScore && awakeEventsScore >= durationScore){
    			result = Trigger.awake;
    		}else if(efficiencyScore >= awakeEventsScore && efficiencyScore >= deepSleepScore && efficiencyScore >= timeToSleepScore && efficiencyScore >= durationScore){
    			result = Trigger.poor;
    		}else if(deepSleepScore >= awakeEventsScore && deepSleepScore >= timeToSleepScore && deepSleepScore >= efficiencyScore && deepSleepScore >= durationScore){
    			result = Trigger.deepsleepratio;
    		}else{
    			result = Trigger.durationshort;
    		}
    		log.debug("Sleep Tip category chosen: "+ result +"\n"+
    				"Scores -> "+
    				"Duration Short:"+durationScore+
    				"\nPoor Efficiency:"+efficiencyScore+
    				"\nDeep sleep ratio:"+deepSleepScore+
    				"\nAwake:"+awakeEventsScore+
    				"\nTime to sleep:"+timeToSleepScore);
    	}
		}
		return result;
	}
		
	private int sleepDurationScoreFrom(FPSleepData sleepSummary){
		int score = 0;
		// Duration is light plus deep sleep in whole minutes: 360 minutes falls between 349 and
		// 373 and scores 4.
		int duration = Math.max((sleepSummary.getLightTotal() + sleepSummary.getDeepTotal())/60,0);
		if (duration > 498){
			score = 0;
		}else if (duration > 441){
			score = 1;
		}else if (duration > 402){
			score = 2;
		}else if (duration > 373){
			score = 3;
		}else if (duration > 349){
			score = 4;
		}else if (duration <= 349){
			score = 5;
		}
		return score;
	}
	
	private int sleepEfficiencyScoreFrom(FPSleepData sleepSummary){
		int score = 0;
		// Efficiency is an integer percentage: 88 scores 3.
		double efficiency = Math.max(sleepSummary.getSleepEfficiency(),0);
		if (efficiency > 97.0){
			score = 0;
		}else if (efficiency > 94.0){
			score = 1;
		}else if (efficiency > 90.0){
			score = 2;
		}else if (efficiency > 85.0){
			score = 3;
		}else if (efficiency > 80.0){
			score = 4;
		}else if (efficiency <= 80.0){
			score = 5;
		}
		return score;
	}
	
	
	private int ratioDeepSleepScoreFrom(FPSleepData sleepSummary){
		int score = 0;
		// When light and deep are both zero the division gives NaN, every comparison fails, and
		// the score stays 0.
		double ratio = Math.max((double)sleepSummary.getDeepTotal()/(sleepSummary.getLightTotal()+sleepSummary.getDeepTotal()),0);
		if (ratio > .65){
			score = 0;
		}else if (ratio > .49){
			score = 1;
		}else if (ratio > .39){
			score = 2;
		}else if (ratio > .33){
			score = 3;
		}else if (ratio > .28){
			score = 4;
		}else if (ratio <= .28){
			score = 5;
		}
		return score;
	}
	
	private int awakeEventsScoreFrom(FPSleepData sleepSummary){
		// Transitions minus one, clamped to 0 through 5: 4 transitions score 3, and 9 score 5.
		int score = Math.min(Math.max(sleepSummary.getSleepToAwakeTransitions() - 1,0),5);
		return score;
	}
	
	private int timeToSleepScoreFrom(FPSleepData sleepSummary){
		int score = 0;
		// Average time to fall asleep in whole minutes: 10 minutes scores 2.
		int minutes = Math.max(sleepSummary.getTimeToSleepAvg()/60,0);
		if (minutes < 4){
			score = 0;
		}else if (minutes < 8){
			score = 1;
		}else if (minutes < 13){
			score = 2;
		}else if (minutes < 18){
			score = 3;
		}else if (minutes < 24){
			score = 4;
		}else if (minutes >= 24){
			score = 5;
		}
		return score;
	}

	
	@Override
	protected Trigger getTrigger() {
		return chooseTipTrigger(sleepSummary);
	}

	@Override
	protected String getPrefix() {
		return "TIPS_SLEEP";
	}
}
