package com.telnonex.activitystorage;

/**
 * step count thresholds
 */

class ActivityStoreConstants {

	/**
	 * low step count thresholds per ten seconds and per minute
	 */
	static final int THRESHOLD_STEPS_LOW_TEN_SECONDS      = 4;
	/**
	 * The per-minute low threshold is private, while its ten-second counterpart is
	 * package-visible.
	 */
	private  static final int THRESHOLD_STEPS_LOW_ONE_MINUTE = 24;

	/**
	 * high step count thresholds per ten seconds and per minute
	 */
	static final int THRESHOLD_STEPS_HIGH_TEN_SECONDS     = 15;
	/**
	 * At six ten-second windows a minute, 15 per window would give 90.
	 */
	static final int THRESHOLD_STEPS_HIGH_ONE_MINUTE = 90;

	
}
