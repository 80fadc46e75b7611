/*
 * Holds a user's body measurements, birth instant in epoch milliseconds and sex, and works out
 * whole-year age from the current clock.
 */
package com.telnonex.coach;

public class FPUserProfile {
	public final double weightKg;
	public final double heightMeters;
	public final long birthDateUTCMSecs;
	public final boolean isFemale;
	
	public FPUserProfile(double weightKg, double heightMeters,
			long birthDateUTCMSecs, boolean isFemale) {
		this.weightKg = weightKg;
		this.heightMeters = heightMeters;
		this.birthDateUTCMSecs = birthDateUTCMSecs;
		this.isFemale = isFemale;
	}
	public int getAgeInYearsFromNow() {
		// A year is taken as 365.25 days, which gives 31557600 seconds.
		final int secsPerYear = Math.round(365.25F * 24F * 3600F);
		final long secsAlive = (System.currentTimeMillis() - birthDateUTCMSecs) / 1000;
		final int ageYears = (int)(secsAlive / secsPerYear);
		return ageYears;
	}
}
